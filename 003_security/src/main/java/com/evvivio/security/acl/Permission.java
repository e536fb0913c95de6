/*
 * Wraps one PermissionType. Two instances are equal when their types match, which lets
 * PermissionsList remove by object. toString gives the type's lower-case label.
 */
package com.evvivio.security.acl;

public class Permission {

	PermissionType type;
	
	public Permission(PermissionType type) {
		this.type = type;
	}
	
	@Override
	public boolean equals(Object another) {
		if(!(another instanceof Permission)) return false;
		Permission other = (Permission) another;
		return (type==other.type);
	}

	@Override
	public String toString() {
		return type.toString();
	}
}
