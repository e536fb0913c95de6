package com.evvivio.vfs2.provider.dropbox;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * The {@link DbxFileNameParser} is responsible for extracting the username,
 * domain, and path from {@code dropbox://} URIs.
 */
public class DbxFileNameParser extends URLFileNameParser {
	/**
	 * The {@link DbxFileNameParser} singleton instance.
	 */
	private static final DbxFileNameParser INSTANCE = new DbxFileNameParser();
	/**
	 * The default port.
	 */
	private static final int DEFAULT_PORT = 80;

	/**
	 * Retrieves the singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static FileNameParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs a new instance.
	 */
	private DbxFileNameParser() {
		super(DEFAULT_PORT);
	}
}
