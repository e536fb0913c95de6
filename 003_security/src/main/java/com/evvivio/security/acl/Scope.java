package com.evvivio.security.acl;

/**
 * Scope is the named resource (e.g. a service) an AclEntry grants permissions on.
 */
public class Scope {

	String name=null;
	String description=null;

	public Scope(String name,String description) {
		this.name=name;
		this.description=description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Two scopes are equal when they have the same name.
	 */
	@Override
	public boolean equals(Object another) {
		if(!(another instanceof Scope)) return false;
		return name.equals(((Scope)another).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
