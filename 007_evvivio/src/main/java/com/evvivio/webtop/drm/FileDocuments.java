/*
 * Pairs a document_id with a filename as two package-private Strings.
 */
package com.evvivio.webtop.drm;

public class FileDocuments {
	
	String document_id;
	String filename;
	
	FileDocuments(String document_id, String filename) {
		this.document_id=document_id;
		this.filename=filename;
	}

}
