/*
 * Turns storage ids into VFSServer objects for one environment and keeps them in the servers map,
 * so a built id is reused on later calls. Id "0" is the personal cloud: the domain's
 * vfs.personalcloudroot setting with the user login appended. Any other non-negative number is
 * read from the vfs table, and any other id from the fileservers table, tried first as SFTP and
 * then as FTP. On a cache hit with check set, Google Drive servers get their access token
 * refreshed and written back. getVFSList gathers the ids a user may open, and lookupResource
 * supplies localized labels.
 */
package com.evvivio.webtop.vfs;

import com.jcraft.jsch.JSchException;
import com.evvivio.commons.LangUtils;
import com.evvivio.commons.web.gdrive.GDriveApiUtils;
import com.evvivio.commons.web.gdrive.GooAppInfo;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.XURLEncoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class VFSManager {
	private static final String emailsFolder="Emails";
	private static final String uploadsFolder="Uploads";
	private Environment env=null;
	private WebTopApp webtopapp=null;
	private WebTopDomain wtd=null;
	private UserProfile profile=null;
	/**
	 * Cache keyed by id string, and nothing here removes entries. A cached "0" server therefore
	 * keeps the domain and login it was first built with, whatever later calls pass.
	 */
	private HashMap<String,VFSServer> servers=new HashMap<>();
	/**
	 * Set only when the environment has a user profile. It is attached only to servers built from
	 * the vfs table.
	 */
	private VFSAuthenticator vfsauthenticator=null;
	
	/**
	 * Profile and domain taken from env may be null; the cloud-folder getters test both before
	 * choosing which lookup to use.
	 */
	public VFSManager(Environment env) {
		this.env=env;
		webtopapp=env.getWebTopApp();
		profile=env.getUserProfile();
		wtd=env.getWebTopDomain();
		
		if(profile != null) {
			vfsauthenticator=new VFSAuthenticator(profile.getPrincipal());
		}
	}
	
	public static String getEmailsCloudFolderName() {
		return emailsFolder;
	}

	public static String getUploadsCloudFolderName() {
		return uploadsFolder;
	}
	
	/**
	 * Uses the current profile's domain and login when both profile and domain exist, otherwise
	 * the one-argument lookup. The id is always "0", so this resolves Emails under the personal
	 * cloud.
	 */
	public FileObject getEmailsCloudFolder() throws FileSystemException, JSchException {
		VFSServer server=null;
		if(profile != null && wtd != null) server=getVFSServer("0", wtd.getLocalIDDomain(), profile.getUser());
		else server=getVFSServer("0");
		if(server == null) throw new FileSystemException("vfs.personalcloudroot not configured");
		return server.getFileObject(emailsFolder);
	}
	
	public FileObject getUploadsCloudFolder() throws FileSystemException, JSchException {
		VFSServer server=null;
		if(profile != null && wtd != null) server=getVFSServer("0", wtd.getLocalIDDomain(), profile.getUser());
		else server=getVFSServer("0");
		return server.getFileObject(uploadsFolder);
	}
	
	/**
	 * These overloads default check to true and domain/login to null, and all of them end in the
	 * four-argument method.
	 */
	public VFSServer getVFSServer(String id) {
		return getVFSServer(id, true);
	}
	
	public VFSServer getVFSServer(String id, boolean check) {
		return getVFSServer(id, check, null, null);
	}
	
	public VFSServer getVFSServer(String id, String domain, String login) {
		return getVFSServer(id, true, domain, login);
	}
	
	/**
	 * Returns the cached server for id, or builds, caches and returns it. Returns null when no row
	 * or setting matches, or when a SQL or file-system error was logged. domain and login matter
	 * only for id "0", and only on its first build.
	 */
	public VFSServer getVFSServer(String id, boolean check, String domain, String login) {
		VFSServer server=null;
		
		// Holding the map's lock serializes lookups and cache fills on this manager. The lock is
		// reentrant, so the nested folder lookups at the "0" build still succeed.
		synchronized(servers) {
			Connection con=null;
			Statement stmt=null;
			ResultSet rs=null;
		
			try {
				con=webtopapp.getMainConnection();
				stmt=con.createStatement();
				
				// A cache hit skips all database reads. The opened connection is then used only if
				// the Google Drive refresh below runs.
				server=servers.get(id);
				if(server == null) {
					//numeric ids are vfs entries (0 is the personal cloud), others are file servers
					int nid=-1;
					// "12" parses to 12 and is read from the vfs table. "fs1" fails to parse and
					// keeps -1, as does any negative number like "-3", so both go to the
					// fileservers branch.
					try { nid=Integer.parseInt(id); } 
					catch(NumberFormatException exc) {}
					if(nid >= 0) {
						if(nid == 0) {
							String uri=null;
							// With no domain given, the root comes from the current domain's
							// setting, so wtd must be non-null here.
							if(domain == null) uri=getMyDocumentsRoot();
							else uri=getMyDocumentsRoot(domain);							
							if(uri != null && (login != null || profile != null)) {
								if(!uri.endsWith("/")) uri+="/";
								uri+=(login == null) ? profile.getUser() : login;
								String desc="";
								// The label uses the profile's locale, else the session locale.
								// With neither, it stays empty.
								if(profile != null) desc=lookupResource(profile, "vfs.mycloud");
								else if(env.getWebTopSession() != null) desc=lookupResource(env.getWebTopSession().getLocale(), "vfs.mycloud");
								server=new VFSServer("0", desc, uri, null, true);
								// The server is cached before the folder checks. This lets
								// getEmailsCloudFolder and getUploadsCloudFolder find "0" in the
								// map instead of rebuilding it again.
								servers.put("0", server);
								//check "Emails" and "Uploads" folders, create if not exist
								try {
									FileObject emailsfo=getEmailsCloudFolder();
									FileObject uploadsfo=getUploadsCloudFolder();
									// Missing Emails or Uploads folders are created. Any failure
									// is only logged, so the server is still returned.
									if(!emailsfo.exists()) emailsfo.createFolder();
									if(!uploadsfo.exists()) uploadsfo.createFolder();
								} catch(Exception exc) { VFSService.logger.error("Exception",exc); };
							}
						}
						else {
							rs=stmt.executeQuery("select name,uri,parameters from vfs where idvfs="+id+" order by name ASC");
							// Only the first matching row is used, because of the break.
							while(rs.next()) {
								server=new VFSServer(id, rs.getString("name"), 
									webtopapp.sanitizeVfsUri(rs.getString("uri")), rs.getString("parameters"));
								if(vfsauthenticator != null) server.setAuthenticator(vfsauthenticator);
								servers.put(id, server);
								break;
							}
						}
					}
					else {
						String sql="select idfileserver,hostname,homedirectory,ftpuser,ftppassword from fileservers where idfileserver=?";
						// The plain statement is closed and replaced by the prepared one, so the
						// finally block closes the statement actually in use.
						stmt.close();
						PreparedStatement pstmt=con.prepareStatement(sql);
						stmt=pstmt;
						pstmt.setString(1, id);
						rs=pstmt.executeQuery();
						while(rs.next()) {
							String idfileserver=rs.getString("idfileserver");
							String hostname=rs.getString("hostname");
							// Credentials are URL-encoded so that reserved characters do not break
							// the user:password part of the URI.
							String ftpuser=XURLEncoder.encode(rs.getString("ftpuser"));
							String ftppassword=XURLEncoder.encode(rs.getString("ftppassword"));
							String home=rs.getString("homedirectory");
							
							// homedirectory is appended directly after the hostname, so it needs a
							// leading "/" to form a path.
							String uri="sftp://"+ftpuser+":"+ftppassword+"@"+hostname+home;
							server=new VFSServer(id,idfileserver+" ["+hostname+" SFTP]",uri,null);
							// An SFTP server is kept only if its root opens and is readable. Any
							// exception, or an unreadable root, rebuilds the server as plain FTP
							// with the same credentials and home.
							try {
								FileObject fo=server.getFileObject("/");
								if(fo.isReadable()) fo.close();
								else { fo.close(); throw new Exception(); }
							}
							catch(Exception exc) {
								uri="ftp://"+ftpuser+":"+ftppassword+"@"+hostname+home;
								server=new VFSServer(id,idfileserver+" ["+hostname+" FTP]",uri,null);
							}
							// Whichever variant survives is cached, so the SFTP probe runs only on
							// the first lookup of this id.
							servers.put(id, server);
							break;
						}
					}
				}
				else if(check) {
					// * Google Drive folders check and refresh *
					String scheme=server.getScheme();
					// Only gdrive servers are refreshed. The stored parameters are deserialized to
					// get the access and refresh tokens, and the app info comes from the Google
					// Drive client settings.
					if(scheme != null && scheme.equals("gdrive")) {//check and refresh gdrive info
						SettingsManager sm=webtopapp.getSettingsManager();
						String GDRIVE_CLIENT_ID=com.evvivio.webtop.Settings.getGoogleDriveClientID(sm);
						String GDRIVE_CLIENT_SECRET=com.evvivio.webtop.Settings.getGoogleDriveClientSecret(sm);
						GDriveVfsParams gdparams=(GDriveVfsParams)LangUtils.deserialize(server.getParameters(), GDriveVfsParams.class);
						GooAppInfo appInfo=GDriveApiUtils.createAppInfo("WebTop", GDRIVE_CLIENT_ID, GDRIVE_CLIENT_SECRET);
						try {
							// A non-null result is taken as a new token. The cached server's URI
							// and parameters are then regenerated from the updated params.
							String accessToken=GDriveApiUtils.refreshTokenIfNecessary(gdparams.accessToken, gdparams.refreshToken, appInfo);
							if(accessToken != null) {
								gdparams.accessToken=accessToken;
								server.URI=gdparams.generateURI();
								server.parameters=LangUtils.serialize(gdparams, GDriveVfsParams.class);
								// The main connection is closed and replaced with the domain
								// connection for the update. The finally block then closes
								// whichever connection con holds last.
								stmt.close();
								con.close();
								con=wtd.getConnection();
								PreparedStatement upstmt=con.prepareStatement("update vfs set uri=?,parameters=? where idvfs=?");
								stmt=upstmt;
								upstmt.setString(1, server.URI);
								upstmt.setString(2, server.parameters);
								upstmt.setString(3, server.id);
								upstmt.executeUpdate();
							}
						} catch(IOException ex) { VFSService.logger.error("Exception",ex); }
					}
				}
			}
			catch(SQLException exc) { webtopapp.log("Error fetching vfs",exc); }
			catch(FileSystemException exc) { webtopapp.log("Error fetching vfs",exc); }
			finally {
				if(rs != null) try { rs.close(); } catch(SQLException exc) {}
				if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
				if(con != null) try { con.close(); } catch(SQLException exc) {}
			}
		}
		// May be null, or a server from a branch that succeeded before a logged error.
		return server;
	}
	
	/**
	 * Keeps overwriting idvfs, so it returns the id from the last row in name order for that
	 * domain and login. Returns null when there are no rows or on a SQL error.
	 */
	public String getVFSPublicList(String domain, String login) {
		String idvfs=null;
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;

		try {
			con=webtopapp.getMainConnection();
			PreparedStatement pstmt=con.prepareStatement("select idvfs from vfs where iddomain=? and login=? order by name ASC");
			stmt=pstmt;
			pstmt.setString(1, domain);
			pstmt.setString(2, login);
			rs=pstmt.executeQuery();
			while(rs.next()) {
				idvfs=rs.getString("idvfs");
			}
			rs.close();
		}
		catch(SQLException exc) { webtopapp.log("Error fetching vfs list",exc); }
		finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
		return idvfs;
	}
	
	/**
	 * Reads the root setting of a named domain. The no-argument form below reads the current
	 * domain's setting.
	 */
	public String getMyDocumentsRoot(String domain) {
		return webtopapp.getDomainSetting(domain, "vfs.personalcloudroot");
	}
	
	public String getMyDocumentsRoot() {
		return wtd.getSetting("vfs.personalcloudroot");
	}
	
	/**
	 * Builds the user's list in a fixed order: "0" if a root is configured, then the user's vfs
	 * ids by name, then the file servers that list this user. It needs a non-null profile and
	 * domain.
	 */
	public List<String> getVFSList() {
		List<String> list=new ArrayList<>();
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		try {
			String myroot=getMyDocumentsRoot();
			// "0" is added only when the current domain has a root, so it leads the list.
			if(myroot != null) list.add("0");
			
			con=webtopapp.getMainConnection();
			PreparedStatement pstmt=con.prepareStatement("select idvfs from vfs where login=? and iddomain=? order by name ASC");
			stmt=pstmt;
			pstmt.setString(1, profile.getUser());
			pstmt.setString(2, wtd.getLocalIDDomain());
			rs=pstmt.executeQuery();
			while(rs.next()) {
				list.add(rs.getString("idvfs"));
			}
			rs.close();
		}
		catch(SQLException exc) { webtopapp.log("Error fetching vfs list",exc); }
		finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
		}
		
		try {
			//get file servers if any
			if(con == null) return list;
			// The first statement is closed before the same connection prepares the file-server
			// query.
			if(stmt != null) stmt.close();
			PreparedStatement pstmt=con.prepareStatement("select idfileserver,users from fileservers where iddomain=? and users like ?");
			stmt=pstmt;
			pstmt.setString(1, wtd.getLocalIDDomain());
			// The LIKE test only pre-filters rows. The exact check below splits users on commas
			// without trimming, so a user "an" matches the pattern in "ann,bob" but is not added,
			// and " bob" after a space never equals "bob".
			pstmt.setString(2, "%"+profile.getUser()+"%");
			rs=pstmt.executeQuery();
			while(rs.next()) {
				String susers=rs.getString("users");
				String users[]=susers.split(",");
				boolean found=false;
				for(String user: users) {
					if(user.equals(profile.getUser())) {
						found=true;
						break;
					}
				}
				if(found) {
					list.add(rs.getString("idfileserver"));
				}
			}
			rs.close();
		}
		catch(SQLException exc) { webtopapp.log("Error fetching file servers list",exc); }
		finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
		return list;
	}
	
	/**
	 * Lookup service resources using the profile's locale.
	 */
	public String lookupResource(UserProfile profile, String key) {
		return lookupResource(profile.getLocale(), key);
	}
	
	/**
	 * If the key or bundle is missing, the method logs the error and returns the placeholder
	 * "[...key...]" instead of throwing.
	 */
	public String lookupResource(Locale locale, String key) {
		String value="[..."+key+"...]";
		try {
			value=ResourceBundle.getBundle("com/evvivio/webtop/vfs/locale", locale).getString(key);
		} catch(MissingResourceException exc) { VFSService.logger.error("Exception",exc); }
		return value;
	}

}
