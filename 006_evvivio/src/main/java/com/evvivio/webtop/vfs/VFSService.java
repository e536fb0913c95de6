/*
 * Serves the web desktop's file manager over a set of virtual file systems. Most handlers read
 * servlet parameters and resolve a node id of the form "serverId,relativePath" (or a bare server
 * id for the root) to a Commons VFS FileObject through VFSServer. They then write a JSON or
 * JavaScript-literal reply to the PrintWriter. Share state lives in vfs_du (one row per user,
 * domain, path and status "d" or "u"), with vfs_emails and vfs_du_params keyed by its hash;
 * removal handlers delete those child rows before vfs_du, because their subqueries read vfs_du.
 * initialize must run before any handler, as it sets the manager, domain, profile and upload
 * limits they use.
 */
package com.evvivio.webtop.vfs;

import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxRequestConfig;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.oauth2.model.Userinfoplus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jcraft.jsch.JSchException;
import com.evvivio.commons.LangUtils;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.commons.web.dropbox.DropboxApiUtils;
import com.evvivio.commons.web.gdrive.GDriveApiUtils;
import com.evvivio.commons.web.gdrive.GooAppInfo;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.bol.WebTopSettings;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.IOUtils;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;
import com.evvivio.webtop.util.Utils;
import com.evvivio.webtop.vfs.bol.OVfsDu;
import com.evvivio.webtop.vfs.dal.VfsDuDb;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;
import org.slf4j.Logger;

public class VFSService extends WebTopService {
	/**
	 * Static, so the inner ZipfileUnpacker and the share helpers log to the same logger as the
	 * handlers.
	 */
	public final static Logger logger = WebTopService.getLogger(VFSService.class);
	/**
	 * Passed as the application name to the Dropbox and Google Drive helper calls during account
	 * linking.
	 */
	public final static String APP_NAME="WebTop";
	
	/**
	 * The fields from here to wta stay null until initialize runs; every handler reads at least
	 * one of them.
	 */
	private VFSManager vfsm = null;
	private WebTopDomain wtd = null;
	private Environment environment = null;
	private UserProfile profile = null;
	private WebTopApp wta = null;
	/**
	 * One Calendar per service object, used by NodeStatus.toJson, which calls setTime before every
	 * read.
	 */
	private java.util.Calendar cal = java.util.Calendar.getInstance();
	/**
	 * Default internal upload limit: 1024*1024*20 = 20,971,520 bytes; initialize replaces it with
	 * the domain setting vfs.maxuploadsize when present.
	 */
	private long gmaxuploadsize=1024*1024*20;
	/**
	 * Default limit for the public (external) side, also 20,971,520 bytes, replaced by
	 * vfs.pub.maxuploadsize when that setting exists.
	 */
	private long gpubmaxuploadsize=1024*1024*20;
	
	
	/**
	 * Loads the public-facing service class by name through reflection; if loading fails, the
	 * error is logged and null is returned.
	 */
	public static Class getPublicClass() {
		Class cls = null;
		try {
			cls=Class.forName("com.evvivio.webtop.vfs.VFSPublicService");
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		return cls;
	}
	
	/**
	 * Returns true without reading any token from the request.
	 */
	@Override
	public boolean checkSecurityToken() {
		return true;
	}
	
	/**
	 * Builds the VFSManager and caches the environment, app, domain and profile, then reads the
	 * two domain-wide upload limits. A non-numeric setting makes Long.parseLong throw
	 * NumberFormatException, which is not caught here.
	 */
	@Override
	public void initialize(Environment env){
		vfsm=new VFSManager(env);
		this.environment=env;
		this.wta=env.getWebTopApp();
		this.wtd = env.getWebTopDomain();
		this.profile=env.getUserProfile();
		String smaxuploadsize = wtd.getSetting("vfs.maxuploadsize");
		String spubmaxuploadsize = wtd.getSetting("vfs.pub.maxuploadsize");
		if(smaxuploadsize!=null) {
			gmaxuploadsize=Long.parseLong(smaxuploadsize);
		}
		if(spubmaxuploadsize!=null) {
			gpubmaxuploadsize=Long.parseLong(spubmaxuploadsize);
		}
	}
	
	/**
	 * Supplies an empty WebTopSettings; this service declares no default values.
	 */
	@Override
	public WebTopSettings getDefaultSettings() {
		WebTopSettings settings = new WebTopSettings();
		return settings;
	}
	
	
	/**
	 * The per-user service setting "maxintup" takes priority over the domain default. For example
	 * "5242880" yields 5 MiB, and no setting yields gmaxuploadsize. processUploadFile uses this
	 * value to bound uploads.
	 */
	public long getMaxInternalUploadSize() {
		String service = this.getName();
		String smaxintup = wtd.getServiceSetting(service, environment.getUserProfile(),"maxintup");
		long maxuploadsize=gmaxuploadsize;
		if(smaxintup!=null) maxuploadsize = Long.parseLong(smaxintup);
		return maxuploadsize;
	}
	
	/**
	 * Same lookup as getMaxInternalUploadSize, but for the "maxextup" setting and the public
	 * default gpubmaxuploadsize.
	 */
	public long getMaxExternalUploadSize() {		
		String service = this.getName();
		String smaxextup = wtd.getServiceSetting(service, environment.getUserProfile(),"maxextup");
		long maxuploadsize=gpubmaxuploadsize;
		if(smaxextup!=null) maxuploadsize = Long.parseLong(smaxextup);
		return maxuploadsize;
	}	
	
	/**
	 * Writes only the keys present in params, so a null value leaves that stored setting as it
	 * was. Any failure is logged and swallowed, so the caller gets no signal.
	 */
	@Override
	public void saveOptions(Hashtable params) {
		String service = this.getName();
		String enable = (String)params.get("enable");
		String maxintup = (String)params.get("maxintup");
		String maxextup = (String)params.get("maxextup");
		try {
			if (enable != null) wtd.setServiceSetting(service, environment.getUserProfile(),"enable", enable);
			if(maxintup!=null) wtd.setServiceSetting(service, environment.getUserProfile(),"maxintup", maxintup);
			if(maxextup!=null) wtd.setServiceSetting(service, environment.getUserProfile(),"maxextup", maxextup);
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
	}
	
	@Override
	public void cleanup(){
		
	}

	@Override
	public void updateServerEvents(){
	}
	
	/**
	 * The accessors from here down delegate to the VFSManager created in initialize.
	 */
	public List<String> getVFSList() {
		return vfsm.getVFSList();
	}
	
	public VFSServer getVFSServer(String id) {		
		return vfsm.getVFSServer(id);
	}
	
	/**
	 * processGetVFSTree passes check=false when it lists the roots; the one-argument overload
	 * leaves the choice to VFSManager.
	 */
	public VFSServer getVFSServer(String id,boolean check) {		
		return vfsm.getVFSServer(id,check);
	}
	
	public String getEmailsCloudFolderName() {
		return VFSManager.getEmailsCloudFolderName();
	}
		
	public String getUploadsCloudFolderName() {
		return VFSManager.getUploadsCloudFolderName();
	}
	
	public FileObject getEmailsCloudFolder() throws FileSystemException,JSchException {
		return vfsm.getEmailsCloudFolder();
	}
	
	public FileObject getUploadsCloudFolder() throws FileSystemException,JSchException {
		return vfsm.getUploadsCloudFolder();
	}

	/**
	 * Adds the allowed email addresses to a share, but only when its vfs_du row belongs to the
	 * current user and domain and has authtype "E". The sender is stored first, then each non-null
	 * address, all as lowercased bare addresses. A malformed sender throws before any list entry
	 * is stored; malformed list entries are skipped.
	 */
	public void setAuthEmails(String hash,String sender,String[] emails) {
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con = wtd.getConnection();
			stmt = con.prepareStatement("select authtype from vfs_du where hash=? and login=? and iddomain=?");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			rs = stmt.executeQuery();
			// If no row matches, rs.next() returns false and getString throws SQLException; the
			// outer catch logs it and nothing is inserted.
			rs.next();
			String authtype=rs.getString("authtype");
			rs.close();
			stmt.close();
			if(authtype.equals("E")){
				InternetAddress addr=new InternetAddress(sender);
				stmt = con.prepareStatement("insert into vfs_emails (hash,email) values (?,?)");
				stmt.setString(1, hash);
				stmt.setString(2, addr.getAddress().toLowerCase());
				stmt.execute();
				// The insert statement prepared for the sender is reused here, with both
				// parameters bound again for each address.
				for(String email:emails) {
					if(email!=null) {
						// A per-address try means one unparsable address does not stop the rest of
						// the list.
						try {
							addr=new InternetAddress(email);
							stmt.setString(1, hash);
							stmt.setString(2, addr.getAddress().toLowerCase());
							stmt.execute();
						}
						catch(Exception exc) {}
					}
				}
			}
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(SQLException exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(SQLException exc) {}}
			if(con!=null) {try {con.close();} catch(SQLException exc) {}}
		}
	}	
	/*E' la richiesta ai vari server di elenco delle cartelle che partecipano al nodo*/
	public void processGetVFSTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {	
		
		// Prints a JavaScript array of tree nodes. "vfsroot" lists every configured server; any
		// other node lists its subfolders. Every element, including the last, is followed by a
		// comma before the closing "]". Each element also embeds the share status, hashes and
		// passwords from downup, hash and getPassword, and each of those opens its own database
		// connection per node.
		String pnode = request.getParameter("node");	
		NodeStatus stato = null;
		String path = null;		
		
		out.print("[");
		if(pnode.equals("vfsroot")) {
			for(String idserver:getVFSList()) {
				VFSServer server=getVFSServer(idserver,false);
				String cnode = Utils.jsEscape(idserver);
				stato = downup(idserver);
				// Icon assignments run in order, and later ones override earlier ones. The default
				// folder icon comes first, then the personal cloud icon for server id "0", then
				// the Dropbox or Drive icons, then the share-state icons. An expired share wins
				// last: a Dropbox root with an expired download ends with icon-vfs-folderWarning.
				String icona = "icon-vfs-folder";
				if (idserver.equals("0")) icona = "icon-vfs-mycloud";
				if(server.getScheme().equals("dropbox")) icona = "ico-vfs-dropbox";
				if(server.getScheme().equals("gdrive")) icona = "ico-vfs-gdrive";
				path = server.getURI();
				if (stato.download) icona = "icon-vfs-folderDown";
				if (stato.upload) icona = "icon-vfs-folderUp";
				if(stato.download && stato.upload) icona = "icon-vfs-folderDownUp";
				// checkDate is true when the expiry date is at or before now; a share with no
				// expiry (null date) is never flagged.
				boolean expiredown = checkDate(stato.ddate);
				boolean expireup = checkDate(stato.udate);
				if (expiredown) icona = "icon-vfs-folderWarning";
				if (expireup) icona= "icon-vfs-folderWarning";
				boolean leaf=false;
				boolean removable=false;
				// Only Dropbox and Google Drive roots are marked removable in the tree.
				removable=server.getScheme().equals("dropbox") || server.getScheme().equals("gdrive");
				String hash = hash(idserver);
				String password = getPassword(idserver);
				String relname = "";
				// The root element's path is the empty string, because relname is set to "" just
				// above.
				out.print("{id:'"+cnode+"',text:'"+Utils.jsEscape(server.getName())+"',leaf:"+leaf+",removable:"+removable+",iconCls: '"+icona+"',"+stato.toJson()+","+hash+",path:'"+Utils.jsEscape(relname)+"',expiredown:"+expiredown+",expireup:"+expireup+","+password+"},");
			}
		}
		else {
			try {
				FileObject fo=null;	
				String idserver=null;
				VFSServer server=null;
				// Only a comma after position 0 splits the id. For example "3,docs/a" gives server
				// "3" and relative path "docs/a"; "3" alone lists the server root.
				int ix=pnode.indexOf(',');
				if(ix>0) {
					idserver=pnode.substring(0,ix);
					String relname=pnode.substring(ix+1);
					server=getVFSServer(idserver);
					fo=server.getFileObject(relname);
					// refresh discards Commons VFS cached state, so the listing shows folders
					// created or removed since the last request.
					fo.refresh();
					path = fo.toString();
				}
				else {
					idserver=pnode;
					server=getVFSServer(pnode);
					fo=server.getRootFileObject();
					fo.refresh();
					path = fo.toString();
				}
				// Relative names are taken from the server root, not from the listed folder, so
				// child ids stay root-relative at any depth.
				FileName rootName = server.getRootFileObject().getName();
				ArrayList<ListEntry> list = new ArrayList<ListEntry>();
				HashMap<String,ListEntry> names=new HashMap<String,ListEntry>();
				for(FileObject child:fo.getChildren()) {	
					if (child.getType().equals(FileType.FOLDER)) {
						FileName cname = child.getName();
						String relname = rootName.getRelativeName(cname);
						String bname = cname.getBaseName();
						// A second child with the same base name is skipped; the first one
						// returned by getChildren is kept.
						if(names.containsKey(bname)) continue;
						boolean isleaf=false;
						ListEntry le=new ListEntry(relname,bname,isleaf);
						list.add(le);
						names.put(bname,le);
					}
				}
				// Sorts by base name through ListEntry.compareTo, which uses case-sensitive String
				// order.
				Collections.sort(list);
				for(ListEntry le:list){		
					// Dot-named folders are hidden from the tree but were still collected and
					// sorted above.
					if (le.baseName.startsWith(".")) continue;
					// The child id is built in the same "serverId,relativePath" form parsed above,
					// so the client can send it back as the node parameter.
					String node = idserver+","+le.relativeName;
					String cnode = Utils.jsEscape(node);
					stato = downup(node);
					String icona = "icon-vfs-folder";
					if (stato.download) icona = "icon-vfs-folderDown";
					if (stato.upload) icona = "icon-vfs-folderUp";
					if(stato.download && stato.upload) icona = "icon-vfs-folderDownUp";
					boolean expiredown = checkDate(stato.ddate);
					boolean expireup = checkDate(stato.udate);
					if (expiredown) icona = "icon-vfs-folderWarning";
					if (expireup) icona= "icon-vfs-folderWarning";
					String hash = hash(node);
					String password = getPassword(node);
					String sout = "{id:'"+cnode+"',text:'"+Utils.jsEscape(le.baseName)+"',leaf:"+le.isLeaf+",removable:"+ false+",iconCls: '"+icona+"',"+stato.toJson()+","+hash+",path:'"+Utils.jsEscape(le.relativeName)+"',expiredown:"+expiredown+",expireup:"+expireup+","+password+"},";
					out.print(sout);
				}
			}catch(Exception exc) {
				logger.error("Exception",exc);
			}
		}
		out.println("]");
	}
	
	/**
	 * Returns null when path is null, otherwise an MD5 hex digest of path, status, user, domain
	 * and a 16-byte random salt. Because of the salt, equal inputs give different hashes on every
	 * call. BigInteger.toString(16) drops leading zeros, so a digest starting with byte 0x0a gives
	 * 31 hex characters, not 32.
	 */
	public String hashId(String path,String status,String user,String domain) throws NoSuchAlgorithmException{
		String msg=null;
		if(path!=null){
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				md.reset();
				byte[] salt=new byte[16];
				new SecureRandom().nextBytes(salt);
				String hash=path+status+user+domain+new BigInteger(1, salt).toString(16);
				// getBytes uses the platform default charset, so non-ASCII paths hash differently
				// on hosts with different defaults.
				byte[] messageBytes = md.digest(hash.getBytes());
				BigInteger number = new BigInteger(1, messageBytes);
				msg = number.toString(16);
			} catch (NoSuchAlgorithmException e) {
				logger.error("Exception",e);
			}
			
		}
		return msg;
	}

