package com.evvivio.webtop.util;

import java.io.File;
import org.apache.commons.vfs2.FileObject;

/**
 * One part of a multipart/form-data request, as MultipartIterator returns it. A file part's content
 * is already stored: in a temporary File, or in a FileObject of the destination folder.
 */
public class MultipartElement {
	
	private String fileName;
	private File file;
	private FileObject fileObject;
	
	MultipartElement(String fileName, File file, FileObject fileObject) {
		this.fileName = fileName;
		this.file = file;
		this.fileObject = fileObject;
	}
	
	/**
	 * True for a file part (it has a filename, which may be empty when no file was chosen).
	 */
	public boolean isFile() {
		return fileName != null;
	}
	
	/**
	 * True for a file part stored in a FileObject of the destination folder.
	 */
	public boolean isFileObject() {
		return fileObject != null;
	}
	
	/**
	 * The name of the uploaded file without any client path; null for a field that is not a file.
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * The temporary file holding the content; null if the content went to a FileObject or the
	 * filename is empty.
	 */
	public File getFile() {
		return file;
	}
}
