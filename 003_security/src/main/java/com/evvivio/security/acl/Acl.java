/*
 * Holds a named access-control list as an in-memory list of AclEntry objects, each pairing a
 * Principal and Scope with permission types and a negative flag. The protected setters and
 * addEntry/removeEntry let the package build the list. getPermissions and checkPermission scan the
 * entries for ones whose principal and scope both match. checkPermission turns a match into
 * GRANTED or DENIED and returns UNDEFINED when none applies, and AclManager combines those results
 * across groups and the principal.
 */
package com.evvivio.security.acl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Acl is in charge of holding permissions for a given access control list associating
 * display name (if any) and descriptions. Single permissions are maintained by <b>AclEntry</b> and stored by the <b>AclManager</b>,
 * related to the given <b>Acl</b>. </p>
 */
public class Acl {

	String name=null;
	String description=null;
	/**
	 * Insertion order matters because the scans below stop at the first deciding entry.
	 */
	List<AclEntry> entries=new ArrayList<AclEntry>();

	/**
	 * Gets the name of the ACL.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the description of the ACL.
	 */
	public String getDescription() {
		return description;
	}

	protected void setName(String name) {
		this.name=name;
	}
	
	protected void setDescription(String desc) {
		description=desc;
	}

	protected boolean addEntry(AclEntry entry) {
		// Uses equals to detect a duplicate and returns false without adding it.
		if (entries.contains(entry)) return false;
		else entries.add(entry);
		return true;
	}
	
	protected boolean removeEntry(AclEntry entry) {
		return entries.remove(entry);
	}
	
	public boolean addOwner(java.security.Principal caller,java.security.Principal owner) throws AclException {
		return false;
	}

	public boolean deleteOwner(java.security.Principal caller,java.security.Principal owner) throws AclException {
		return false;
	}

	public boolean isOwner(java.security.Principal owner) {
		return false;
	}

	public void setName(java.security.Principal caller,String name) throws AclException {
	}

	public boolean addEntry(java.security.Principal caller, AclEntry entry) throws AclException {
		return false;
	}

	public boolean removeEntry(java.security.Principal caller,AclEntry entry) throws AclException {
		return false;
	}

	public boolean checkPermission(java.security.Principal principal,Permission permission) {
		return false;
	}

	public Enumeration<AclEntry> entries() {
		return null;
	}

	public Enumeration<Permission> getPermissions(java.security.Principal user) {
		return null;
	}
	
	public List<Permission> getPermissions(Principal principal,Scope scope) {
			ArrayList<Permission> list = new ArrayList<Permission>();
			// The break means only the first entry matching both principal and scope contributes;
			// with no match the list is empty.
			for (AclEntry entry:entries) {
					if (entry.getPrincipal().equals(principal) && entry.getScope().equals(scope)) {
						list.addAll(entry.permissionsList());
						break;
					}
				}
			return list;
			}
	
	public List<AclEntry> entriesList() {
			// A fresh list, so adding or removing items in it leaves this Acl's entries unchanged,
			// though the AclEntry objects are shared.
			return new ArrayList<AclEntry>(entries);
		}
	
	/**
	 * A matching entry that lacks the permission type does not stop the scan. For example, with
	 * entries [negative, READ] then [positive, ACCESS] for the same pair, checking ACCESS skips
	 * the first and returns GRANTED from the second.
	 */
	PermissionResult checkPermission(Principal principal,Scope scope,PermissionType permissionType) {
		for (AclEntry entry:entries) {
			if (entry.getPrincipal().equals(principal) && entry.getScope().equals(scope)) {
				if (entry.checkPermission(permissionType)) {
					if (entry.isNegative()) return PermissionResult.DENIED;
					else return PermissionResult.GRANTED;
				}
			}
		}
		return PermissionResult.UNDEFINED;
	}
	
	public String toString() {
		return "[ name='"+name+"' - description='"+description+"' - "+entries.size()+" entries ]";
	}

}