	/**
	 * Returns a JavaScript fragment "hashd:'…',hashu:'…'" holding the download and upload share
	 * hashes of a node for the current user. When a row is missing, the concatenation prints the
	 * text null inside the quotes, as in hashd:'null'. If several rows match, the first one
	 * returned is used.
	 */
	public String hash(String cnode){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String hashd=null;
		String hashu=null;
		try {
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con = wtd.getConnection();
			stmt = con.prepareStatement("select hash from vfs_du where login=? and iddomain=? and idpath=? and status=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, cnode);
			// The same prepared statement runs twice, first for status "d" and then, after
			// rebinding only parameter 4, for "u".
			stmt.setString(4, "d");
			rs = stmt.executeQuery();
			if (rs.next()) {
				hashd = Utils.jsEscape(rs.getString("hash"));
			}
			rs.close();
			stmt.setString(4, "u");
			rs = stmt.executeQuery();
			if (rs.next()) {
				hashu=Utils.jsEscape(rs.getString("hash"));
			}
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(Exception exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
		return "hashd:'"+hashd+"'"+
		",hashu:'"+hashu+"'";
	}
	
	/**
	 * Same two-query pattern as hash, returning "passwordd:'…',passwordu:'…'" built from the
	 * password column of the download and upload rows.
	 */
	public String getPassword(String cnode){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String passwordd=null;
		String passwordu=null;
		try {
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con = wtd.getConnection();
			stmt = con.prepareStatement("select password from vfs_du where login=? and iddomain=? and idpath=? and status=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, cnode);
			stmt.setString(4, "d");
			rs = stmt.executeQuery();
			if (rs.next()) {
				passwordd=Utils.jsEscape(rs.getString("password"));
			}
			rs.close();
			stmt.setString(4, "u");
			rs = stmt.executeQuery();
			if (rs.next()) {
				passwordu=Utils.jsEscape(rs.getString("password"));
			}
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(Exception exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
		return "passwordd:'"+passwordd+"'"+			
		",passwordu:'"+passwordu+"'";
	}
	
	/**
	 * Reads the auth type from the node's download ("d") row only. It returns "P" when no such row
	 * exists or the query fails.
	 */
	public String getAuthType(String cnode){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String authtype="P";
		try {
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con = wtd.getConnection();
			stmt = con.prepareStatement("select authtype from vfs_du where login=? and iddomain=? and idpath=? and status='d'");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, cnode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				authtype=rs.getString("authtype");
			}
			rs.close();
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(Exception exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
		return authtype;
	}
	
	/**
	 * Builds the administration grid from every row of table vfs, with no user or domain filter.
	 * Each value goes through Utils.jsEscape before being placed inside single quotes.
	 */
	public void processFillGrid(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		try {
			String sout = "{\n griddata: [\n";
			Connection con = wtd.getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select idvfs,name, uri, login,iddomain from vfs");
			boolean first=true;
			while(rs.next()) {
				if(!first) sout += ",\n";
				sout += "{ idvfs:'"+Utils.jsEscape(rs.getString("idvfs"))+"', name:'"+Utils.jsEscape(rs.getString("name"))+"', dir:'"+Utils.jsEscape(rs.getString("uri"))+"', user:'"+Utils.jsEscape(rs.getString("login"))+"',domain:'"+Utils.jsEscape(rs.getString("iddomain"))+"'}";
				first=false;
			}
			rs.close();
			stmt.close();
			con.close();
			sout += "\n]\n }";
			out.println(sout);
			
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
	}
	
	/**
	 * Returns which share kinds exist for a node of the current user. download or upload is true
	 * when a "d" or "u" row exists, and ddate or udate comes from its scadenza column. If a query
	 * fails, the result keeps whatever was set before the failure.
	 */
	public NodeStatus downup(String pnode) {
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		NodeStatus sn = new NodeStatus();
		try {
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con = wtd.getConnection();
			stmt = con.prepareStatement("select scadenza from vfs_du where login=? and iddomain=? and idpath=? and status=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, pnode);
			stmt.setString(4, "d");
			rs = stmt.executeQuery();
			// getDate yields a java.sql.Date without a time part, which is what NodeStatus.toJson
			// and checkDate receive.
			if (rs.next()) {
				sn.download = true;
				sn.ddate = rs.getDate("scadenza");
			}
			rs.close();

			stmt.setString(4, "u");
			rs = stmt.executeQuery();
			if (rs.next()) {
                sn.upload = true;
                sn.udate = rs.getDate("scadenza");
			}
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(Exception exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}	
		return sn;
	}	
	
	/**
	 * Share state of one node, filled by downup and rendered by toJson into a tree or grid
	 * element.
	 */
	class NodeStatus {
		boolean download=false;
		boolean upload=false;
		java.sql.Date udate = null;
		java.sql.Date ddate = null;
		
		/**
		 * Produces "download: …, ddate: …, upload: …, udate: …" with dates as JavaScript "new
		 * Date(y,m,d)" calls. Calendar.MONTH and the JavaScript Date constructor both count months
		 * from zero, so March gives 2 in both. A null date is written as a bare null.
		 */
		String toJson() {
			String sddate = null;
			String sudate = null;
			if (ddate != null) {
				// Uses the enclosing service's shared cal field rather than a local Calendar.
				cal.setTime(ddate);
				sddate = "new Date("+cal.get(cal.YEAR)+","+cal.get(cal.MONTH)+","+cal.get(cal.DAY_OF_MONTH)+")";
			}
			if (udate != null) {
				cal.setTime(udate);
				sudate = "new Date("+cal.get(cal.YEAR)+","+cal.get(cal.MONTH)+","+cal.get(cal.DAY_OF_MONTH)+")";
			}
			
			return "download: "+download+", ddate: "+sddate+", upload: "+upload+", udate: "+sudate+"";
		}
	}
	
	/**
	 * Returns false for a null date, since a share without expiry never expires. Otherwise it
	 * returns true when the date is not after now. A java.sql.Date read by downup sits at
	 * midnight, so a share counts as expired from the start of its expiry day.
	 */
	private boolean checkDate(Date scadenza){
		Date today = new Date();
		int checkd = 0;
		boolean expire = false;
		if (scadenza != null) {
			checkd = scadenza.compareTo(today);
			if (checkd==-1 || checkd==0) expire=true;
			else expire = false;
		}
		return expire;
	}
	
	/*Deletes the file and its share records*/
	public void discard(String vfsuri) throws FileSystemException,JSchException {
		// Requires a "serverId,relativePath" id: with no comma, substring(0,-1) throws before
		// anything is deleted. The file is deleted first, and only then are its share rows
		// removed. An SQLException in the cleanup is logged and not rethrown, so by then the file
		// is gone.
		FileObject fo=null;	
		String idserver=null;
		VFSServer server=null;
		int ix=vfsuri.indexOf(',');
		idserver=vfsuri.substring(0,ix);
		String relname=vfsuri.substring(ix+1);
		server=getVFSServer(idserver);
		fo=server.getFileObject(relname);
		fo.delete();
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			String user = profile.getUser();
			String iddomain = wtd.getLocalIDDomain();
			con=wtd.getConnection();
			// Only the first hash returned is used for the vfs_emails and vfs_du_params deletes.
			// The vfs_du delete below removes every status for the path.
			stmt=con.prepareStatement("select hash from vfs_du where login=? and iddomain=? and idpath=?");
			stmt.setString(1, user);
			stmt.setString(2, iddomain);
			stmt.setString(3, vfsuri);
			rs=stmt.executeQuery();
			rs.next();
			String hash=rs.getString("hash");
			logger.debug("hash="+hash);
			rs.close();
			stmt.close();
			// Child rows are deleted by the hash read above, before the vfs_du rows that carry it
			// are removed.
			stmt=con.prepareStatement("delete from vfs_emails where hash=?");
			stmt.setString(1, hash);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du_params where hash=?");
			stmt.setString(1, hash);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du where login=? and iddomain=? and idpath=?");
			stmt.setString(1, user);
			stmt.setString(2, iddomain);
			stmt.setString(3, vfsuri);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du_params where hash=?");
			stmt.setString(1, hash);
			stmt.executeUpdate();
		}
		catch(SQLException exc) {
			logger.error("Exception",exc);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(SQLException exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(SQLException exc) {}}
			if(con!=null) {try {con.close();} catch(SQLException exc) {}}
		}
	}
	
	/**
	 * Replies with an object holding a files array and a totalCount for the FILE children of a
	 * node; folders are left to processGetVFSTree. Each element carries the node id, name, date,
	 * extension, size, share status, hashes, passwords and auth type. Every listed file triggers
	 * downup, getPassword, getAuthType and hash, each with its own connection.
	 */
	public void processListFolder(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {	
		String pnode = request.getParameter("node");
		String hash = null;
		String path = null;
		String relname="";
		NodeStatus stato = new NodeStatus();
		String sout="{\n";
		try {
			FileObject fo=null;
			String idserver=null;
			VFSServer server=null;
			int ix=pnode.indexOf(',');
			if(ix>0) {
				idserver=pnode.substring(0,ix);
				relname=pnode.substring(ix+1);
				server=getVFSServer(idserver);
				fo=server.getFileObject(relname);
				path = fo.toString();
			}
			else {
				idserver=pnode;
				server=getVFSServer(pnode);
				fo=server.getRootFileObject();
				fo.refresh();
				path = fo.toString();
			}
			FileName rootName = server.getRootFileObject().getName();
			ArrayList<ListEntry> list = new ArrayList<ListEntry>();
			HashMap<String,ListEntry> names=new HashMap<String,ListEntry>();
			// The try is per child, so a file whose metadata cannot be read is logged and skipped
			// while the rest are still listed.
			for(FileObject child:fo.getChildren()) {
				try {
					if (child.getType().equals(FileType.FILE)) {
						FileName cname = child.getName();
						relname = rootName.getRelativeName(cname);
						String bname = cname.getBaseName();
						if(names.containsKey(bname)) continue;
						boolean isleaf=false;
						ListEntry le=new ListEntry(relname,bname,isleaf);
						// Modification time and size come from FileContent. If either read fails,
						// that file is left out of the list.
						FileContent fcontent=child.getContent();
						le.setDate(fcontent.getLastModifiedTime());
						le.setSize(fcontent.getSize());
						list.add(le);
						names.put(bname,le);
					}
				} catch (FileSystemException ex) {
					logger.warn("Error accessing file [{}]", relname, ex);
				}
			}
			Collections.sort(list);
			sout += " files: [\n";
			boolean first=true;
			// Dot-named files are skipped from the output after sorting.
			for(ListEntry le:list) {
				if (le.baseName.startsWith(".")) continue;
				String node=idserver+","+le.relativeName;
				String fnode=Utils.jsEscape(node);
				stato = downup(node);
				String password = getPassword(node);
				String authtype = getAuthType(node);
				path = server.getURI();
				boolean expiredown = checkDate(stato.ddate);
				String downdate = "null";
				if (stato.ddate != null) downdate = "new Date("+stato.ddate.getYear()+","+stato.ddate.getMonth()+","+stato.ddate.getDate()+")";
				if(!first) sout += ",\n";
				hash = hash(node);
				// local is true when the server URI starts with "file". The date parts come from
				// ListEntry.setDate with a zero-based month, ready for JavaScript's Date. The type
				// is the lowercase extension with a leading dot, such as ".pdf".
				sout += "   {idfile:'"+fnode+"',name:'"+Utils.jsEscape(le.baseName)+"',local:"+StringUtils.startsWith(server.URI,"file")+",date: new Date("+le.yyyy+","+le.mm+","+le.dd+"),type: '."+le.type+"', size: "+le.size+","+stato.toJson()+","+hash+",path:'"+Utils.jsEscape(le.relativeName)+"',expiredown:"+expiredown+","+password+", authtype: '"+authtype+"'}";
				first=false;
			}		
			// If an exception occurs, the reply is still closed with "}" below but may lack the
			// files array or totalCount.
			sout+=" ],\ntotalCount: "+list.size()+",\n";
		}catch(Exception exc) {
			logger.error("Exception",exc);
		}
		sout+="}";
		out.println(sout);
	}
	
	/**
	 * Streams a file as an attachment, with Content-Length taken from the VFS size. The
	 * FILE_DOWNLOADED op log, with the service and client IP, is written only after the copy
	 * completes. The id must contain a comma; errors are logged only, so the client sees whatever
	 * was already sent.
	 */
	public void processGetFile(HttpServletRequest request, HttpServletResponse response) {
		String pidfile = request.getParameter("idfile");
		try {
			FileObject fo=null;
			String idserver=null;
			VFSServer server=null;
			int ix=pidfile.indexOf(',');
			idserver=pidfile.substring(0,ix);
			String relname=pidfile.substring(ix+1);
			server=getVFSServer(idserver);
			fo=server.getFileObject(relname);
			// Headers are set before the output stream is opened; once bytes are copied they can
			// no longer change.
			response.setContentType("application/octet-stream"); 
			response.setHeader("Content-Disposition", "attachment; filename=\"" +fo.getName().getBaseName()+"\"");
			FileContent fc = fo.getContent();
			response.setHeader("Content-Length", ""+fc.getSize());				
			InputStream is = fc.getInputStream();
			OutputStream out = response.getOutputStream();
			IOUtils.fastStreamCopy(is, out);
			//WebTop log
			ArrayList<String> data=new ArrayList<String>();
			data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
			data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
			// The op log subject is the file's path inside its file system, taken from
			// getName().getPath().
			writeOpLog(null, profile, "FILE_DOWNLOADED", fo.getName().getPath(), StringUtils.join(data, ", "));
		}catch(Exception exc) {
			logger.error("Exception",exc);
		}
	}
	
	/**
	 * Like processGetFile, but the content type is chosen from the file extension and no
	 * attachment disposition is sent, so the browser may display the file inline. The action is
	 * logged as FILE_OPENED.
	 */
	public void processOpenFile(HttpServletRequest request, HttpServletResponse response) {
		String pidfile = request.getParameter("idfile");
		try {
			FileObject fo=null;
			String idserver=null;
			VFSServer server=null;
			int ix=pidfile.indexOf(',');
			idserver=pidfile.substring(0,ix);
			String relname=pidfile.substring(ix+1);
			server=getVFSServer(idserver);
			fo=server.getFileObject(relname);
			String ctype="binary/octet-stream";
			// The extension is the text after the last dot of the relative path: "docs/report.pdf"
			// gives "pdf", which wta.getContentType maps. With no dot, or an unknown extension,
			// "binary/octet-stream" stays.
			ix=relname.lastIndexOf(".");
			if(ix>0){
				String extension=relname.substring(ix+1);
				String xctype=wta.getContentType(extension);
				if(xctype!=null) ctype=xctype;
			}
			response.setContentType(ctype); 
			response.setHeader("Content-Disposition", "filename=\"" +fo.getName().getBaseName()+"\"");
			FileContent fc = fo.getContent();
			response.setHeader("Content-Length", ""+fc.getSize());				
			InputStream is = fc.getInputStream();
			OutputStream out = response.getOutputStream();
			IOUtils.fastStreamCopy(is, out);
			//WebTop log
			ArrayList<String> data=new ArrayList<String>();
			data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
			data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
			writeOpLog(null, profile, "FILE_OPENED", fo.getName().getPath(), StringUtils.join(data, ", "));
		}catch(Exception exc) {
			logger.error("Exception",exc);
		}
	}
	
	/**
	 * Creates or replaces one share row for the current user, keyed by path and status ("d"
	 * download, "u" upload). It stores the password, expiry, auth type and email flags, and
	 * replies with the share hash. A missing parameter such as authtype or data raises an
	 * exception that is only logged, so no reply is printed.
	 */
	public void processEnable(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String isfile = request.getParameter("isfile");
			String path = request.getParameter("nodo");			
			String authtype= request.getParameter("authtype");
			String psw = request.getParameter("psw");
			String askemail = request.getParameter("askemail");
			String validateemail = request.getParameter("validateemail");
			String scadenza = request.getParameter("data");
			String status = request.getParameter("status");
			String maxextup = request.getParameter("maxextup");
			// Checkboxes arrive only when ticked, so a present parameter becomes "T" and an absent
			// one "F", whatever value was sent.
			if(askemail==null) askemail="F"; else askemail="T";
			if(validateemail==null) validateemail="F"; else validateemail="T";
			// Auth type "N" is stored as "P" with an empty password and both email flags off.
			if(authtype.equals("N")) {
				authtype="P";
				psw="";
				askemail="F";
				validateemail="F";
			}
			java.util.Calendar data = java.util.Calendar.getInstance();
			// expiration is given as dd/mm/yyyy
			Timestamp expiration = null;
			// An empty date string leaves expiration null, giving a share with no expiry.
			// Otherwise the dd/mm/yyyy parts are reordered: day d, month m, year y become the
			// Timestamp "y-m-d 00:00:00".
			if (!scadenza.isEmpty()) {
				String[] date = scadenza.split("\\/");
				String giorno = date[0];
				String mese = date[1];
				String anno = date[2];
				expiration = Timestamp.valueOf(anno+"-"+mese+"-"+giorno+" 00:00:00");
			}
			
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con=wtd.getConnection();
			// a link that is enabled again keeps its hash, so the address already handed out still works
			stmt=con.prepareStatement("select hash from vfs_du where login=? and iddomain=? and idpath=? and status=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, path);
			stmt.setString(4, status);
			ResultSet rs=stmt.executeQuery();
			// Reuses an existing hash for this path and status, and only calls hashId for a new
			// share.
			String hash = rs.next() ? rs.getString("hash") : hashId(path,status,user,domain);
			rs.close();
			stmt.close();
			// Replace is done as delete plus insert, so each user, domain, path and status
			// combination keeps a single vfs_du row.
			stmt=con.prepareStatement("delete from vfs_du where login=? and iddomain=? and idpath=? and status=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, path);
			stmt.setString(4, status);
			stmt.executeUpdate();
			stmt.close();
			String sql="insert into vfs_du (login,iddomain,idpath,status,password,scadenza,hash,data,authtype,askemail,validateemail) values(?,?,?,?,?,?,?,{ts '"+data.getTime()+"'},?,?,?)";
			stmt=con.prepareStatement(sql);
			stmt.setString(1, user);
			stmt.setString(2, domain);
			stmt.setString(3, path);
			stmt.setString(4, status);
			stmt.setString(5, psw);
			stmt.setTimestamp(6, expiration);
			stmt.setString(7, hash);
			stmt.setString(8, authtype);
			stmt.setString(9, askemail);
			stmt.setString(10, validateemail);
			stmt.executeUpdate();
			stmt.close();
			// Only upload shares of folders (isfile "0") get a vfs_du_params row. It holds the
			// per-share upload limit, stored as SQL NULL when maxextup is absent. The old row for
			// the hash is deleted first so only one remains.
			if(isfile.equals("0") && status.equals("u")){
				stmt=con.prepareStatement("delete from vfs_du_params where hash=?");
				stmt.setString(1, hash);
				stmt.executeUpdate();
				stmt.close();
				stmt=con.prepareStatement("insert into vfs_du_params (hash,u_maxsize) values (?,?)");
				stmt.setString(1, hash);
				if(maxextup==null) stmt.setNull(2, Types.BIGINT);
				else stmt.setLong(2, Long.parseLong(maxextup));
				stmt.executeUpdate();
			}
			// The hash is returned so the client can build the public link for the share.
			out.println("{success:true,hash:'"+hash+"',authtype:'"+authtype+"'}");
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Removes one share by hash. Each delete is limited to rows owned by the current user and
	 * domain, so a foreign hash matches nothing. vfs_emails and vfs_du_params go first, because
	 * their subqueries need the vfs_du row to still exist.
	 */
	public void processReset(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		String domain = wtd.getLocalIDDomain();
		String user = profile.getUser();
		try {
			String hash = request.getParameter("hash");
			con=wtd.getConnection();
			// The subquery returns the hash only if it belongs to this user and domain; otherwise
			// the outer delete touches no rows.
			stmt=con.prepareStatement("delete from vfs_emails where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du_params where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du where hash=? and login=? and iddomain=?");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Removes both the download and upload shares of a node in one request. Email rows are cleared
	 * for both hashes, vfs_du_params only for the upload hash (only upload folder shares get
	 * params in processEnable), and then both vfs_du rows.
	 */
	public void processResetDownUp(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		String domain = wtd.getLocalIDDomain();
		String user = profile.getUser();
		try {
			String hashd = request.getParameter("hashd");
			String hashu = request.getParameter("hashu");
			con=wtd.getConnection();
			stmt=con.prepareStatement("delete from vfs_emails where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hashd);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			// The prepared statement is reused, rebinding only parameter 1, since user and domain
			// stay bound.
			stmt.setString(1, hashu);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du_params where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hashu);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du where hash=? and login=? and iddomain=?");
			stmt.setString(1, hashd);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.setString(1, hashu);
			stmt.executeUpdate();
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	
	/**
	 * Writes an operation log.
	 * If no connection is given, a new one is obtained internally.
	 * @param con Target connection
	 * @param profile Target profile
	 * @param operation Logged operation
	 * @param subject Operation target subject 
	 */
	public void writeOpLog(Connection con, UserProfile profile, String operation, String subject) {
		writeOpLog(con, profile, operation, subject, null);
	}
	
	/**
	 * Writes an operation log.
	 * @param con Target connection
	 * @param profile Target profile
	 * @param operation Logged operation
	 * @param subject Operation target subject 
	 */
	public void writeOpLog(Connection con, UserProfile profile, String operation, String subject, String data) {
		// close records whether the connection was opened here. A connection passed in by the
		// caller, as processDelFolder and processDelFile do, stays open for the caller's later
		// statements.
		boolean close = false;
		PreparedStatement stmt = null;
		
		try {
			if (con == null) {
				close = true;
				con = wtd.getConnection();
			}
			// The first column takes the next value of a database sequence. The six placeholders
			// are, in order, domain, user, timestamp, operation, subject and data, matching the
			// table's column order since no column list is given.
			String sql = "INSERT INTO vfs_oplogs VALUES (nextval('seq_vfs_oplogs'),"+StatementUtils.buildPlaceholderList(6)+")";
			stmt = con.prepareStatement(sql);
			
			StatementUtils.setString(stmt, 1, profile.getIDDomain());
			StatementUtils.setString(stmt, 2, profile.getUser());
			StatementUtils.setTimestamp(stmt, 3, Calendar.getInstance().getTime());
			StatementUtils.setString(stmt, 4, operation);
			StatementUtils.setString(stmt, 5, subject);
			StatementUtils.setString(stmt, 6, data);
			
			stmt.executeUpdate();
			
		} catch (Exception ex) {
			logger.error("Exception",ex);
		} finally {
			StatementUtils.closeQuietly(stmt);
			if (close) DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Registers a new file system row in vfs. The owner login and domain come from the request
	 * parameters, not the session profile. {success:true} is printed only when the insert
	 * succeeds; on error nothing is printed.
	 */
	public void processAdds(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String name = request.getParameter("name");
			String path = request.getParameter("path");
			String user = request.getParameter("user");
			String domain = request.getParameter("domain");
			con=wtd.getConnection();
			stmt=con.prepareStatement("insert into vfs (name,uri,login,iddomain) values(?,?,?,?)");
			stmt.setString(1, name);
			stmt.setString(2, path);
			stmt.setString(3, user);
			stmt.setString(4, domain);
			stmt.executeUpdate();
			out.println("{success:true}");
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Deletes a file system row and the share rows under it, matched by idpath prefix. For example
	 * idvfs "7" gives the pattern "7,%", which matches "7,docs/a" but not "70,x". Email rows are
	 * deleted first, while the vfs_du rows their subquery needs still exist.
	 */
	public void processDelete(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String idvfs = request.getParameter("idvfs");
			String name = request.getParameter("name");
			String path = request.getParameter("path");
			String user = request.getParameter("user");
			String domain = request.getParameter("domain");
			con=wtd.getConnection();
			stmt=con.prepareStatement("delete from vfs_emails where hash in (select hash from vfs_du where idpath like ? and login=? and iddomain=?)");
			stmt.setString(1, idvfs+",%");
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs where idvfs=?");
			stmt.setString(1, idvfs);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du where idpath like ? and login=? and iddomain=?");
			stmt.setString(1, idvfs+",%");
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Creates a folder named by the "name" parameter inside the node given by vfsid; a bare server
	 * id means the server root. If the name already exists, the reply is a failure with the
	 * localized vfs.nameexists message. Exceptions become a failure carrying the exception
	 * message, so a JSON reply is always printed.
	 */
	public void processNewFolder(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String name = request.getParameter("name");
		String vfsid = request.getParameter("vfsid");
		JsonResult json = new JsonResult();
		
		try{
			VFSServer server=null;
			String idserver=null;
			String relname=null;
			int ix=vfsid.indexOf(',');
			if(ix>0) {
				idserver=vfsid.substring(0,ix);
				relname=vfsid.substring(ix+1);
			}
			else idserver=vfsid;
			server=getVFSServer(idserver);
			FileObject parent = null;
			if (relname!=null) {
				parent = server.getFileObject(relname);
			} else {
				parent = server.getRootFileObject();
			}
			// resolveFile resolves name relative to the parent, so a name containing "/" can point
			// into a deeper folder.
			FileObject child = parent.resolveFile(name);
			if (child.exists()) {
				json.setSuccess(false);
				json.setMessage(lookupResource(profile, "vfs.nameexists"));
			} else {
				child.createFolder();
				json.setSuccess(true);
				//WebTop log
				ArrayList<String> data=new ArrayList<String>();
				data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
				data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
				writeOpLog(null, profile, "FOLDER_CREATED", child.getName().getPath(), StringUtils.join(data, ", "));
			}
		}
		catch(Exception exc) {
			json.setSuccess(false);
			json.setMessage(exc.getMessage());
		}
		
		json.printTo(out);
	}
	
	/**
	 * Deletes a folder recursively, logs FOLDER_DELETED, then removes the share rows of the folder
	 * and of any shared paths inside it. A bare server id has no comma and fails at substring, so
	 * a root cannot be removed this way. The reply is success or failure with the exception
	 * message.
	 */
	public void processDelFolder(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String vfsid = request.getParameter("vfsid");
		JsonResult json = new JsonResult();
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String user = profile.getUser();
			String iddomain = wtd.getLocalIDDomain();
			
			VFSServer server=null;
			String idserver=null;
			String relname=null;
			int ix=vfsid.indexOf(',');
			idserver=vfsid.substring(0,ix);
			relname=vfsid.substring(ix+1);
			server=getVFSServer(idserver);
			FileObject folder = server.getFileObject(relname);
			FileObject[] children = folder.getChildren();
			con = wtd.getConnection();
			java.util.ArrayList<String> vfsids = new java.util.ArrayList<String>();
			vfsids.add(vfsid);
			// Shares inside the folder are looked up only when it has children, using the prefix
			// vfsid + "/". For example "3,docs" looks under "3,docs/". The ids are gathered before
			// the folder is deleted.
			if (children!=null && children.length != 0) {
				java.util.ArrayList<OVfsDu> vfsdus = VfsDuDb.selectChildrenByDomainUserPath(con, iddomain, user, vfsid+"/");
				for (OVfsDu vfsdu : vfsdus) {
					System.out.println(vfsdu.idpath);
					vfsids.add(vfsdu.idpath);
				}
			}
			// Selectors.SELECT_ALL deletes the folder together with all its descendants.
			folder.delete(Selectors.SELECT_ALL);
			//WebTop log
			ArrayList<String> data=new ArrayList<String>();
			data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
			data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
			writeOpLog(con, profile, "FOLDER_DELETED", folder.getName().getPath(), StringUtils.join(data, ", "));
			
			// For each collected id, emails and params are deleted before the vfs_du row, because
			// their subqueries find the hash through vfs_du.
			for (String id : vfsids) {
				stmt = con.prepareStatement("delete from vfs_emails where hash in (select hash from vfs_du where login=? and iddomain=? and idpath=?)");
				stmt.setString(1, user);
				stmt.setString(2, iddomain);
				stmt.setString(3, id);
				stmt.executeUpdate();
				stmt.close();
				stmt = con.prepareStatement("delete from vfs_du_params where hash in (select hash from vfs_du where login=? and iddomain=? and idpath=?)");
				stmt.setString(1, user);
				stmt.setString(2, iddomain);
				stmt.setString(3, id);
				stmt.executeUpdate();
				stmt.close();
				stmt = con.prepareStatement("delete from vfs_du where login=? and iddomain=? and idpath=?");
				stmt.setString(1, user);
				stmt.setString(2, iddomain);
				stmt.setString(3, id);
				stmt.executeUpdate();
				stmt.close();
			}
			json.setSuccess(true);
		}
		catch(Exception exc){
			json.setSuccess(false);
			json.setMessage(exc.getMessage());
		}finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
		json.printTo(out);
	}
	
	/**
	 * Deletes a single file, then logs FILE_DELETED and removes its email and share rows. An
	 * SQLException in that cleanup is logged and the reply still reports success; a failure in the
	 * VFS delete itself reports failure.
	 */
	public void processDelFile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String vfsid = request.getParameter("vfsid");
		JsonResult json = new JsonResult();
		try{
			VFSServer server=null;
			String idserver=null;
			String relname=null;
			int ix=vfsid.indexOf(',');
			idserver=vfsid.substring(0,ix);
			relname=vfsid.substring(ix+1);
			server=getVFSServer(idserver);
			FileObject file = server.getFileObject(relname);
			// The file is removed before any database change, so a failed delete leaves the share
			// rows untouched.
			file.delete();
			//WebTop log
			Connection con=null;
			PreparedStatement stmt=null;
			try {
				String user = profile.getUser();
				String iddomain = wtd.getLocalIDDomain();
				con = wtd.getConnection();
				ArrayList<String> data=new ArrayList<String>();
				data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
				data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
				writeOpLog(con, profile, "FILE_DELETED", file.getName().getPath(), StringUtils.join(data, ", "));
				stmt = con.prepareStatement("delete from vfs_emails where hash in ("
						+"select hash from vfs_du where login=? and iddomain=? and idpath=?"
						+")");
				stmt.setString(1, user);
				stmt.setString(2, iddomain);
				stmt.setString(3, vfsid);
				stmt.executeUpdate();
				stmt.close();
				stmt = con.prepareStatement("delete from vfs_du where login=? and iddomain=? and idpath=?");
				stmt.setString(1, user);
				stmt.setString(2, iddomain);
				stmt.setString(3, vfsid);
				stmt.executeUpdate();
			}
			catch(SQLException exc) {
				logger.error("Exception",exc);
			}
			finally {
				if(stmt!=null) {try {stmt.close();} catch(SQLException exc) {}}
				if(con!=null) {try {con.close();} catch(SQLException exc) {}}
			}
			json.setSuccess(true);
		}
		catch(Exception exc){
			json.setSuccess(false);
			json.setMessage(exc.getMessage());
		}
		json.printTo(out);
	}
	
	/**
	 * Overwrites the name, uri, login and iddomain of one vfs row with the request values. A
	 * success reply is printed only after the update; errors print nothing.
	 */
	public void processUpdate(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String idvfs = request.getParameter("idvfs");
			String name = request.getParameter("name");
			String path = request.getParameter("path");
			String user = request.getParameter("user");
			String domain = request.getParameter("domain");
			con=wtd.getConnection();
			stmt=con.prepareStatement("update vfs set name=?,uri=?,login=?,iddomain=? where idvfs=?");
			stmt.setString(1, name);
			stmt.setString(2, path);
			stmt.setString(3, user);
			stmt.setString(4, domain);
			stmt.setString(5, idvfs);
			stmt.executeUpdate();
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Lists every domain for a combo box as iddomain plus its description; the description goes
	 * into the "domains" key.
	 */
	public void processFillComboDominio(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		try {
			String sout = "{data:[";
			Connection con = wtd.getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select iddomain,description from domains");
			boolean first=true;
			while(rs.next()) {
				if(!first) sout += ",\n";
				sout += "{iddomain:'"+Utils.jsEscape(rs.getString("iddomain"))+"',domains:'"+Utils.jsEscape(rs.getString("description"))+"'}";
				first=false;
			}
			rs.close();
			stmt.close();
			con.close();
			sout += "] }";
			out.println(sout);
			
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		
	}
	
	/**
	 * Lists the logins of one domain for a combo box, excluding users whose user_type is 'G'.
	 */
	public void processFillComboUtente(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		try {
			String sout = "{data:[";
			Connection con = wtd.getConnection();
			String domain = request.getParameter("domain");
			PreparedStatement stmt = con.prepareStatement("select login from users where user_type<>'G' and iddomain=?");
			stmt.setString(1, domain);
			ResultSet rs = stmt.executeQuery();
			boolean first=true;
			while(rs.next()) {
				if(!first) sout += ",\n";
				sout += "{login:'"+Utils.jsEscape(rs.getString("login"))+"'}";
				first=false;
			}
			rs.close();
			stmt.close();
			con.close();
			sout += "] }";
			out.println(sout);
			
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		
	}
	
	/**
	 * Receives a multipart upload into the folder given by folderid; a bare server id means the
	 * server root. It replies in a JSON-RPC-like shape with the uploaded file names and writes one
	 * FILE_UPLOADED op log listing them all. Errors are only logged, so a failed upload prints no
	 * reply.
	 */
	public void processUploadFile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String folderid = request.getParameter("folderid");
		try {
			FileObject fodest = null;	
			String idserver=null;
			VFSServer server=null;
			int ix=folderid.indexOf(',');
			if(ix>0) {
				idserver=folderid.substring(0,ix);
				String  relname=folderid.substring(ix+1);
				server=getVFSServer(idserver);
				fodest=server.getFileObject(relname);
			}
			else {				
				idserver=folderid;
				server=getVFSServer(folderid);
				fodest=server.getRootFileObject();
			}
			// The iterator is given a 65536-byte buffer, the user's internal upload limit and the
			// destination folder. It is read to the end below before any reply is written.
			MultipartIterator iterator = new MultipartIterator(request, 65536, getMaxInternalUploadSize(), fodest);
			MultipartElement element = null;
			ArrayList<MultipartElement> elements = new ArrayList<MultipartElement>();
			while((element = iterator.getNextElement()) != null) {
				// Only file parts with a non-empty file name are kept; plain form fields and empty
				// file inputs are dropped.
				if(element.isFileObject() && element.getFileName() != null && element.getFileName().length() > 0) {
					elements.add(element);
				}
			}
			String sout = "{ success: true, data: [\n";
			boolean first=true;
			ArrayList<String> names=new ArrayList<String>();
			for(MultipartElement el : elements) {
	   			String filename = el.getFileName();
	   			names.add(filename);
	   			if(!first) sout+=",\n";
	   			sout += "{ name: '"+Utils.jsEscape(filename)+"'}";
	   			first=false;
			}
			// result, id and jsonrpc are fixed values; the names listed are those of the parts
			// kept above.
			sout += "], result: null, id: 'id', jsonrpc: '2.0' }";
			out.println(sout);
			//WebTop log
			ArrayList<String> data=new ArrayList<String>();
			data.add(MessageFormat.format("service: [{0}] {1}", idserver, server.getName()));
			data.add(MessageFormat.format("remoteAddr: {0}", ServletUtils.getClientIP(request)));
			writeOpLog(null, profile, "FILE_UPLOADED", StringUtils.join(names,", "), StringUtils.join(data, ", "));
		}
		catch(Exception exc) {
			logger.error("Exception",exc);
		}
	}
	
	/**
	 * Sends the client its VFS settings as a JavaScript object: public URL, enable flag, whether a
	 * personal cloud root is configured, default expiry days and both upload limits.
	 */
	public void processGetSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String url = wtd.getSetting("vfs.pub.url");
		String defExpire = wtd.getSetting("vfs.default.expire.days");
		// A missing or blank expiry setting becomes "0", because the value is written unquoted
		// into the object.
		if (defExpire == null || defExpire.trim().length() == 0) defExpire="0";
		String enable = wtd.getServiceSetting(getName(), profile, "enable");
		String personalCloudRoot = wtd.getSetting("vfs.personalcloudroot");
		String maxintupload = getMaxInternalUploadSize()+"";
		String maxextupload = getMaxExternalUploadSize()+"";
		// enable is also written unquoted, so an unset setting prints null. The object ends with a
		// trailing comma before "}".
		String sout = "{urlpub:'"+Utils.jsEscape(url)+"',"+
		"enable:"+enable+", "+
		"personalCloud: "+(personalCloudRoot!=null)+", "+
		"expireDays: "+defExpire+","+
		"maxintupload: "+maxintupload+","+
		"maxextupload: "+maxextupload+","+
		"}";
		out.println(sout);
	}
	
	/**
	 * Replaces the hash of the download and/or upload share with a new value chosen by the client.
	 * A side whose new hash is null or empty is skipped. Child rows are updated before vfs_du,
	 * because their subqueries must still find the old hash there; reversing the order would leave
	 * them on the old hash.
	 */
	public void processUpdateHash(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String hasholdd = request.getParameter("hasholdd");
			String hashnewd = request.getParameter("hashnewd");
			String hasholdu = request.getParameter("hasholdu");
			String hashnewu = request.getParameter("hashnewu");
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con=wtd.getConnection();
			if(hashnewd!=null&&!hashnewd.equals("")) {
				// The subquery limits the update to hashes owned by this user and domain.
				stmt=con.prepareStatement("update vfs_emails set hash=? where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
				stmt.setString(1, hashnewd);
				stmt.setString(2, hasholdd);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
				stmt.close();
				stmt=con.prepareStatement("update vfs_du set hash=? where hash=? and login=? and iddomain=?");
				stmt.setString(1, hashnewd);
				stmt.setString(2, hasholdd);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
				stmt.close();
			}
			if(hashnewu!=null&&!hashnewu.equals("")) {
				stmt=con.prepareStatement("update vfs_emails set hash=? where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
				stmt.setString(1, hashnewu);
				stmt.setString(2, hasholdu);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
				stmt.close();
				stmt=con.prepareStatement("update vfs_du_params set hash=? where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
				stmt.setString(1, hashnewu);
				stmt.setString(2, hasholdu);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
				stmt.close();
				stmt=con.prepareStatement("update vfs_du set hash=? where hash=? and login=? and iddomain=?");
				stmt.setString(1, hashnewu);
				stmt.setString(2, hasholdu);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
			}
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Sets new expiry dates on the download and upload shares named by hashd and hashu. An empty
	 * date string stores NULL, which removes the expiry. A missing date parameter throws and is
	 * only logged, so no reply is printed.
	 */
	public void processUpdateData(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String hashdown = request.getParameter("hashd");
			String scadenzadown = request.getParameter("datadown");
			String hashup = request.getParameter("hashu");
			String scadenzaup = request.getParameter("dataup");
			Timestamp expirationdown = null;
			Timestamp expirationup = null;
			// Dates arrive as dd/mm/yyyy and are reordered into the Timestamp form year-month-day
			// at midnight, as in processEnable.
			if (!scadenzadown.isEmpty()) {
				String[] date = scadenzadown.split("\\/");
				String giorno = date[0];
				String mese = date[1];
				String anno = date[2];
				expirationdown = Timestamp.valueOf(anno+"-"+mese+"-"+giorno+" 00:00:00");
			}
			if (!scadenzaup.isEmpty()) {
				String[] date = scadenzaup.split("\\/");
				String giorno = date[0];
				String mese = date[1];
				String anno = date[2];
				expirationup = Timestamp.valueOf(anno+"-"+mese+"-"+giorno+" 00:00:00");
			}
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con=wtd.getConnection();
			// Each side is updated only when its hash is given, and only rows owned by the current
			// user and domain change.
			if(hashdown!=null&&!hashdown.equals("")) {
				stmt=con.prepareStatement("update vfs_du set scadenza=? where hash=? and login=? and iddomain=?");
				stmt.setTimestamp(1, expirationdown);
				stmt.setString(2, hashdown);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
				stmt.close();
			}
			if(hashup!=null&&!hashup.equals("")) {
				stmt=con.prepareStatement("update vfs_du set scadenza=? where hash=? and login=? and iddomain=?");
				stmt.setTimestamp(1, expirationup);
				stmt.setString(2, hashup);
				stmt.setString(3, user);
				stmt.setString(4, domain);
				stmt.executeUpdate();
			}
			out.println("{success:true}");
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Lists every share of the current user for the share grid. Each row shows the hash as id, the
	 * full FileObject string of its path, Download or Upload, and the expiry date.
	 */
	public void processFillGridShare(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			String sout = "{\n gridshare: [\n";
			con = wtd.getConnection();
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			stmt = con.prepareStatement("select idpath, status, scadenza,hash from vfs_du where login=? and iddomain=?");
			stmt.setString(1, user);
			stmt.setString(2, domain);
			rs = stmt.executeQuery();
			boolean first=true;
			String status = null;
			String expire = null;
			String path = null;
			while(rs.next()) {
				if(!first) sout += ",\n";
				// Any status other than "d" is shown as Upload.
				if (rs.getString("status").equals("d")) status = "Download";
				else status = "Upload";
				expire = rs.getString("scadenza");
				// Keeps the first 10 characters of the expiry's string form, which for a timestamp
				// string "yyyy-mm-dd hh:mm:ss" is the date part.
				if(expire!=null) {
					expire = expire.substring(0,10);
				}
				path = rs.getString("idpath");
				FileObject fo=null;	
				String idserver=null;
				VFSServer server=null;
				// Each row's idpath is resolved through its server, so the grid shows the full VFS
				// location instead of the stored id. A failure on any row aborts the whole reply.
				int ix=path.indexOf(',');
				if(ix>0) {
					idserver=path.substring(0,ix);
					String  relname=path.substring(ix+1);
					server=getVFSServer(idserver);
					fo=server.getFileObject(relname);
					path = fo.toString();
				}
				else {
					idserver=path;
					server=getVFSServer(path);
					fo=server.getRootFileObject();
					path = fo.toString();
				}
				sout += "{ id:'"+Utils.jsEscape(rs.getString("hash"))+"', path:'"+Utils.jsEscape(path)+"', status:'"+status+"', expire:'"+Utils.jsEscape(expire)+"'}";
				first=false;
			}
			rs.close();
			stmt.close();
			con.close();
			sout += "\n]\n }";
			out.println(sout);
			
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(rs!=null) {try {rs.close();} catch(Exception exc) {}}
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * Same deletion sequence as processReset, with the hash taken from the "id" parameter sent by
	 * the share grid.
	 */
	public void processDeleteShare(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String hash = request.getParameter("id");
			String domain = wtd.getLocalIDDomain();
			String user = profile.getUser();
			con=wtd.getConnection();
			stmt=con.prepareStatement("delete from vfs_emails where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du_params where hash in (select hash from vfs_du where hash=? and login=? and iddomain=?)");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			stmt.close();
			stmt=con.prepareStatement("delete from vfs_du where hash=? and login=? and iddomain=?");
			stmt.setString(1, hash);
			stmt.setString(2, user);
			stmt.setString(3, domain);
			stmt.executeUpdate();
			new JsonResult().printTo(out);
		}
		catch(Exception ex) {
			logger.error("Exception",ex);
		}
		finally {
			if(stmt!=null) {try {stmt.close();} catch(Exception exc) {}}
			if(con!=null) {try {con.close();} catch(Exception exc) {}}
		}
	}
	
	/**
	 * One listed file or folder, sorted by base name. type holds the lowercase extension, or "bin"
	 * when the name has no dot. The date parts stay 0 until setDate is called, which
	 * processListFolder does for files.
	 */
	class ListEntry implements Comparable {
		String relativeName;
		String baseName;
		String type;
		boolean isLeaf;
		int yyyy=0;
		int mm=0;
		int dd=0;
		long size=0;
		
		ListEntry(String relativeName,String baseName, boolean isLeaf) {
			this.relativeName=relativeName;
			this.baseName=baseName;
			this.isLeaf=isLeaf;
			// A leading dot counts as an extension separator: ".profile" gives "profile",
			// "Report.PDF" gives "pdf", "README" gives "bin".
			int ix=baseName.lastIndexOf(".");
			if(ix<0) {
				type="bin";
			}
			else {
				type=baseName.substring(ix+1).toLowerCase();
			}
		}
		void setSize(long size) {
			this.size=size;
		}
	
		/**
		 * Stores year, zero-based month and day in the default time zone, so the client can pass
		 * them straight to JavaScript's Date.
		 */
		void setDate(long millis) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(millis));
			yyyy=cal.get(Calendar.YEAR);
			mm=cal.get(Calendar.MONTH);
			dd=cal.get(Calendar.DAY_OF_MONTH);
		}		
		
		/**
		 * Ordering is case-sensitive String order, so "Zeta" sorts before "alpha". A non-ListEntry
		 * argument yields -1.
		 */
		public int compareTo(Object o) {
			int result=-1;
			if(o instanceof ListEntry) {
				ListEntry x = (ListEntry)o;
				result=baseName.compareTo(x.baseName);
			}
			return result;
		}
	}
	
	/**
	 * Shows zip content
	 * 
	 * @param request -
	 * @param response -
	 * @param out -
	 */
	public void processViewZip(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		 // Lists the top-level entries of a zip archive as {list, success}. Files get size and
		 // date; folders get type "dir"; other entry types get empty date and size. The month here
		 // is one-based, unlike ListEntry.setDate. On failure the reply has only success:false.
		 String vfsid = request.getParameter("vfsid");
		 JsonResult json = new JsonResult();
		 JsonObject sout = new JsonObject();
		JsonArray array=new JsonArray();
		
		boolean success = false;
		 
		try{
			 VFSServer server=null;
			 String idserver=null;
			 String relname=null;
			 int ix=vfsid.indexOf(',');
			 idserver=vfsid.substring(0,ix);
			 relname=vfsid.substring(ix+1);
			 server=getVFSServer(idserver);
			 FileObject file = server.getFileObject(relname);
			 URL url = file.getURL();
			 String dir = "";
			 int x = url.toURI().toString().lastIndexOf("/");
			 if (x>0) dir = url.toURI().toString().substring(0, x);
			 
			 logger.debug("dirzip="+dir+" zip="+url.toURI().toString());

			 ZipfileUnpacker zipfile = new ZipfileUnpacker(url.toURI(),server);
			FileObject[] f = zipfile.viewFiles(server);
			for (FileObject o : f) {
				JsonObject s=new JsonObject();
				s.addProperty("name", o.getName().getBaseName());
				// The type is taken the same way as in ListEntry, except that a leading dot does
				// not count (iy>0), so ".profile" gives "bin".
				int iy=o.getName().getBaseName().lastIndexOf(".");
				String type="bin";
				if(iy>0) {
					type=o.getName().getBaseName().substring(iy+1).toLowerCase();
				}
				s.addProperty("type", type);
				if (o.getType().equals(FileType.FILE)) {
					long size = o.getContent().getSize();
					s.addProperty("size", size);
					long millis = o.getContent().getLastModifiedTime();
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(millis));
					int yyyy=cal.get(Calendar.YEAR);
					int mm=cal.get(Calendar.MONTH)+1;
					int dd = cal.get(Calendar.DAY_OF_MONTH);
					s.addProperty("date", yyyy+","+mm+","+dd);
				}
				else if (o.getType().equals(FileType.FOLDER)) {
					s.addProperty("type", "dir");
				}
				else {
					s.addProperty("date", "");
					s.addProperty("size", "");						
				}
				array.add(s);
			}
			sout.add("list", array);
			success = true;
		}
		catch(Exception ex) {
			logger.error("Error viewing zip file", ex);
			json.setMessage(ex.getMessage());
		}
		// success stays false unless the loop finished, so an error partway through reports
		// failure.
		sout.addProperty("success", success);
		out.println(sout);
	 }
	
	/**
	 * Unzips zip files
	 * 
	 * @param request -
	 * @param response -
	 * @param out -
	 */
	public void processUnzip(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		 // Extracts a zip archive next to itself through ZipfileUnpacker. Errors, including the
		 // RuntimeException thrown by unpack, are logged and returned as a failure with the
		 // exception message.
		 String vfsid = request.getParameter("vfsid");
		 JsonResult json = new JsonResult();
		
		String relname = null;
		 try{
			 VFSServer server=null;
			 String idserver=null;
			 int ix=vfsid.indexOf(',');
			 idserver=vfsid.substring(0,ix);
			 relname=vfsid.substring(ix+1);
			 server=getVFSServer(idserver);
			 FileObject file = server.getFileObject(relname);
			 URL url = file.getURL();
			 String dir = "";
			 int x = url.toURI().toString().lastIndexOf("/");
			 if (x>0) dir = url.toURI().toString().substring(0, x);
			 
			 logger.debug("dirzip="+dir+" zip="+url.toURI().toString());
			
			 // The archive URL is turned into a URI and resolved again by the server's own
			 // FileSystemManager inside ZipfileUnpacker.
			 ZipfileUnpacker zipfile = new ZipfileUnpacker(url.toURI(),server);
			 zipfile.unpack(new File(dir), server);
			 
			 
		}
		 catch(Exception ex) {
			 logger.error("Error unzipping file [{}]", relname, ex);
			 json.setSuccess(false);
			 json.setMessage(ex.getMessage());
		 }
		 json.printTo(out);
	 } 
	
	/**
	 * Opens a zip archive as a Commons VFS layered file system, using the FileSystemManager of the
	 * VFSServer that holds it. This lets the archive be read wherever that server can resolve it.
	 */
	public class ZipfileUnpacker {

		private final FileSystemManager fileSystemManager;
		private final URI packLocation;

		public ZipfileUnpacker(URI packLocation, VFSServer server) throws FileSystemException {
			fileSystemManager = server.vfsManager;
			this.packLocation = packLocation;
		}

		/**
		 * Extracts every entry into the folder that holds the archive, through
		 * packFileObject.getParent().
		 */
		public void unpack(File outputDir, VFSServer server) {
			try {
				
				
				FileObject packFileObject = fileSystemManager.resolveFile(packLocation.toString());
				try {
					FileObject zipFileSystem = fileSystemManager.createFileSystem(packFileObject);
					try {
						// AllFileSelector includes every file and folder of the archive in the
						// copy.
						packFileObject.getParent().copyFrom(zipFileSystem, new AllFileSelector());
					} finally {
						// The zip file system is closed before the archive file object, in the
						// reverse order of opening.
						zipFileSystem.close();
					}
				} finally {
					packFileObject.close();
				}
			} catch (Exception ex) {
				logger.error("Error unpacking", ex);
				// Rethrown as unchecked so processUnzip's catch reports the failure to the client.
				throw new RuntimeException(ex);
			}
		}
		/**
		 * Returns the root entries of the archive, or null after logging if it cannot be opened.
		 * With null, processViewZip's loop throws and the client gets success:false.
		 */
		public FileObject[] viewFiles(VFSServer server) {
			FileObject[] f = null;
			try {
				FileObject packFileObject = fileSystemManager.resolveFile(packLocation.toString());
				try {
					FileObject zipFileSystem = fileSystemManager.createFileSystem(packFileObject);
					try {
						f = zipFileSystem.getChildren();
					} finally {
						zipFileSystem.close();
					}
				} finally {
					packFileObject.close();
				}
			} catch (Exception ex) {
				logger.error("Error viewing files", ex);
			}
			return f;
		}
	}
	
	/**
	 * Registers an FTP-style file system when crud is "save"; any other crud value prints nothing.
	 * The row name is "host (user)". The URI embeds the percent-encoded credentials, and the
	 * parameters column is stored as an empty string.
	 */
	public void processSetupFTP(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		try {
			String crud=ServletUtils.getStringParameter(request,"crud",true);
			if(crud.equals("save")) {
				String proto=ServletUtils.getStringParameter(request,"proto",true);
				String host=ServletUtils.getStringParameter(request,"host",true);
				String username=ServletUtils.getStringParameter(request,"ftpuser",true);
				String password=ServletUtils.getStringParameter(request,"ftppass",true);
				
				Connection con=null;
				PreparedStatement stmt=null;
				try {
					String name=MessageFormat.format("{0} ({1})", host, username);
					String path=MessageFormat.format("{0}://{1}{2}@{3}/", 
							proto, encodeUserInfo(username), StringUtils.isEmpty(password)?"":":"+encodeUserInfo(password), host);

					UserProfile up=environment.getUserProfile();
					con=wtd.getConnection();
					stmt=con.prepareStatement("insert into vfs (name,uri,login,iddomain,parameters) values (?,?,?,?,'')");
					stmt.setString(1, name);
					stmt.setString(2, path);
					stmt.setString(3, up.getUser());
					stmt.setString(4, up.getIDDomain());
					stmt.executeUpdate();
					
				}finally {
					DbUtils.closeQuietly(con);
					StatementUtils.closeQuietly(stmt);
				}
				
				new JsonResult().printTo(out);
			}
		}
		catch(Exception ex) {
			WebTopApp.logger.error("Error setting up FTP", ex);
			new JsonResult(false, "Error during FTP setup!").printTo(out);
		}
	}
	
	/**
	 * URLEncoder applies form encoding, which writes a space as "+"; the replace turns it into
	 * "%20" for URI user info. A literal "+" in the input is already encoded as "%2B", so only
	 * spaces are affected.
	 */
	private static String encodeUserInfo(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
	
	/**
	 * Links a Dropbox account in three requests selected by crud. "generate" creates an
	 * authorization URL and stores the params in the session under "DROPBOX". "exchange" trades
	 * the code for a token and account info. "save" inserts the vfs row with the serialized
	 * params. Calling exchange or save without generate throws and gives the generic error reply.
	 */
	public void processSetupDropbox(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		SettingsManager sm=wta.getSettingsManager();
		String DROPBOX_APP_KEY=com.evvivio.webtop.Settings.getDropboxAppKey(sm);
		String DROPBOX_APP_SECRET=com.evvivio.webtop.Settings.getDropboxAppSecret(sm);
		String DROPBOX_USER_LOCALE=environment.getUserProfile().getLocale().toString();
		try {
			String crud=ServletUtils.getStringParameter(request,"crud",true);
			if(crud.equals("generate")) {
				DropboxVfsParams dbxparams=new DropboxVfsParams();
				dbxparams.authUrl=DropboxApiUtils.getAuthorizationUrl(APP_NAME, DROPBOX_USER_LOCALE, DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
				environment.getWebTopSession().setProperty("DROPBOX", dbxparams);
				new JsonResult(dbxparams).printTo(out);
			}
			else if(crud.equals("exchange")) {
				// The session object must exist, since exchange fills in the same params instance
				// that generate stored and save later reads.
				if(!environment.getWebTopSession().hasProperty("DROPBOX")) throw new Exception();
				DropboxVfsParams dbxparams=(DropboxVfsParams)environment.getWebTopSession().getProperty("DROPBOX");
				
				String code=ServletUtils.getStringParameter(request,"code",true);
				DbxAppInfo appInfo = DropboxApiUtils.createAppInfo(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
				DbxRequestConfig reqConfig = DropboxApiUtils.createRequestConfig(APP_NAME, DROPBOX_USER_LOCALE);
				DbxAuthFinish auth=DropboxApiUtils.exchangeAuthorizationCode(code, reqConfig, appInfo);
				DbxAccountInfo ai=DropboxApiUtils.getAccountInfo(auth.accessToken, reqConfig);
				dbxparams.accountId=String.valueOf(ai.userId);
				dbxparams.accountName=ai.displayName;
				dbxparams.accessToken=auth.accessToken;
				// buildName sets the default name that save uses when the client sends an empty
				// one.
				dbxparams.buildName();
				
				new JsonResult(dbxparams).printTo(out);
			}
			else if(crud.equals("save")) {
				if(!environment.getWebTopSession().hasProperty("DROPBOX")) throw new Exception();
				DropboxVfsParams dbxparams=(DropboxVfsParams)environment.getWebTopSession().getProperty("DROPBOX");
				String name=ServletUtils.getStringParameter(request,"name",true);
				
				if(StringUtils.isEmpty(name)) name=dbxparams.name;
				
				Connection con=null;
				PreparedStatement stmt=null;
				try {
					String path=dbxparams.generateURI();
					UserProfile up=environment.getUserProfile();
					// The full params object, including the access token, is serialized into the
					// vfs parameters column alongside the URI from generateURI.
					String params=LangUtils.serialize(dbxparams, DropboxVfsParams.class);
					con=wtd.getConnection();
					stmt=con.prepareStatement("insert into vfs (name,uri,login,iddomain,parameters) values (?,?,?,?,?)");
					stmt.setString(1, name);
					stmt.setString(2, path);
					stmt.setString(3, up.getUser());
					stmt.setString(4, up.getIDDomain());
					stmt.setString(5, params);
					stmt.executeUpdate();
					// The session property is cleared only after the insert succeeds, so a failed
					// save can be retried without repeating authorization.
					environment.getWebTopSession().clearProperty("DROPBOX");
					
				}finally {
					DbUtils.closeQuietly(con);
					StatementUtils.closeQuietly(stmt);
				}
				
				new JsonResult().printTo(out);
			}
		}
		catch(Exception ex) {
			WebTopApp.logger.error("Error setting up Dropbox link", ex);
			new JsonResult(false, "Error during Dropbox link setup!").printTo(out);
		}
	}
	
	/**
	 * Same generate, exchange and save flow as processSetupDropbox, for Google Drive, keeping its
	 * params in the session under "GDRIVE". The exchange step stores both refresh and access
	 * tokens, then reads the account email and name with the new access token.
	 */
	public void processSetupGDrive(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		SettingsManager sm=wta.getSettingsManager();
		String GDRIVE_CLIENT_ID=com.evvivio.webtop.Settings.getGoogleDriveClientID(sm);
		String GDRIVE_CLIENT_SECRET=com.evvivio.webtop.Settings.getGoogleDriveClientSecret(sm);
		try {
			String crud=ServletUtils.getStringParameter(request,"crud",true);
			if(crud.equals("generate")) {
				GooAppInfo appInfo = new GooAppInfo(APP_NAME, GDRIVE_CLIENT_ID, GDRIVE_CLIENT_SECRET);
				GDriveVfsParams gdparams=new GDriveVfsParams();
				gdparams.authUrl=GDriveApiUtils.getAuthorizationUrl(appInfo);
				environment.getWebTopSession().setProperty("GDRIVE", gdparams);
				new JsonResult(gdparams).printTo(out);
			}
			else if(crud.equals("exchange")) {
				if(!environment.getWebTopSession().hasProperty("GDRIVE")) throw new Exception();
				GDriveVfsParams gdparams=(GDriveVfsParams)environment.getWebTopSession().getProperty("GDRIVE");
				
				String code=ServletUtils.getStringParameter(request,"code",true);
				GooAppInfo appInfo = new GooAppInfo(APP_NAME, GDRIVE_CLIENT_ID, GDRIVE_CLIENT_SECRET);
				// Both tokens are kept: the access token is used right away for the user info
				// call, and both are serialized into the vfs row on save.
				GoogleCredential cred=GDriveApiUtils.exchangeAuthorizationCode(code, appInfo);
				gdparams.refreshToken=cred.getRefreshToken();
				gdparams.accessToken=cred.getAccessToken();
				//call user info API to get account email/name
				Userinfoplus uip=GDriveApiUtils.getUserInfo(gdparams.accessToken, appInfo);
				gdparams.accountEmail=uip.getEmail();
				gdparams.accountName=uip.getName();
				gdparams.buildName();
				
				new JsonResult(gdparams).printTo(out);
			}
			else if(crud.equals("save")) {
				if(!environment.getWebTopSession().hasProperty("GDRIVE")) throw new Exception();
				GDriveVfsParams gdparams=(GDriveVfsParams)environment.getWebTopSession().getProperty("GDRIVE");
				String name=ServletUtils.getStringParameter(request,"name",true);
				
				if(StringUtils.isEmpty(name)) name=gdparams.name;
				
				Connection con=null;
				PreparedStatement stmt=null;
				try {
					String path=gdparams.generateURI();
					UserProfile up=environment.getUserProfile();
					String params=LangUtils.serialize(gdparams, GDriveVfsParams.class);
					con=wtd.getConnection();
					stmt=con.prepareStatement("insert into vfs (name,uri,login,iddomain,parameters) values (?,?,?,?,?)");
					stmt.setString(1, name);
					stmt.setString(2, path);
					stmt.setString(3, up.getUser());
					stmt.setString(4, up.getIDDomain());
					stmt.setString(5, params);
					stmt.executeUpdate();
					// As with Dropbox, the session entry is removed only once the row is stored.
					environment.getWebTopSession().clearProperty("GDRIVE");
					
				}finally {
					DbUtils.closeQuietly(con);
					StatementUtils.closeQuietly(stmt);
				}
				
				new JsonResult().printTo(out);
			}
		}
		catch(Exception ex) {
			WebTopApp.logger.error("Error setting up Google Drive link", ex);
			new JsonResult(false, "Error during Google Drive link setup!").printTo(out);
		}
	}
}
