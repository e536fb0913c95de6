/*
 * Stand-in for the SMB provider of commons-vfs 1.x: one SMB server as a commons-vfs file system
 * (see SmbFileProvider).
 */
package com.evvivio.stubs.smb;

import java.util.Collection;

import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.provider.AbstractFileSystem;

public class SmbFileSystem extends AbstractFileSystem {
	final NtlmPasswordAuthentication auth;

	protected SmbFileSystem(FileName rootName, NtlmPasswordAuthentication auth, FileSystemOptions opts) {
		super(rootName, null, opts);
		this.auth = auth;
	}

	protected FileObject createFile(FileName name) throws Exception {
		return new SmbFileObject(name, this);
	}

	protected void addCapabilities(Collection caps) {
		caps.addAll(SmbFileProvider.capabilities);
	}
}
