/*
 * Stand-in for the SMB provider of commons-vfs 1.x: a file, folder, share or the server itself,
 * read through jcifs.smb.SmbFile (see SmbFileProvider).
 */
package com.evvivio.stubs.smb;

import java.io.InputStream;

import jcifs.smb.SmbFile;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.provider.AbstractFileObject;
import org.apache.commons.vfs.provider.GenericFileName;

/**
 * Maps a commons-vfs name to a jcifs SmbFile built on attach, serving only type, child names, size
 * and reads; the commons-vfs sandbox provider also writes, deletes and renames.
 */
public class SmbFileObject extends AbstractFileObject {
	private final SmbFileSystem fileSystem;
	private SmbFile file;

	protected SmbFileObject(FileName name, SmbFileSystem fileSystem) {
		super(name, fileSystem);
		this.fileSystem = fileSystem;
	}

	protected void doAttach() throws Exception {
		file = smbFile(false);
	}

	protected void doDetach() throws Exception {
		file = null;
	}

	/**
	 * jcifs names a server, share or folder with a trailing '/': "smb://host[:port]/share/dir/".
	 */
	private SmbFile smbFile(boolean folder) throws Exception {
		GenericFileName name = (GenericFileName) getName();
		StringBuffer url = new StringBuffer("smb://").append(name.getHostName());
		if (name.getPort() != name.getDefaultPort()) url.append(':').append(name.getPort());
		url.append(name.getPathDecoded());
		if ((folder || name.getDepth() < 2) && url.charAt(url.length()-1) != '/') url.append('/');
		return new SmbFile(url.toString(), fileSystem.auth);
	}

	protected FileType doGetType() throws Exception {
		if (getName().getDepth() < 2) return FileType.FOLDER;
		if (!file.exists()) return FileType.IMAGINARY;
		return file.isDirectory() ? FileType.FOLDER : FileType.FILE;
	}

	protected String[] doListChildren() throws Exception {
		String[] names = smbFile(true).list();
		for (int i=0; i<names.length; i++) {
			if (names[i].endsWith("/")) names[i] = names[i].substring(0, names[i].length()-1);
		}
		return names;
	}

	protected long doGetContentSize() throws Exception {
		return file.length();
	}

	protected InputStream doGetInputStream() throws Exception {
		return file.getInputStream();
	}
}
