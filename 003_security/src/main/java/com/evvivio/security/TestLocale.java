/*
 * Loads the locale bundle and reads service.mail, throwing MissingResourceException when either is
 * missing.
 */
package com.evvivio.security;

import java.util.ResourceBundle;

public class TestLocale {
	public TestLocale() {
		ResourceBundle bundle=ResourceBundle.getBundle("com/evvivio/security/locale");
		bundle.getString("service.mail");
	}
}
