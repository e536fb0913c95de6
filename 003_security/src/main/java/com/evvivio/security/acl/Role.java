/*
 * Principal made from a role name alone, with a null domain and a null description.
 */
package com.evvivio.security.acl;

public class Role extends Principal {
	
	public Role(String rolename) {
		super(rolename,null,null);
	}
}
