/*
 * Looks up a user's stored password for Shiro and compares it with the typed one.
 * doGetAuthenticationInfo splits the username at its last '@' and requires an enabled domain that
 * uses WebTop authentication. It then reads password and passwordtype for that login from users.
 * The matcher set in the constructor passes the stored value, its algorithm and the typed password
 * to WebTopDomain.checkPassword. The StoredCredential built by the lookup is what carries data
 * from one step to the other.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;

/**
 * Apache Shiro realm of WebTop's own authentication: the username is typed as login@iddomain (an
 * enabled domain), the password is checked against users.password as users.passwordtype says it
 * is stored. The principal is the String "login@iddomain".
 */
public class WebTopRealm extends AuthenticatingRealm {
	
	public WebTopRealm() {
		setCredentialsMatcher(new CredentialsMatcher() {
			@Override
			public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
				// The cast relies on doGetAuthenticationInfo returning a StoredCredential as the
				// credentials.
				StoredCredential stored = (StoredCredential)info.getCredentials();
				char[] chars = (char[])token.getCredentials();
				// A token with no password reaches checkPassword as null rather than failing here.
				String password = (chars == null) ? null : new String(chars);
				return WebTopDomain.checkPassword(stored.algorithm, stored.credential, password);
			}
		});
	}
	
	/**
	 * The password as the database stores it, with its algorithm.
	 */
	static class StoredCredential {
		CredentialAlgorithm algorithm;
		String credential;
		
		StoredCredential(CredentialAlgorithm algorithm, String credential) {
			this.algorithm = algorithm;
			this.credential = credential;
		}
	}
	
	@Override
	public boolean supports(AuthenticationToken token) {
		// Other token types are refused here, so Shiro leaves them to any other realm it has.
		return token instanceof UsernamePasswordToken;
	}
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String username = ((UsernamePasswordToken)token).getUsername();
		// lastIndexOf lets the login contain '@': "a@b@dom" gives login "a@b" and domain "dom". ix
		// <= 0 rejects a null name, a name without '@', and a name starting with it, such as
		// "@dom".
		int ix = (username == null) ? -1 : username.lastIndexOf('@');
		if(ix <= 0) throw new UnknownAccountException("Username must be login@domain");
		String login = username.substring(0, ix);
		String iddomain = username.substring(ix + 1);
		
		WebTopApp wta = WebTopApp.getInstance();
		WebTopDomain wtd = wta.getWebTopDomain(iddomain);
		if(wtd == null) throw new UnknownAccountException("Unknown or disabled domain [" + iddomain + "]");
		if(!wtd.isWebTopAuth()) throw new AuthenticationException("Domain [" + iddomain + "] does not use WebTop authentication");
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = wta.getMainConnection();
			// Rows whose user_type is 'G' are never matched, so such users cannot sign in here; a
			// NULL user_type counts as a normal user.
			stmt = con.prepareStatement("SELECT password, passwordtype FROM users WHERE iddomain = ? AND login = ? AND (user_type IS NULL OR user_type <> 'G')");
			stmt.setString(1, iddomain);
			stmt.setString(2, login);
			rs = stmt.executeQuery();
			// If several rows match, only the first one read is used.
			if(!rs.next()) throw new UnknownAccountException("Unknown user [" + username + "]");
			String password = rs.getString("password");
			String ptype = rs.getString("passwordtype");
			CredentialAlgorithm algorithm = null;
			try {
				// A NULL passwordtype is read as PLAIN. Any other value must be the exact name of
				// a CredentialAlgorithm constant, since valueOf is case-sensitive: "plain" in
				// lower case fails.
				algorithm = CredentialAlgorithm.valueOf((ptype == null) ? "PLAIN" : ptype);
			} catch(IllegalArgumentException ex) {
				throw new IncorrectCredentialsException("Unknown password type [" + ptype + "]");
			}
			// The principal is rebuilt from the parts and so equals the typed username.
			return new SimpleAuthenticationInfo(login + "@" + iddomain, new StoredCredential(algorithm, password), getName());
			
		} catch(SQLException ex) {
			// Database errors become AuthenticationException, so Shiro reports them as a failed
			// login.
			throw new AuthenticationException(ex);
		} finally {
			// Resources are closed in reverse order of opening. Close errors are ignored so they
			// cannot replace the result or the exception already thrown.
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
}
