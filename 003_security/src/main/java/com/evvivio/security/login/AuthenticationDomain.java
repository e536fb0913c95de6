package com.evvivio.security.login;

/**
 * AuthenticationDomain holds a row of the domains table: the domain id, its internet domain and
 * how its users authenticate.
 */
public class AuthenticationDomain {

	String iddomain=null;
	String description=null;
	String domain=null;
	String authuri=null;
	String authsecurity=null;
	String adminuser=null;
	String adminpassword=null;
	int order=0;
	boolean enabled=true;
	Boolean usersmanagement=null;
	Boolean casesensitive=null;
	Boolean autocreation=null;
	Boolean advsecurity=null;
	Boolean adminuserasfulldn=null;

	public AuthenticationDomain(String iddomain,String description,String domain,String authuri,String authsecurity,
			String adminuser,String adminpassword,int order,boolean enabled,Boolean usersmanagement,Boolean casesensitive,
			Boolean autocreation,Boolean advsecurity,Boolean adminuserasfulldn) {
		this.iddomain=iddomain;
		this.description=description;
		this.domain=domain;
		this.authuri=authuri;
		this.authsecurity=authsecurity;
		this.adminuser=adminuser;
		this.adminpassword=adminpassword;
		this.order=order;
		this.enabled=enabled;
		this.usersmanagement=usersmanagement;
		this.casesensitive=casesensitive;
		this.autocreation=autocreation;
		this.advsecurity=advsecurity;
		this.adminuserasfulldn=adminuserasfulldn;
	}

	/**
	 * Gets the domain id (domains.iddomain).
	 */
	public String getIDDomain() {
		return iddomain;
	}

	/**
	 * Gets the internet domain (domains.domain), e.g. for mail addresses.
	 */
	public String getDomain() {
		return domain;
	}
}
