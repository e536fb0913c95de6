package com.evvivio.security.acl;

import com.evvivio.security.login.AuthenticationDomain;
import com.evvivio.security.login.CredentialAlgorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Principal is a user or a group of an authentication domain, named "login@iddomain" (just the
 * login when there is no domain, as for a Role). A group holds its members through addMember, and
 * each member knows its groups, so that group entries are weighed by the complete permission check.
 */
public class Principal implements java.security.Principal {

	String login=null;
	AuthenticationDomain authenticationDomain=null;
	String description=null;
	String credential=null;
	CredentialAlgorithm credentialAlgorithm=null;
	List<Principal> members=new ArrayList<Principal>();
	List<Principal> groups=new ArrayList<Principal>();

	public Principal(String login,AuthenticationDomain authenticationDomain,String description) {
		this.login=login;
		this.authenticationDomain=authenticationDomain;
		this.description=description;
	}

	/**
	 * Gets the name in the form "login@iddomain", the key the AclManager caches principals by.
	 */
	@Override
	public String getName() {
		if(authenticationDomain==null) return login;
		return login+"@"+authenticationDomain.getIDDomain();
	}

	public AuthenticationDomain getAuthenticationDomain() {
		return authenticationDomain;
	}

	/**
	 * Adds a member to this group; this group then appears among the member's groups.
	 */
	public void addMember(Principal member) {
		if(!members.contains(member)) members.add(member);
		if(!member.groups.contains(this)) member.groups.add(this);
	}

	/**
	 * Gets the groups this principal is a member of; never null.
	 */
	public Principal[] getGroups() {
		return groups.toArray(new Principal[groups.size()]);
	}

	public void setCredential(String credential) {
		this.credential=credential;
	}

	/**
	 * Gets the credential set by setCredential.
	 */
	public String getPassword() {
		return credential;
	}

	public void setCredentialAlgorithm(CredentialAlgorithm credentialAlgorithm) {
		this.credentialAlgorithm=credentialAlgorithm;
	}

	/**
	 * Two principals are equal when they have the same name.
	 */
	@Override
	public boolean equals(Object another) {
		if(!(another instanceof Principal)) return false;
		return getName().equals(((Principal)another).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
