/*
 * Lists the children of an SMB share through Commons VFS, acting as its own UserAuthenticator to
 * supply the login. main registers this authenticator on a FileSystemOptions instance, resolves
 * the URI with those options, prints each child name and then exits.
 */
package com.evvivio.security;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.UserAuthenticationData;
import org.apache.commons.vfs.UserAuthenticator;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.impl.DefaultFileSystemConfigBuilder;

public class TestVFS implements UserAuthenticator {
	final static char[] username={'j','s','m','i','t','h'};
	final static char[] password={'p','a','s','s','w','o','r','d'};
	
	public static void main(String[] args) throws Exception {
		TestVFS authenticator=new TestVFS();
		FileSystemOptions opts=new FileSystemOptions();
		DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts,authenticator);		
		
		// Locate the files
		String pathNameUri="smb://server.example/.";
		FileObject fo = VFS.getManager().resolveFile(pathNameUri,opts);
		FileObject[] list=fo.getChildren();
		for (int i=0;i<list.length;i++) {
			FileObject child=list[i];
			System.out.println("child: "+child.getName());
		}
		
		// System.exit stops the JVM regardless of any non-daemon threads still running.
		System.exit(0);
	}

	/**
	 * The provider passes the credential types it needs; only USERNAME and PASSWORD are filled
	 * from the static arrays, and any other requested type is left unset in the returned data.
	 */
	public UserAuthenticationData requestAuthentication(UserAuthenticationData.Type[] types) {
		UserAuthenticationData data=new UserAuthenticationData();
		for (int i=0;i<types.length;i++) {
			UserAuthenticationData.Type type=types[i];				
			if (type.equals(UserAuthenticationData.USERNAME)) data.setData(UserAuthenticationData.USERNAME,username);
			else if (type.equals(UserAuthenticationData.PASSWORD)) data.setData(UserAuthenticationData.PASSWORD,password);
		}
		return data;
	}
	

}
