package com.evvivio.webtop.drm;

/**
 * La classe RequestType e' utilizzata per gestire il tipo di  
 * richiesta
 */
public class RequestType {
			String type;
			String document_id;
			String request_id;
			
	
	/**
	 * The three strings are stored as given, and no value is checked.
	 */
	RequestType(String type, String document_id, String request_id) {
		this.type=type;
		this.document_id=document_id;
		this.request_id=request_id;
	}
	

}
