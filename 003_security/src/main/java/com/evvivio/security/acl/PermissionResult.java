/*
 * Three-valued outcome of a permission check. combine merges two outcomes: UNDEFINED gives way to
 * the other value, and a GRANTED/DENIED conflict becomes UNDEFINED. For example,
 * GRANTED.combine(UNDEFINED) is GRANTED, DENIED.combine(DENIED) is DENIED and
 * DENIED.combine(GRANTED) is UNDEFINED. The rule gives the same result in either order.
 */
package com.evvivio.security.acl;

public enum PermissionResult {
	
	GRANTED("granted"),
	DENIED("denied"),
	UNDEFINED("undefined");

	private String name;
	
	private PermissionResult(String name) {
		this.name = name;
	}
	
	public PermissionResult combine(PermissionResult otherResult) {
		PermissionResult current = null;
		current = this;
		
		PermissionResult result = PermissionResult.UNDEFINED;
		switch(current) {
		case GRANTED:
			switch(otherResult) {
			case DENIED: 
				result = PermissionResult.UNDEFINED; 
				break;
			default: 
				result = PermissionResult.GRANTED; 
			}
			break;
			
		case DENIED:
			switch(otherResult) {
			case GRANTED: 
				result = PermissionResult.UNDEFINED; 
				break;
			default: 
				result = PermissionResult.DENIED; 
			}
			break;
		case UNDEFINED:
			switch(otherResult) {
			case GRANTED: 
				result = PermissionResult.GRANTED; 
				break;
			case DENIED: 
				result = PermissionResult.DENIED; 
				break;
			case UNDEFINED: 
				result = PermissionResult.UNDEFINED; 
				break;
			}
		}
		return result;
	}
}
