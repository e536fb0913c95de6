/*
 * Creates Google Drive file systems for Commons VFS, reading names with the shared parser and
 * reporting a fixed set of capabilities. Before it builds a file system, it checks out a pooled
 * client for the root name and options, then releases that client at once.
 */
package com.evvivio.vfs2.provider.googledrive;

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

public class GDriveFileProvider extends AbstractOriginatingFileProvider {
	/**
	 * This list is read-only, and getCapabilities returns this same collection.
	 */
	public final static Collection<Capability> capabilities = Collections
			.unmodifiableCollection(Arrays.asList(Capability.CREATE,
					Capability.DELETE, Capability.GET_LAST_MODIFIED,
					Capability.GET_TYPE, Capability.LIST_CHILDREN,
					Capability.RANDOM_ACCESS_READ, Capability.READ_CONTENT,
					Capability.RENAME, Capability.SET_LAST_MODIFIED_FILE,
					Capability.SET_LAST_MODIFIED_FOLDER, Capability.URI,
					Capability.WRITE_CONTENT));
	
	public GDriveFileProvider() {
		setFileNameParser(GDriveFileNameParser.getInstance());
	}

	@Override
	protected FileSystem doCreateFileSystem(FileName fn, FileSystemOptions fso)
			throws FileSystemException {
		GenericFileName rootName = (GenericFileName) fn;
		// The client goes back to the pool straight away. Only a failure to obtain it, raised from
		// here, stops the file system from being built.
		GDriveClientWrapper client = GDriveClientWrapper.getClientWrapper(rootName, fso);
		GDriveClientWrapper.releaseClientWrapper(client);
		return new GDriveFileSystem(rootName, fso);
	}

	@Override
	public Collection getCapabilities() {
		return capabilities;
	}
}
