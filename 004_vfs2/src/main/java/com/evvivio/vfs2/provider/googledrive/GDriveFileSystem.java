package com.evvivio.vfs2.provider.googledrive;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

public class GDriveFileSystem extends AbstractFileSystem {

	protected GDriveFileSystem(GenericFileName rootName, FileSystemOptions fso) {
		super(rootName, null, fso);
	}
	
	/**
	 * Each call borrows a pooled client; hand it back through putClientWrapper. (The root name, not
	 * getRoot(): resolving the root refreshes it, with the manager's cache strategy on resolve.)
	 */
	public GDriveClientWrapper getClientWrapper() throws IOException {
		return GDriveClientWrapper.getClientWrapper((GenericFileName)getRootName(), getFileSystemOptions());
	}
	
	public void putClientWrapper(GDriveClientWrapper client) {
		GDriveClientWrapper.releaseClientWrapper(client);
	}
	
	@Override
	protected FileObject createFile(final AbstractFileName afn) throws Exception {
		return new GDriveFileObject(afn, this);
	}

	@Override
	protected void addCapabilities(Collection<Capability> caps) {
		caps.addAll(GDriveFileProvider.capabilities);
	}
}
