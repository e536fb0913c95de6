package com.evvivio.webtop.vfs;

import com.evvivio.vfs2.provider.dropbox.DbxFileProvider;
import com.evvivio.vfs2.provider.googledrive.GDriveFileProvider;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.TrustEveryoneUserInfo;

/**
 * A storage of the vfs service, behind a node id: "0" the personal cloud, a number a vfs row, any
 * other id a file server. Its uri is a commons-vfs uri (file, ftp, sftp, ...); a local path is taken
 * as its file uri. Its files are resolved through the shared manager VFS.getManager() with options
 * of its own: SFTP host keys are accepted, and credentials the uri lacks come from the authenticator.
 * The dropbox:// and gdrive:// providers of com.evvivio.vfs2 are added to that manager here (not in a
 * META-INF/vfs-providers.xml, which commons-vfs 1.0 reads too and would refuse).
 */
public class VFSServer {
	private static final TrustEveryoneUserInfo sftpUserInfo=new TrustEveryoneUserInfo();
	
	static {
		try {
			DefaultFileSystemManager manager=(DefaultFileSystemManager)VFS.getManager();
			if(!manager.hasProvider("dropbox")) manager.addProvider("dropbox", new DbxFileProvider());
			if(!manager.hasProvider("gdrive")) manager.addProvider("gdrive", new GDriveFileProvider());
		} catch(FileSystemException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	public String id=null;
	public String URI=null;
	public String parameters=null;
	public FileSystemManager vfsManager=null;
	private String name=null;
	private boolean createRoot=false;
	private FileSystemOptions opts=new FileSystemOptions();
	
	public VFSServer(String id, String name, String uri, String parameters) throws FileSystemException {
		this(id, name, uri, parameters, false);
	}
	
	/**
	 * With createRoot the root folder is made when it does not exist yet (the personal cloud folder
	 * of a user is made at its first use).
	 */
	public VFSServer(String id, String name, String uri, String parameters, boolean createRoot) throws FileSystemException {
		this.id=id;
		this.name=name;
		if(UriParser.extractScheme(uri) == null) uri=new File(uri).toURI().toString();
		this.URI=uri;
		this.parameters=parameters;
		this.createRoot=createRoot;
		vfsManager=VFS.getManager();
		SftpFileSystemConfigBuilder.getInstance().setUserInfo(opts, sftpUserInfo);
	}
	
	public void setAuthenticator(VFSAuthenticator authenticator) throws FileSystemException {
		DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, authenticator);
	}
	
	public String getName() {
		return name;
	}
	
	public String getURI() {
		return URI;
	}
	
	public String getParameters() {
		return parameters;
	}
	
	public String getScheme() {
		return UriParser.extractScheme(URI);
	}
	
	public FileObject getRootFileObject() throws FileSystemException {
		FileObject root=vfsManager.resolveFile(URI, opts);
		if(createRoot && !root.exists()) root.createFolder();
		return root;
	}
	
	/**
	 * The file of that path below the root ("" or "/" is the root itself).
	 */
	public FileObject getFileObject(String relname) throws FileSystemException {
		return getRootFileObject().resolveFile(StringUtils.removeStart(relname, "/"), NameScope.DESCENDENT_OR_SELF);
	}
}
