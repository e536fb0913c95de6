/*
 * Pairs an id with its description, both package-visible strings.
 */
package com.evvivio.webtop.drm;

public class Trasfert {
	String id;
	String description;
	
	Trasfert(String id, String description){
		this.id=id;
		this.description=description;
	}
}
