package com.evvivio.webtop.service;

import java.io.IOException;

/**
 * Thrown when a resource is not found.
 */
public class ResourceNotFoundException extends IOException {
    
	/**
	 * Creates a default instance of this exception.
	 */
	public ResourceNotFoundException() {}

	/**
	 * Creates a new instance of <code>ResourceNotFoundException</code> 
	 * with the specified detail message.
	 * @param message The detail message.
	 */
	public ResourceNotFoundException(String message) {
		// As an IOException, it is caught by any handler for IOException.
		super(message);
	}
}
