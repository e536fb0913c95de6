/*
 * Carries one domains row as public fields, filled column by column in the constructor: id,
 * description and domain, the authentication settings (auth URI, connection security, LDAP admin
 * and its password), a display order, the enabled text and six Boolean option flags. The fields
 * are public and unchecked, so readers get the stored values as read.
 */
package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

/**
 * A row of the domains table. enabled stays text ('T' = enabled), as the queries compare it.
 */
public class ODomain {
	public String iddomain;
	public String description;
	public String domain;
	public String authUri;
	public String authConnectionSecurity;
	public String adminLdap;
	public String passwordLdap;
	public Integer order;
	public String enabled;
	public Boolean caseSensitiveAuth;
	public Boolean usersManagement;
	public Boolean userAutoCreation;
	public Boolean wtAdvSecurity;
	public Boolean adminLdapAsFullDn;
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public ODomain(ResultSet rs) throws Exception {
		iddomain = RSUtils.getString(rs, "iddomain");
		description = RSUtils.getString(rs, "description");
		domain = RSUtils.getString(rs, "domain");
		authUri = RSUtils.getString(rs, "authuri");
		authConnectionSecurity = RSUtils.getString(rs, "auth_connection_security");
		adminLdap = RSUtils.getString(rs, "adminldap");
		passwordLdap = RSUtils.getString(rs, "passwordldap");
		// The column is named order and goes into an Integer, so the field's type allows it to be
		// absent.
		order = RSUtils.getInteger(rs, "order");
		enabled = RSUtils.getString(rs, "enabled");
		caseSensitiveAuth = RSUtils.getBoolean(rs, "case_sensitive_auth");
		usersManagement = RSUtils.getBoolean(rs, "users_management");
		userAutoCreation = RSUtils.getBoolean(rs, "user_auto_creation");
		wtAdvSecurity = RSUtils.getBoolean(rs, "wt_adv_security");
		adminLdapAsFullDn = RSUtils.getBoolean(rs, "adminldap_as_full_dn");
	}
}
