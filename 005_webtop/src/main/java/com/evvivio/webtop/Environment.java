/*
 * Holds the context of one request: the application, session, user profile with its domain, and
 * the browser's user-agent string with its parsed form. Setters fill these fields and getters
 * return them.
 */
package com.evvivio.webtop;

import net.sf.uadetector.ReadableUserAgent;

/**
 * Environment of request of service.
 */
public class Environment {
	WebTopDomain wtd = null;
	UserProfile userProfile = null;
	WebTopSession wts = null;
	String userAgent = null;
	ReadableUserAgent readableUserAgent = null;
	WebTopApp wta = null;
	String attachdir = null;

	public Environment() {
	}

	public void setWebTopApp(WebTopApp wta) {
		this.wta = wta;
	}

	public WebTopApp getWebTopApp() {
		return wta;
	}

	public void setWebTopSession(WebTopSession wts) {
		this.wts = wts;
	}

	public WebTopSession getWebTopSession() {
		return wts;
	}

	public void setUserProfile(UserProfile userProfile) {
		// The domain is taken from the profile here, so getWebTopDomain returns null until this
		// runs, and getAttachDir needs it set first.
		wtd = userProfile.getWebTopDomain();
		this.userProfile = userProfile;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public WebTopDomain getWebTopDomain() {
		return wtd;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		// Parsing goes through the application, so setWebTopApp must be called before this setter.
		readableUserAgent = wta.getUserAgentInfo(userAgent);
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public ReadableUserAgent getReadableUserAgent() {
		return readableUserAgent;
	}

	public String getAttachDir() {
		return wtd.getTempPath();
	}
}
