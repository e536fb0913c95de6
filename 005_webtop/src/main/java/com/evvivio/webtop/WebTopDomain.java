package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.security.login.AuthenticationDomain;
import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.bol.ODomain;
import com.evvivio.webtop.bol.OServiceSetting;
import com.evvivio.webtop.bol.WebTopSettings;
import com.evvivio.webtop.dal.ServiceSettingsDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * An enabled domain (a row of domains). Its values come from the domain settings (domainsettings
 * table, keys "main.xxx", SMTP "mail.smtp.host/port" falling back to the main settings).
 */
public class WebTopDomain {
	
	/**
	 * A fax cover page the user can choose.
	 */
	public static class FaxCover {
		private String name = null;
		private String description = null;
		
		public FaxCover(String name, String description) {
			this.name = name;
			this.description = description;
		}
		
		public String getName() {
			return name;
		}
		
		public String getDescription() {
			return description;
		}
	}
	
	private WebTopApp wta = null;
	private String iddomain = null;
	private String authUri = null;
	private AuthenticationDomain authenticationDomain = null;
	
	public WebTopDomain(WebTopApp wta, ODomain od) {
		this.wta = wta;
		this.iddomain = od.iddomain;
		this.authUri = od.authUri;
		this.authenticationDomain = new AuthenticationDomain(od.iddomain, od.description, od.domain, od.authUri, od.authConnectionSecurity,
				od.adminLdap, od.passwordLdap, (od.order == null) ? 0 : od.order, true, od.usersManagement, od.caseSensitiveAuth,
				od.userAutoCreation, od.wtAdvSecurity, od.adminLdapAsFullDn);
	}
	
	// <editor-fold defaultstate="collapsed" desc="Identity and authentication">
	
	public String getLocalIDDomain() {
		return iddomain;
	}
	
	/**
	 * The domain id the data of the domain are stored under.
	 */
	public String getDataIDDomain() {
		return iddomain;
	}
	
	public AuthenticationDomain getAuthenticationDomain() {
		return authenticationDomain;
	}
	
	/**
	 * Users are authenticated against the users table: no authuri, or a "webtop" one.
	 */
	public boolean isWebTopAuth() {
		return StringUtils.isEmpty(authUri) || StringUtils.startsWithIgnoreCase(authUri, "webtop");
	}
	
	/**
	 * Users are authenticated against an LDAP directory managed by WebTop ("ldapwebtop" authuri).
	 */
	public boolean isWebTopLdap() {
		return StringUtils.startsWithIgnoreCase(authUri, "ldapwebtop");
	}
	
	/**
	 * Users are authenticated against an outside LDAP directory ("ldap" or "ldaps" authuri).
	 */
	public boolean isLdap() {
		return StringUtils.startsWithIgnoreCase(authUri, "ldap") && !isWebTopLdap();
	}
	
