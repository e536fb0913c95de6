/*
 * Checked exception used by EditingSession; each constructor passes its message or cause to
 * Exception.
 */
package com.evvivio.webtop;

public class EditingException extends Exception {

	public EditingException() {
		super();
	}
	
	public EditingException(String message) {
		super(message);
	}
	
	public EditingException(Throwable cause) {
		super(cause);
	}
	
	public EditingException(String message, Throwable cause) {
		super(message, cause);
	}
}
