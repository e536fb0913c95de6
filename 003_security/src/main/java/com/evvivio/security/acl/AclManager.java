package com.evvivio.security.acl;

/**
 * AclManager is in charge of managing the entire structure of the specific access control model, composed of 
 * profiles, permissions and entries. Profiles are collections of entries, each entry is associated with a single
 * security Principal and a Scope, for each of them a collection of Permissions is defined.
 * This class provides access to all detailed information about the structure of an Acl as it is persisted on the external storage of choice.
 */
public abstract class AclManager {
		
	/**
	 * Gets the whole Acl specified by it's name.
	 * @param acl the name of the Acl to get.
	 * @return the requested Acl.
	 * @throws AclException thrown in the case of problems with the loading of the Acl. 
	 */
	public abstract Acl getAcl(String acl) throws AclException;
	
	/**
	 * Gets the Principal specified by its name and domain.
	 * @param user the name of the Principal to get.
	 * @param iddomain the domain of the the Principal to get (i.e. the composed format is "user@iddomain"). 
	 * @return the requested Principal.
	 */
	public abstract Principal getPrincipal(String user,String iddomain);
	
	/**
	 * Gets the Scope specified by its name.
	 * @param scope the name of the Scope to get.
	 * @return the requested Scope.
	 */
	public abstract Scope getScope(String scope);	
	
	/**
	 * Create a Principal specified by its name, domain and optional description.
	 * This Principal will be persisted on the external storage, so that it will be reachable after a process restart.
	 * @param user the name of the Principal to create.
	 * @param iddomain the domain name of the the Principal to create (i.e. the composed format is "user@iddomain"). 
	 * @param description the optional description for the Principal to create.
	 * @return the new Principal created.
	 * @throws AclException thrown in case of errors while adding the new Principal.
	 */
	public abstract Principal createPrincipal(String user,String iddomain,String description) throws AclException;
	
	/**
	 * Deletes a Principal from the external storage. This Principal will therefore be not reachable.
	 * @param principal the Principal to delete.
	 * @throws AclException thrown in the case of problems deleting the Principal.
	 */
	public abstract void deletePrincipal(Principal principal) throws AclException;
	
	/**
	 * Creates a Scope with the specified name and optional description, making it persistent in the external storage.
	 * @param scope the name of the scope to create.
	 * @param description the optional description of the scope to create.
	 * @return the newly created Scope.
	 * @throws AclException thrown in the case of problems accessing the external storage or duplicate name of Scope.
	 */
	public abstract Scope createScope(String scope,String description) throws AclException;
	
	/**
	 * Deletes a Scope from the external storage making it not reachaple.
	 * @param scope the scope to delete.
	 * @throws AclException thrown in the case of problems deleting the Scope.
	 */
	public abstract void deleteScope(Scope scope) throws AclException;
	
	/**
	 * Creates a new Acl with the specified name and description in the external storage.
	 * @param acl the name of the Acl to create.
	 * @param description the description of the Acl.
	 * @return the newly created Acl.
	 * @throws AclException thrown in the case of problems persisting the Acl or duplicate name.
	 */
	public abstract Acl createAcl(String acl,String description) throws AclException;
	
	/**
	 * Deletes an Acl from the external storage, making it not reachable.
	 * @param acl the Acl to delete.
	 * @throws AclException thrown in the case of problems deleting the Acl.
	 */
	public abstract void deleteAcl(Acl acl) throws AclException;
	
	/**
	 * Creates an AclEntry and sets it to the specified Principal and Scope.
	 * @param acl the Acl which will contain the newly created entry.
	 * @param principal the desired principal assigned to the entry.
	 * @param scope the desired Scope assigned to the entry.
	 * @param isNegativeEntry specifies whether this entry has to be considered as a negative entry.
	 * @return the newly created Acl entry.
	 * @throws AclException thrown in the case of problems accessing the external storage or duplicate Principal-Scope couple.
	 */
	public abstract AclEntry createAclEntry(Acl acl,Principal principal,Scope scope,boolean isNegativeEntry) throws AclException;
	
	/**
	 * Deletes an AclEntry from the specified Acl on the external storage. This entry will be no longer reachable
	 * after the delete operation is complete.
	 * @param entry the AclEntry to delete.
	 * @throws AclException thrown in the case of problems deleting the AclEntry.
	 */
	public abstract void deleteAclEntry(AclEntry entry) throws AclException;
	
	/**
	 * Adds a Permission to the AclEntry and persists it to the external storage.
	 * @param entry the AclEntry to add the Permission.
	 * @param permissionType the Permission to add to the AclEntry.
	 * @throws AclException thrown in the case of problems persisting the new association between entry and permission.
	 */
	public abstract void addPermission(AclEntry entry,PermissionType permissionType) throws AclException;
	
	/**
	 * Remove a Permission from the AclEntry on the external storage.
	 * @param entry the AclEntry to remove the Permission.
	 * @param permissionType the Permission to remove from the AclEntry.
	 * @throws AclException thrown in the case of problems removing the association  between entry and permission.
	 */
	public abstract void removePermission(AclEntry entry,PermissionType permissionType) throws AclException;
	
	/**
	 * Reloads from the external storage all the access control model entities, that is from Profiles to Entries and corresponding
	 * Permissions, ready to be used for further checks.
	 * @throws AclException thrown in the case of problems accessing the external storage or badly formed model.
	 */
	public abstract void reload() throws AclException;
	
