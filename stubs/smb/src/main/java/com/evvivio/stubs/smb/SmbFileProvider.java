/*
 * Stand-in for the SMB provider of commons-vfs 1.x (scheme smb://), which commons-vfs 1.0 does not
 * ship: "smb://server/share/path" resolves through the jcifs library (jcifs:jcifs 1.3.17, SMB1).
 * META-INF/vfs-providers.xml beside it registers it, the way commons-vfs 1.0's
 * StandardFileSystemManager (VFS.getManager()) finds providers on the classpath. Used by
 * 003 security.TestVFS.
 */
package com.evvivio.stubs.smb;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.commons.vfs.Capability;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileSystem;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.UserAuthenticationData;
import org.apache.commons.vfs.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs.provider.GenericFileName;
import org.apache.commons.vfs.provider.URLFileNameParser;
import org.apache.commons.vfs.util.UserAuthenticatorUtils;

public class SmbFileProvider extends AbstractOriginatingFileProvider {

	static final Collection capabilities = Collections.unmodifiableCollection(Arrays.asList(new Capability[] {
		Capability.GET_TYPE,
		Capability.LIST_CHILDREN,
		Capability.READ_CONTENT,
		Capability.URI
	}));

	static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = new UserAuthenticationData.Type[] {
		UserAuthenticationData.DOMAIN, UserAuthenticationData.USERNAME, UserAuthenticationData.PASSWORD
	};

	public SmbFileProvider() {
		setFileNameParser(new URLFileNameParser(445));
	}

	/**
	 * The credentials come from the UserAuthenticator of the options, falling back to the user and
	 * password written in the URI.
	 */
	protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions opts) throws FileSystemException {
		GenericFileName rootName = (GenericFileName) name;
		UserAuthenticationData data = null;
		try {
			data = UserAuthenticatorUtils.authenticate(opts, AUTHENTICATOR_TYPES);
			String domain = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(data, UserAuthenticationData.DOMAIN, null));
			String user = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(data, UserAuthenticationData.USERNAME, UserAuthenticatorUtils.toChar(rootName.getUserName())));
			String password = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(data, UserAuthenticationData.PASSWORD, UserAuthenticatorUtils.toChar(rootName.getPassword())));
			NtlmPasswordAuthentication auth = (user == null) ? null : new NtlmPasswordAuthentication(domain, user, password);
			return new SmbFileSystem(rootName, auth, opts);
		} finally {
			UserAuthenticatorUtils.cleanup(data);
		}
	}

	public Collection getCapabilities() {
		return capabilities;
	}
}
