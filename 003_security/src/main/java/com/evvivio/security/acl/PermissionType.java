/*
 * Kinds of permission. toString returns the lower-case label, e.g. READ prints "read", while
 * DatabaseAclManager maps stored names to constants by upper-casing them.
 */
package com.evvivio.security.acl;

public enum PermissionType {

	ACCESS("access"),
	READ("read"),
	WRITE("write"),
	DELETE("delete"),
	COPY("copy");

	String name;
	
	PermissionType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
