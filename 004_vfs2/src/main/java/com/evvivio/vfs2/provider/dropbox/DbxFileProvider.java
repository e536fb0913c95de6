/*
 * Registers a dropbox provider with Commons VFS. Root names are parsed by the dropbox parser.
 * Before a DbxFileSystem is built, a client wrapper is obtained for the root name and options and
 * handed straight back. A fixed, unmodifiable capability set is reported here and copied by the
 * file system.
 */
package com.evvivio.vfs2.provider.dropbox;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbxFileProvider extends AbstractOriginatingFileProvider {

	final static Logger logger = LoggerFactory.getLogger(DbxFileProvider.class);

	/**
	 * Shared with DbxFileSystem.addCapabilities; because it is unmodifiable, neither class can
	 * alter it.
	 */
	public final static Collection<Capability> capabilities = Collections.unmodifiableCollection(Arrays.asList(
		Capability.CREATE,
		Capability.DELETE,
		Capability.GET_LAST_MODIFIED,
		Capability.GET_TYPE,
		Capability.LIST_CHILDREN,
		Capability.RANDOM_ACCESS_READ,
		Capability.READ_CONTENT,
		Capability.RENAME,
		Capability.URI,
		Capability.WRITE_CONTENT));

	public DbxFileProvider() {
		super();
		// The parser is a URLFileNameParser, so root names come out as GenericFileName, which
		// doCreateFileSystem casts to.
		setFileNameParser(DbxFileNameParser.getInstance());
	}

	@Override
	protected FileSystem doCreateFileSystem(FileName fn, FileSystemOptions fso) throws FileSystemException {
		GenericFileName rootName = (GenericFileName) fn;
		
		// Check accessibility
		DbxClientWrapper client = DbxClientWrapper.getClientWrapper(rootName, fso);
		// The wrapper is released at once; if obtaining it throws, no file system is created.
		DbxClientWrapper.releaseClientWrapper(client);

		FileSystem fs = new DbxFileSystem(rootName, fso);
		return fs;
	}

	/**
	 * Returns the capabilities of this provider.
	 *
	 * @return the capabilities of this provider
	 */
	@Override
	public Collection getCapabilities() {
		return capabilities;
	}
}
