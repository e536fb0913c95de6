/*
 * Plain holder for a sender identity: source domain and login, type, display name, address, main
 * folder and flags, all public and mutable.
 */
package com.evvivio.webtop;

public class Identity {

	public static final String TYPE_AUTO = "auto";
	public static final String TYPE_USER = "user";

	public String fromDomain = null;
	public String fromLogin = null;
	public String type = null;
	public String displayname = null;
	public String email = null;
	public String mainfolder = null;
	public boolean lockMailcard = false;
	public boolean isfax = false;
	public boolean usemypersonalinfos = false;

	public Identity(String fromDomain, String fromLogin, String displayname, String email, String mainfolder, boolean isfax, boolean usemypersonalinfos) {
		// The shorter constructor fixes the type to TYPE_USER; neither constructor sets
		// lockMailcard, so it stays false.
		this(fromDomain, fromLogin, TYPE_USER, displayname, email, mainfolder, isfax, usemypersonalinfos);
	}

	public Identity(String fromDomain, String fromLogin, String type, String displayname, String email, String mainfolder, boolean isfax, boolean usemypersonalinfos) {
		this.fromDomain = fromDomain;
		this.fromLogin = fromLogin;
		this.type = type;
		this.displayname = displayname;
		this.email = email;
		this.mainfolder = mainfolder;
		this.isfax = isfax;
		this.usemypersonalinfos = usemypersonalinfos;
	}

	@Override
	public String toString() {
		// Renders the name followed by the address in angle brackets; for example, name A and
		// email b@c give "A <b@c>", and null fields print as null.
		return (displayname + " <" + email + ">");
	}
}
