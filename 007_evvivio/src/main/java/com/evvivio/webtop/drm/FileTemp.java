/*
 * Holds a filename and revision; the exist flag starts false for every new instance, whatever
 * arguments are passed.
 */
package com.evvivio.webtop.drm;

public class FileTemp {
	String filename;
	String revision;
	boolean exist;
	
	FileTemp(String filename, String revision) {
		this.filename=filename;
		this.revision=revision;
		this.exist=false;

	}
	
	

}