	/**
	 * Checks the old password against the one stored in users, then stores the new one (same
	 * password type). A wrong old password throws an exception whose message says so.
	 */
	public void changeUserPassword(WebTopSession wts, String user, String oldPassword, String newPassword) throws Exception {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = wta.getMainConnection();
			stmt = con.prepareStatement("SELECT password, passwordtype FROM users WHERE iddomain = ? AND login = ?");
			stmt.setString(1, iddomain);
			stmt.setString(2, user);
			rs = stmt.executeQuery();
			if(!rs.next()) throw new Exception("User not found");
			String password = rs.getString("password");
			String ptype = rs.getString("passwordtype");
			rs.close();
			stmt.close();
			
			CredentialAlgorithm algorithm = CredentialAlgorithm.valueOf((ptype == null) ? "PLAIN" : ptype);
			if(!checkPassword(algorithm, password, oldPassword)) {
				String msg = wta.lookupResource(profile, MainLocaleKey.PASSWORD_CURRENTNOTMATCH);
				throw new Exception((msg == null) ? "Current password does not match" : msg);
			}
			
			stmt = con.prepareStatement("UPDATE users SET password = ? WHERE iddomain = ? AND login = ?");
			stmt.setString(1, newPassword);
			stmt.setString(2, iddomain);
			stmt.setString(3, user);
			stmt.executeUpdate();
			stmt.close();
			
			// the credential kept for the principal (read when an administrator changes user)
			stmt = con.prepareStatement("UPDATE credentials SET credential = ? WHERE idprincipal IN (SELECT idprincipal FROM principals WHERE iddomain = ? AND name = ?)");
			stmt.setString(1, newPassword);
			stmt.setString(2, iddomain);
			stmt.setString(3, user);
			stmt.executeUpdate();
			
			if(profile.getPrincipal() != null && user.equals(profile.getUser())) profile.getPrincipal().setCredential(newPassword);
			
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	/**
	 * True when the given password matches the stored credential of that algorithm.
	 */
	public static boolean checkPassword(CredentialAlgorithm algorithm, String credential, String password) {
		switch(algorithm) {
			case PLAIN:
				return (credential != null) && credential.equals(password);
			default:
				return false;
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Connections">
	
	/**
	 * A connection to the data of the domain (the main data source); the caller closes it.
	 */
	public Connection getConnection() throws SQLException {
		return wta.getMainConnection();
	}
	
	/**
	 * A connection to the sync server (Funambol) database: the data source named "sync".
	 */
	public Connection getSyncConnection() throws SQLException {
		DataSource ds;
		try {
			ds = wta.findDataSource("sync");
		} catch(NamingException ex) {
			throw new SQLException(ex);
		}
		if(ds == null) throw new SQLException("No sync data source configured");
		return ds.getConnection();
	}
	
	public String getSyncProvider() {
		return getSetting("main.sync.provider");
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Settings">
	
	/**
	 * A domain setting by its full key ("service.key"); null when absent.
	 */
	public String getSetting(String key) {
		return wta.getDomainSetting(iddomain, key);
	}
	
	public String getServiceSetting(String service, UserProfile profile, String key) {
		return wta.getSettingsManager().getUserSetting(profile, service, key);
	}
	
	public String getServiceSetting(String service, String iddomain, String login, String key) {
		return wta.getSettingsManager().getUserSetting(iddomain, service, login, key);
	}
	
	public void setServiceSetting(String service, UserProfile profile, String key, String value) {
		wta.getSettingsManager().setUserSetting(profile, service, key, value);
	}
	
	/**
	 * All the settings the user has stored for the service.
	 */
	public WebTopSettings getServiceSettings(String service, UserProfile profile) throws Exception {
		WebTopSettings settings = new WebTopSettings();
		Connection con = null;
		try {
			con = wta.getMainConnection();
			for(OServiceSetting ss : ServiceSettingsDb.selectByDomainServiceLogin(con, profile.getIDDomain(), service, profile.getUser())) {
				settings.addSetting(ss.setting, ss.value);
			}
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
		return settings;
	}
	
	/**
	 * The analytics script put in the desktop page (domain setting main.piwik.script); empty when
	 * unset.
	 */
	public String getPiwikScript() {
		return StringUtils.defaultString(getSetting("main.piwik.script"));
	}
	
	/**
	 * Folder for temporary files (domain setting main.temppath, else the system one).
	 */
	public String getTempPath() {
		String path = getSetting("main.temppath");
		return (path == null) ? System.getProperty("java.io.tmpdir") : path;
	}
	
	/**
	 * Largest upload in bytes (domain setting main.attachment.maxsize, default 10 MB).
	 */
	public long getMaxAttachmentSize() {
		String size = getSetting("main.attachment.maxsize");
		try {
			return (size == null) ? 10*1024*1024 : Long.parseLong(size.trim());
		} catch(NumberFormatException ex) {
			return 10*1024*1024;
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Mail and fax">
	
	/**
	 * Domain setting mail.smtp.host, else main setting mail.smtp.host.
	 */
	public String getSMTPHost() {
		String host = getSetting("mail.smtp.host");
		if(host == null) host = wta.getMainSetting("mail.smtp.host");
		return host;
	}
	
	/**
	 * Domain setting mail.smtp.port, else main setting mail.smtp.port, else 25.
	 */
	public int getSMTPPort() {
		String port = getSetting("mail.smtp.port");
		if(port == null) port = wta.getMainSetting("mail.smtp.port");
		return LangUtils.value(port, 25);
	}
	
	/**
	 * Sends a text message to the e-mail address of a user of the domain.
	 */
	public void sendMailToUser(String from, String iddomain, String toLogin, String subject, String message) throws Exception {
		String email = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = wta.getMainConnection();
			stmt = con.prepareStatement("SELECT email FROM users WHERE iddomain = ? AND login = ?");
			stmt.setString(1, iddomain);
			stmt.setString(2, toLogin);
			rs = stmt.executeQuery();
			if(rs.next()) email = rs.getString("email");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
		if(StringUtils.isEmpty(email)) throw new Exception("User [" + toLogin + "@" + iddomain + "] has no e-mail address");
		
		MimeMessage msg = new MimeMessage(WebTopApp.createMailSession(getSMTPHost(), getSMTPPort()));
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
		msg.setSubject(subject, "UTF-8");
		msg.setText(message, "UTF-8");
		msg.setSentDate(new Date());
		Transport.send(msg);
	}
	
	public String getFaxSMTPHost() {
		return getSetting("main.fax.smtp.host");
	}
	
	public int getFaxSMTPPort() {
		return LangUtils.value(getSetting("main.fax.smtp.port"), 0);
	}
	
	/**
	 * The default cover ("auto", "none" or the name of a cover).
	 */
	public String getFaxCover() {
		return getSetting("main.fax.cover");
	}
	
	/**
	 * The covers of domain setting main.fax.covers, a comma-separated list of name=description.
	 */
	public FaxCover[] getFaxCovers() {
		String value = getSetting("main.fax.covers");
		if(StringUtils.isBlank(value)) return new FaxCover[0];
		ArrayList<FaxCover> covers = new ArrayList<>();
		for(String token : StringUtils.split(value, ",")) {
			String name = StringUtils.substringBefore(token, "=").trim();
			String desc = token.contains("=") ? StringUtils.substringAfter(token, "=").trim() : name;
			covers.add(new FaxCover(name, desc));
		}
		return covers.toArray(new FaxCover[covers.size()]);
	}
	
	public String getFaxFileTypes() {
		return getSetting("main.fax.filetypes");
	}
	
	// </editor-fold>
}