	/**
	 * Checks if a given user@domain possesses a certain Permission in an Acl for a given Scope.
	 * This check is based only on the user and user's domain passed in.
	 * @param acl name of the Acl.
	 * @param user name of the user whose permission are to be checked.
	 * @param iddomain domain of the user whose permission are to be checked.
	 * @param scope name of the Scope.
	 * @param permissionType the Permission to be checked.
	 * @return true if permission has been granted, false otherwise.
	 * @throws AclException thrown in the case of problems accessing the access control model on the external storage.
	 */
	public boolean checkPermission(String acl,String user,String iddomain,String scope,PermissionType permissionType) throws AclException {
			// Resolves the names through the subclass lookups and then checks only entries for
			// that exact principal. Group entries are not consulted.
			return checkPermission(getAcl(acl),getPrincipal(user,iddomain),getScope(scope),permissionType);
	}
		
	/**
	 * Checks if a given user@domain possesses a certain Permission in an Acl for a given Scope.
	 * This checks is based not only on the user and user's domain passed in, but also on user groups, at first,
	 * so if the checked user was member of a certain group a granted permission for that group would allow the user to access that Scope.
	 * The logic implemented by this check is: Negative prevales Granted (in the case the same Permission is set both as Negative and Granted for different Principals),
	 * specific Permissions exclude group Permission (in the same hierarchical order we find Principal, Groups, and Anonymous, so a Principal with a GRANTED permission will
	 * gain access to the Scope in question even if the group has a specific, or also a generic, GRANTED/DENIED permission associated).
	 * @param acl name of the Acl.
	 * @param user name of the user whose permission are to be checked.
	 * @param iddomain domain of the user whose permission are to be checked.
	 * @param scope name of the Scope.
	 * @param permissionType the Permission to be checked.
	 * @return true if permission has been granted, false otherwise.
	 * @throws AclException thrown in the case of problems accessing the access control model on the external storage.
	 */
	public boolean checkCompletePermission(String acl,String user,String iddomain,String scope,PermissionType permissionType) throws AclException {
			// Resolves the names in the same way as checkPermission, then also weighs the
			// principal's groups; see the overload below.
			return checkCompletePermission(getAcl(acl),getPrincipal(user,iddomain),getScope(scope),permissionType);
	}
	
	/**
	 * Checks if a given Principal possesses a certain Permission in an Acl at the given Scope.
	 * This checks is based only on the Principal field contained in the object passed in, so for example if one
	 * checks a user that belongs to a certain group and have a negative permissions associated and the same user possesss a GRANTED permission
	 * that is not explicitely assigned to the Permission parameter, the call will return false (deny).
	 * @param acl the Acl.
	 * @param principal the Principal whose permission are to be checked.
	 * @param scope the Scope.
	 * @param permissionType the Permission to be checked.
	 * @return true if permission has been granted, false otherwise.
	 */
	public boolean checkPermission(Acl acl,Principal principal,Scope scope,PermissionType permissionType) {
		// acl must not be null. UNDEFINED, meaning no entry for the pair includes the permission,
		// ends up false just like DENIED.
		PermissionResult result=acl.checkPermission(principal,scope,permissionType);
		return (result==PermissionResult.GRANTED);
	}
	
	/**
	 * Checks if a given Principal possesses a certain Permission in an Acl at the given Scope.
	 * This checks is based not only on the Principal field contained in the object passed in, but also on Principal groups, at first,
	 * so if the checked user was member of a certain group a granted permission for that group would allow the user to access that Scope.
	 * The logic implemented by this check is: Negative prevales Granted (in the case the same Permission is set both as Negative and Granted for different Principals),
	 * specific Permissions exclude group Permission (in the same hierarchical order we find Principal, Groups, and Anonymous, so a Principal with a GRANTED permission will
	 * gain access to the Scope in question even if the group has a specific, or also a generic, GRANTED/DENIED permission associated).
	 * @param acl the Acl.
	 * @param principal the Principal whose permission are to be checked.
	 * @param scope the Scope.
	 * @param permissionType the Permission to be checked.
	 * @return true if permission has been granted, false otherwise.
	 */
	public boolean checkCompletePermission(Acl acl,Principal principal,Scope scope,PermissionType permissionType) {
			// Starting from UNDEFINED means that a principal with no groups, or with groups that
			// have no matching entries, is decided by its own entries alone.
			PermissionResult groupResult=PermissionResult.UNDEFINED;
			
			// first evaluates the groups
			Principal[] groups=principal.getGroups();
			// getGroups must not return null; an empty array simply skips this loop.
			for (Principal group:groups) {
					PermissionResult result=acl.checkPermission(group,scope,permissionType);
					// Each group's result is folded into the running value with combine, starting
					// from UNDEFINED.
					groupResult=groupResult.combine(result);
				}
			
			// last evaluates the user
			PermissionResult principalResult=acl.checkPermission(principal,scope,permissionType);
			// The principal's own result is the receiver and the merged group result the argument.
			// The documented rule that a specific entry outranks group entries rests on combine,
			// so keep this order.
			PermissionResult result=principalResult.combine(groupResult);
			// Only GRANTED yields true; UNDEFINED after combining is treated as denied.
			return (result==PermissionResult.GRANTED);
		}

}
