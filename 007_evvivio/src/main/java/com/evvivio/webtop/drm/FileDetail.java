/*
 * Holds a file's filename, pname, tempfile and document date, number and year as six
 * package-private Strings set once by the constructor.
 */
package com.evvivio.webtop.drm;

public class FileDetail {
	
	String filename;
	String pname;
	String tempfile;
	String date_document;
	String n_document;
	String year_document;
	
	
	FileDetail(String filename,String pname,String tempfile,String date_document,String n_document,String year_document) {
		this.filename=filename;
		this.pname=pname;
		this.tempfile=tempfile;
		this.date_document=date_document;
		this.n_document=n_document;
		this.year_document=year_document;
		
	}
	
	
}
