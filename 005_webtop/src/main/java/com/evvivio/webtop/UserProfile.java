package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.security.acl.Principal;
import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.profiledata.ProfilePersonalInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The user of a session, loaded at login from users (display settings, flags), principals (id)
 * and usersettings (a user without a usersettings row is new: the row is created).
 */
public class UserProfile {
	
	private WebTopApp wta = null;
	private String iddomain = null;
	private String login = null;
	private Principal principal = null;
	private int idPrincipal = 0;
	private String displayName = null;
	private String emailAddress = null;
	private String userType = null;
	private int securityLevel = 0;
	private boolean administrator = false;
	private String theme = null;
	private String color = null;
	private String language = null;
	private String country = null;
	private Locale locale = null;
	private boolean syncEnabled = false;
	private String syncPassword = null;
	private boolean isNew = false;
	
	/**
	 * Loads the user login of domain iddomain. The principal (with its credential) is the given one,
	 * or the AclManager's one, or a new one.
	 */
	public UserProfile(WebTopApp wta, String iddomain, String login, Principal principal) throws Exception {
		this.wta = wta;
		this.iddomain = iddomain;
		this.login = login;
		
		String credential = null;
		String credentialType = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = wta.getMainConnection();
			stmt = con.prepareStatement("SELECT * FROM users WHERE iddomain = ? AND login = ?");
			stmt.setString(1, iddomain);
			stmt.setString(2, login);
			rs = stmt.executeQuery();
			if(!rs.next()) throw new Exception("User [" + login + "@" + iddomain + "] not found");
			displayName = rs.getString("username");
			emailAddress = rs.getString("email");
			userType = rs.getString("user_type");
			securityLevel = rs.getInt("security_level");
			administrator = "Y".equals(rs.getString("isadmin"));
			theme = rs.getString("theme");
			color = rs.getString("color");
			language = rs.getString("language");
			country = rs.getString("country");
			syncEnabled = "Y".equals(rs.getString("syncenabled"));
			syncPassword = rs.getString("syncpassword");
			credential = rs.getString("password");
			credentialType = rs.getString("passwordtype");
			rs.close();
			stmt.close();
			
			if(StringUtils.isEmpty(language)) language = "en";
			locale = new Locale(language, StringUtils.defaultString(country));
			
			// the principal id, the key of usersettings; a user that has none yet gets it now
			stmt = con.prepareStatement("SELECT idprincipal FROM principals WHERE iddomain = ? AND name = ?");
			stmt.setString(1, iddomain);
			stmt.setString(2, login);
			rs = stmt.executeQuery();
			if(rs.next()) {
				idPrincipal = rs.getInt("idprincipal");
			} else {
				rs.close();
				stmt.close();
				stmt = con.prepareStatement("INSERT INTO principals (iddomain, name, description) VALUES (?, ?, ?) RETURNING idprincipal");
				stmt.setString(1, iddomain);
				stmt.setString(2, login);
				stmt.setString(3, displayName);
				rs = stmt.executeQuery();
				rs.next();
				idPrincipal = rs.getInt(1);
			}
			rs.close();
			stmt.close();
			
			stmt = con.prepareStatement("SELECT idprincipal FROM usersettings WHERE idprincipal = ?");
			stmt.setInt(1, idPrincipal);
			rs = stmt.executeQuery();
			isNew = !rs.next();
			rs.close();
			stmt.close();
			if(isNew) {
				stmt = con.prepareStatement("INSERT INTO usersettings (idprincipal, theme, color, language, country) VALUES (?, ?, ?, ?, ?)");
				stmt.setInt(1, idPrincipal);
				stmt.setString(2, theme);
				stmt.setString(3, color);
				stmt.setString(4, language);
				stmt.setString(5, country);
				stmt.executeUpdate();
			}
			
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
		
		if(principal == null) {
			try {
				principal = wta.getAclManager().getPrincipal(login, iddomain);
			} catch(Exception ex) {
				WebTopApp.logger.warn("Unable to get principal [{}@{}]", login, iddomain, ex);
			}
			if(principal == null) principal = new Principal(login, getWebTopDomain().getAuthenticationDomain(), displayName);
			principal.setCredential(credential);
			principal.setCredentialAlgorithm(CredentialAlgorithm.valueOf((credentialType == null) ? "PLAIN" : credentialType));
		}
		this.principal = principal;
	}
	
	public String getUser() {
		return login;
	}
	
	public String getIDDomain() {
		return iddomain;
	}
	
	public WebTopDomain getWebTopDomain() {
		return wta.getWebTopDomain(iddomain);
	}
	
	public Principal getPrincipal() {
		return principal;
	}
	
	public int getIdPrincipal() {
		return idPrincipal;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public String getUserType() {
		return userType;
	}
	
	public int getSecurityLevel() {
		return securityLevel;
	}
	
	/**
	 * users.isadmin is 'Y'.
	 */
	public boolean isAdministrator() {
		return administrator;
	}
	
	/**
	 * True at the user's first login (there was no usersettings row).
	 */
	public boolean isNew() {
		return isNew;
	}
	
	public String getTheme() {
		return theme;
	}
	
	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getCountry() {
		return country;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
		this.language = locale.getLanguage();
		this.country = locale.getCountry();
	}
	
	public boolean isSyncEnabled() {
		return syncEnabled;
	}
	
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}
	
	public String getSyncPassword() {
		return syncPassword;
	}
	
	public void setSyncPassword(String syncPassword) {
		this.syncPassword = syncPassword;
	}
	
	public ProfilePersonalInfo getPersonalInfo() {
		return wta.getProfileDataProvider().getPersonalInfo(login);
	}
	
	public void setPersonalInfo(ProfilePersonalInfo personalInfo) {
		wta.getProfileDataProvider().setPersonalInfo(login, personalInfo);
	}
	
	// the flags below are user settings of service "main" (service_settings)
	
	private String getMainUserSetting(String key) {
		return wta.getSettingsManager().getUserSetting(iddomain, "main", login, key);
	}
	
	/**
	 * User setting main.whatsnew.show (default true).
	 */
	public boolean getShowWhatsnew() {
		return LangUtils.value(getMainUserSetting("whatsnew.show"), true);
	}
	
	/**
	 * User setting main.fax.enabled.
	 */
	public boolean hasFax() {
		return LangUtils.value(getMainUserSetting("fax.enabled"), false);
	}
	
	/**
	 * User setting main.newsletter.enabled.
	 */
	public boolean isNewslwetter() {
		return LangUtils.value(getMainUserSetting("newsletter.enabled"), false);
	}
	
	/**
	 * User setting main.docmgt.enabled.
	 */
	public boolean hasDocumentManagement() {
		return LangUtils.value(getMainUserSetting("docmgt.enabled"), false);
	}
	
	/**
	 * User setting main.docmgt.structured.enabled.
	 */
	public boolean hasStructuredArchiving() {
		return LangUtils.value(getMainUserSetting("docmgt.structured.enabled"), false);
	}
	
	/**
	 * User setting main.docmgt.folder.
	 */
	public String getDocumentManagementFolder() {
		return getMainUserSetting("docmgt.folder");
	}
}
