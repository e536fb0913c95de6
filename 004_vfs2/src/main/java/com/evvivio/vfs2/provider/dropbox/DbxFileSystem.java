/*
 * Holds one dropbox root with its options and makes a DbxFileObject for each requested name.
 * getClientWrapper obtains a wrapper keyed by that same root and options, and putClientWrapper
 * hands it back, so the two calls work as a pair.
 */
package com.evvivio.vfs2.provider.dropbox;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

public class DbxFileSystem extends AbstractFileSystem implements FileSystem {

	protected DbxFileSystem(GenericFileName rootName, FileSystemOptions fso) {
		// A null parent layer means this file system sits directly on dropbox rather than over
		// another file.
		super(rootName, null, fso);
	}
	
	public DbxClientWrapper getClientWrapper() throws IOException {
		return DbxClientWrapper.getClientWrapper((GenericFileName)getRoot().getName(), getFileSystemOptions());
	}
	
	public void putClientWrapper(DbxClientWrapper client) {
		DbxClientWrapper.releaseClientWrapper(client);
	}
	
	/**
	 * Creates a file object.
	 */
	@Override
	protected FileObject createFile(final AbstractFileName afn) throws Exception {
		return new DbxFileObject(afn, this);
	}

	@Override
	protected void addCapabilities(Collection<Capability> caps) {
		// The same fixed set the provider reports.
		caps.addAll(DbxFileProvider.capabilities);
	}
}
