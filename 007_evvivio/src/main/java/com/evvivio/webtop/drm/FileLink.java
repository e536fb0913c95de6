/*
 * Holds a document_id, filename and id, all package-private Strings set by the constructor.
 */
package com.evvivio.webtop.drm;

public class FileLink {
	
	String document_id;
	String filename;
	String id;
	
	FileLink(String document_id, String filename,String id) {
		this.document_id=document_id;
		this.filename=filename;
		this.id=id;
	}

}
