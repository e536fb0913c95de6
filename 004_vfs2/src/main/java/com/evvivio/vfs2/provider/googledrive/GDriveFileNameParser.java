/*
 * Supplies one shared URL-style name parser for the Google Drive provider, so names that give no
 * port are read as using port 80.
 */
package com.evvivio.vfs2.provider.googledrive;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

public class GDriveFileNameParser extends URLFileNameParser {
	private static final GDriveFileNameParser INSTANCE = new GDriveFileNameParser();
	private static final int DEFAULT_PORT = 80;

	public static FileNameParser getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Constructs a new instance of the parser.
	 */
	private GDriveFileNameParser() {
		super(DEFAULT_PORT);
	}
}
