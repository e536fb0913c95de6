/*
 * List of permissions that holds at most one entry per type when filled through
 * add(PermissionType), which checks contains first and returns false for a duplicate. Types are
 * compared with ==. remove(PermissionType) deletes the first match and returns before the iterator
 * advances again, so changing the list inside the loop raises no ConcurrentModificationException.
 */
package com.evvivio.security.acl;

import java.util.ArrayList;
import java.util.Iterator;

public class PermissionsList extends ArrayList<Permission> {

	public PermissionsList() {
		super();
	}
	
	public PermissionsList(PermissionsList list) {
		super(list);
	}
	
	public boolean add(PermissionType permissionType) {
		if(contains(permissionType)) return false;
		else {
			add(new Permission(permissionType));
			return true;
		}
	}
	
	public boolean contains(PermissionType permissionType) {
		Iterator<Permission> iter= iterator();
		Permission permission;
		while(iter.hasNext()) {
			permission=iter.next();
			if(permission.type==permissionType) return true;
		}
		return false;
	}
	
	public boolean remove(PermissionType permissionType) {
		Permission permission;
		Iterator<Permission> iter= iterator();
		while(iter.hasNext()) {
			permission=iter.next();
			if(permission.type==permissionType) {
				remove(permission);
				return true;
			}
		}
		return false;
	}
}
