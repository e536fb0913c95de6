package com.evvivio.security.acl;

import java.util.Enumeration;

/**
 * AclEntry is in charge of association between <b>Principal</b> and a given <b>Scope</b> and
 * the granted permissions. </p>
 * AclEntry is not directly accessible by the programmer, it is managed completely by the <b>AclManager</b>.
 */
public class AclEntry implements Cloneable
{
  Principal principal;
  Scope scope;
  /**
   * When true, a permission found in this entry means denial rather than grant;
   * Acl.checkPermission applies this.
   */
  boolean isnegative=false;
  PermissionsList permissions=new PermissionsList();
  
  AclEntry(Principal principal,Scope scope) {
    this.principal=principal;
    this.scope=scope;
  }

  public Principal getPrincipal() {
    return principal;
  }

  public Scope getScope() {
    return scope;
  }

  public boolean isNegative() {
    return isnegative;
  }

  /**
   * Adds a permission to the entry.
   */
  boolean addPermission(PermissionType permissionType) {
    return permissions.add(permissionType);
  }
  
  /**
   * Remove a permission to the entry.
   */
  boolean removePermission(PermissionType permissionType) {
    return permissions.remove(permissionType);
  }
  
  /**
   * Sets this ACL entry to a negative entry
   */
  void setNegativePermissions(boolean isnegative) {
	this.isnegative=isnegative;
  }
  
  /**
   * Checks the AclEntry to see whether it includes
   * the indicated <code>permissionType</code>.
   *
   * @param permissionType the permission to be checked for.
   *
   * @return <code>true</code> if the permissionType is part of the AclEntry;
   * otherwise, <code>false</code>.
   */
  public boolean checkPermission(PermissionType permissionType) {
	// Ignores isnegative; the caller decides what a match means.
	return permissions.contains(permissionType);
  }

  /**
   * Gets a list with the permissions in this permission entry.
   *
   * @return A list with the permissions in this permission entry.
   */
  public PermissionsList permissionsList() {
    return new PermissionsList(permissions);
  }
  
  public String toString() {
	return "[ principal='"+principal+"' - scope='"+scope+"' ]";
  }

  // clone
  public Object clone() {
	// super.clone is not used, so any field added to this class must also be copied here. The
	// clone shares principal and scope with this entry but holds its own PermissionsList.
	AclEntry newentry=new AclEntry(principal,scope);
	newentry.isnegative=this.isnegative;
	newentry.permissions=this.permissionsList();
	return newentry;
  }

  public Enumeration<Permission> permissions() {
	return null;
  }
  
  public boolean checkPermission(Permission permission) {
	return false;
  }

  public boolean removePermission(Permission permission) {
	return false;
  }

  public boolean addPermission(Permission permission) {
	return false;
  }

  public void setNegativePermissions() {
  }

  public boolean setPrincipal(java.security.Principal user) {
	return false;
  }

}
