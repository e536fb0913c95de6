/*
 * Gives JavaMail the username and password fixed at construction whenever a mail session it is
 * registered with asks for credentials.
 */
package com.evvivio.commons.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PasswordAuthenticator extends Authenticator {
	private final String username;
	private final String password;
	
	public PasswordAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Each request gets a new PasswordAuthentication built from the same stored pair.
		return new PasswordAuthentication(username, password);
	}
}
