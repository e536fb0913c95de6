/*
 * Groups the string keys used to look up localized texts for login, password checks and relative
 * dates. The fields are static but not final, so code can reassign them.
 */
package com.evvivio.webtop;

public class MainLocaleKey {
	
	// LOGIN
	public static String LOGIN_DOMAIN = "login.domain";
	public static String LOGIN_ERROR_FAILURE = "login.error.failure";
	public static String LOGIN_ERROR_MAINTENANCE = "login.error.maintenance";
	public static String LOGIN_MAINTENANCE = "login.maintenance";
	
	// PASSWORD
	public static String PASSWORD_CURRENTNOTMATCH = "password.currentnotmatch";
	
	// DATE
	public static String DATE_TODAY = "date.today";
	public static String DATE_YESTERDAY = "date.yesterday";
	public static String DATE_TOMORROW = "date.tomorrow";
	
}
