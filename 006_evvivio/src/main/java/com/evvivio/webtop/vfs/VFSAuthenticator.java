package com.evvivio.webtop.vfs;

import com.evvivio.security.acl.Principal;

import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;

/**
 * Gives a storage whose uri names no user or password the credentials of the WebTop user: the login
 * of the principal (its name without "@domain") and its password.
 */
public class VFSAuthenticator implements UserAuthenticator {
	private Principal principal=null;
	
	public VFSAuthenticator(Principal principal) {
		this.principal=principal;
	}
	
	@Override
	public UserAuthenticationData requestAuthentication(UserAuthenticationData.Type[] types) {
		UserAuthenticationData data=new UserAuthenticationData();
		String login=principal.getName();
		if(principal.getAuthenticationDomain() != null) login=login.substring(0, login.lastIndexOf('@'));
		for(UserAuthenticationData.Type type: types) {
			if(type.equals(UserAuthenticationData.USERNAME)) data.setData(type, login.toCharArray());
			else if(type.equals(UserAuthenticationData.PASSWORD) && principal.getPassword() != null) data.setData(type, principal.getPassword().toCharArray());
		}
		return data;
	}
}
