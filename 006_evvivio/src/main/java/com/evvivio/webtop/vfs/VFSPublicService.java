/*
 * Serves a public share link, identified by the hash passed as pathinfo. It checks the link's row
 * in vfs_du for expiry and access rules, takes the visitor through password, e-mail and
 * mailed-code pages, and then either shows a folder page or streams a single file.
 * processDefaultAction drives a small state machine kept in instance fields (state, lastPathInfo
 * and the session values), so one instance carries a visitor's progress from request to request.
 * sendCloud, through getFileObj, fills vss and utente. The tree, listing, download, zip, upload
 * and settings handlers then read those fields, so they expect sendCloud to have run first.
 * checkShared keeps those handlers inside the shared node, and writeLog records each transfer in
 * vfs_log and mails the share owner.
 */
package com.evvivio.webtop.vfs;

import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopPublicService;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

public class VFSPublicService extends WebTopPublicService {
	
	/**
	 * Values for state: 0 means the login page has not been shown yet, 1 means a password or
	 * e-mail form is awaited, 2 means the mailed code is awaited, and 3 means access has been
	 * granted for the current link.
	 */
	private final static int STATE_LOGIN=0;
	private final static int STATE_CHECKLOGIN=1;
	private final static int STATE_VALIDATE=2;
	private final static int STATE_VALIDATED=3;

	private WebTopApp wta=null;
	private Environment environment=null;
	private VFSManager vfsm=null;
	/**
	 * Share resolved for the current link by getFileObj. It is null until then, and it is set only
	 * briefly while a validation code is mailed, because sendMail reads the domain and owner from
	 * it.
	 */
	private StatoNodo vss=null;
	/**
	 * Credentials and pending code remembered between requests. STATE_VALIDATED replays them
	 * through checkLogin, and a non-null sessionCode means a code has already been mailed.
	 */
	private String sessionPassword=null;
	private String sessionEmail=null;
	private String sessionCode=null;
	private boolean sessionValidated=false;
	/**
	 * Visitor details captured by sendCloud. writeLog and the notification mail read the e-mail,
	 * user agent and host from it.
	 */
	private PublicUser utente=null;
	/**
	 * Rebuilt on every sendMail call from the domain's SMTP host and port.
	 */
	private Properties props;
	private Session session;	
	private int state=VFSPublicService.STATE_LOGIN;
	/**
	 * Hash of the previous non-expired request. A different hash sends the visitor back to the
	 * login step and drops any pending code.
	 */
	private String lastPathInfo=null;
			
	/**
	 * Builds the first VFSManager from the environment. getFileObj later replaces it each time a
	 * link is resolved.
	 */
	public void initialize(Environment env) {
		environment=env;
		wta=environment.getWebTopApp();
		vfsm=new VFSManager(environment);
	}
	
	public void cleanup() {
	}

	public void updateServerEvents() {
		
	}

	/**
	 * Delegates to whichever VFSManager is current, so the result follows the most recent
	 * getFileObj call.
	 */
	public VFSServer getVFSServer(String id, String domain, String login) {return vfsm.getVFSServer(id, domain, login);}

	/**
	 * Expiry is checked on every request before the state is looked at. An expired link only gets
	 * the expired page and leaves state and lastPathInfo unchanged. Every failure is caught and
	 * logged here, so the servlet never sees an exception from this path.
	 */
	public void processDefaultAction(String pathinfo, HttpServletRequest request, HttpServletResponse response) {
		try {
			if (!checkDate(pathinfo)) {
				sendExpiredPage(pathinfo,request,response);
			} else {
				String email,pass;
				// Switching to another link hash restarts the flow. Without this, access granted
				// for one share would carry over to the next hash requested on the same instance.
				if ((lastPathInfo!=null) && !lastPathInfo.equals(pathinfo)) { state=STATE_LOGIN; sessionCode=null; }
				switch(state) {
				case STATE_LOGIN:
					// se la publicLogin  di tipo E-Mail
					// va a generare la pagina che chiede solo la E-Mail
					// e passa in STATE_CHECKLOGIN
					boolean emailauth=isEmailAuth(pathinfo);
					// The condition reduces to "e-mail link, or a password is set". For example, a
					// password link with an empty password skips the form, while an e-mail link
					// always shows it.
					if ( emailauth || (!emailauth && !isPasswordNull(pathinfo))) {
						sendLoginPage(pathinfo,false,false,request,response);
						state=STATE_CHECKLOGIN;
					} else {
						// se la password  vuota e non  un account email
						// allora va in STATE_VALIDATED (salta i controlli)
						state=STATE_VALIDATED;
						// No password and no e-mail check, so the content is sent at once and
						// later requests replay checkLogin with empty credentials.
						sendCloud(pathinfo,request,response);
					}
					break;
					
				case STATE_CHECKLOGIN:
					email=request.getParameter("email");
					pass=request.getParameter("pass");
					checkLogin(pathinfo,pass,email,request,response);
					break;
					
				case STATE_VALIDATE:
					checkCode(pathinfo,request,response);
					break;
				// New form values, if present, replace the remembered ones, and the check then
				// runs again. Because state is already STATE_VALIDATED, checkLogin will not ask
				// for a new mailed code.
				case STATE_VALIDATED:
					email=request.getParameter("email");
					pass=request.getParameter("pass");
					if (email!=null) sessionEmail=email;
					if (pass!=null) sessionPassword=pass;
					checkLogin(pathinfo,sessionPassword,sessionEmail,request,response);
					break;
				}
				// Recorded only after a non-expired request. The reset test on the next call
				// compares against this value.
				lastPathInfo=pathinfo;
			}
			
		} catch (Exception exc) {
			// log gestione eccezione
			VFSService.logger.error("Exception",exc);
		}
	}
	
	/**
	 * Null parameters become empty strings, so a missing field fails the password or e-mail match
	 * instead of being skipped. Each branch sends exactly one page and sets state only when it
	 * moves the visitor forward.
	 */
	private void checkLogin(String pathinfo, String pass, String email, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (pass==null) pass="";
		if (email==null) email="";
		boolean emailauth=isEmailAuth(pathinfo);
		boolean valid=false;
		if (emailauth) {
			// For e-mail links, only the address is checked against vfs_emails. A match both
			// grants access and records the address for the log and notification mails.
			if (checkEmail(pathinfo,email)) {
				sessionEmail=email;
				sendCloud(pathinfo,request,response);
				state=STATE_VALIDATED;
			} else sendLoginPage(pathinfo,false,true,request,response);
		} else {
			// A wrong password redisplays the form with the password message and leaves state
			// unchanged, so the next post is checked again.
			if (!checkPassword(pathinfo,pass)) sendLoginPage(pathinfo,true,false,request,response);
			else {
				sessionPassword=pass;
				boolean isaskemail=isAskEmail(pathinfo);
				if (isaskemail) {
					// When the link asks for an e-mail, an empty address redisplays the form with
					// the e-mail message even though the password was right. The password is
					// already stored by then.
					if ((email==null) || (email.length()==0)) sendLoginPage(pathinfo,false,true,request,response);
					else {
						sessionEmail=email;
						boolean isvalidateemail=isValidateEmail(pathinfo);
						// A code is mailed only on the first successful login. A visitor already
						// in STATE_VALIDATED who posts again goes straight to the content.
						if (isvalidateemail && (state!=STATE_VALIDATED)) {
							sendValidatePage(pathinfo,false,request,response);
							state=STATE_VALIDATE;
						} else {
							sendCloud(pathinfo,request,response);
							state=STATE_VALIDATED;
						}
					}
				} else {
					sendCloud(pathinfo,request,response);
					state=STATE_VALIDATED;
				}
			}
		}
	}
	
	/**
	 * Compares the posted code with the one mailed. On a mismatch it clears sessionCode, so
	 * sendValidatePage creates and mails a new code, and the visitor must use the newest one.
	 */
	private void checkCode(String pathinfo, HttpServletRequest request, HttpServletResponse response) throws Exception {
			String code=request.getParameter("code");
			if (code.equals(sessionCode)) {
				sendCloud(pathinfo,request,response);
				state=STATE_VALIDATED;
			} else {
				sessionCode=null;
				sendValidatePage(pathinfo,true,request,response);
				state=STATE_VALIDATE;
			}		
	}
	
	/**
	 * Fills the inner form from the classpath template (email.html or password.html) and embeds
	 * its text into the page of the same name under the webtop.public setting's vfs folder. If
	 * that outer page is missing, the response is closed with no body.
	 */
	private void sendLoginPage(String pathinfo, boolean wrongPassword, boolean wrongEmail, HttpServletRequest request,HttpServletResponse response) throws IOException {
		boolean emailauth=isEmailAuth(pathinfo);
		response.setContentType("text/html");
		PrintWriter out=response.getWriter();
		InputStream is = getClass().getResourceAsStream((emailauth)?"email.html":"password.html");
		TextTemplate template = new TextTemplate(is);
		template.setVar("okvisible", "visible");
		if (!emailauth) {
			template.setVar("passvisible", "visible");
			boolean isaskemail=isAskEmail(pathinfo);
			if (isaskemail) template.setVar("emailvisible", "visible");
			else template.setVar("emailvisible", "hidden");
		}
		// The e-mail message is the default. It is replaced by the password message only on
		// password links when wrongPassword is set, so an e-mail link always shows the e-mail
		// message.
		if (wrongPassword || wrongEmail) {
			String msg=lookupResource(request.getLocale(),"vfs.pub.wrongemail");
			if (!emailauth) {
				if (wrongPassword) msg=lookupResource(request.getLocale(),"vfs.pub.wrongpassword");
			}
			template.setVar("message", msg);
		} else template.setVar("message", "");
		String temp=template.parseTetmplate();
		
		String publicArea=wta.getMainSetting("webtop.public");
		File pubfile=new File(publicArea+"/vfs/"+((emailauth)?"email.html":"password.html"));
		if (pubfile.exists() && pubfile.isFile())	{
			FileInputStream fin=new FileInputStream(pubfile);
			TextTemplate t=new TextTemplate(fin);
			// The inner form is placed into the outer page's email-form or password-form variable.
			t.setVar((emailauth)?"email-form":"password-form", temp);
			t.parseTetmplate();
			out.print(t.parseTetmplate());
		}
		out.close();
	}
	
	private void sendValidatePage(String pathinfo,boolean wrongCode,HttpServletRequest request,HttpServletResponse response) throws Exception {
		// A code is generated and mailed only when none is pending, so reloading the validation
		// page does not send another mail.
		if (sessionCode==null) {
			// 100000 plus a value from 0 to 99999 is always six digits. Keeping the last five
			// gives a zero-padded five-character code; for example, 100000+4217 = 104217 becomes
			// "04217".
			String newcode=(100000+new SecureRandom().nextInt(100000))+"";
			sessionCode=newcode.substring(newcode.length()-5);
			// sendMail reads the domain from vss to pick the SMTP host and sender, so the share is
			// resolved just for this mail.
			vss=getFileObj(pathinfo);
			sendMail(sessionEmail,lookupResource(request.getLocale(), "vfs.pub.codemailsubject") ,lookupResource(request.getLocale(), "vfs.pub.codemailmsg")+": "+sessionCode);
			vss=null; // the handlers reach the share only after checkCode (sendCloud sets vss again)
		}
		response.setContentType("text/html");
		PrintWriter out=response.getWriter();
		InputStream is = getClass().getResourceAsStream("validate.html");
		TextTemplate template = new TextTemplate(is);
		// The prompt names the address the code was sent to, taken from sessionEmail as set by
		// checkLogin.
		template.setVar("text",lookupResource(request.getLocale(), "vfs.pub.codemessage")+" "+sessionEmail);
		if (wrongCode) template.setVar("message",lookupResource(request.getLocale(), "vfs.pub.wrongcode"));
		else template.setVar("message","");
		String temp=template.parseTetmplate();
		
		String publicArea=wta.getMainSetting("webtop.public");
		File pubfile=new File(publicArea+"/vfs/validate.html");
		if (pubfile.exists() && pubfile.isFile())	{
			FileInputStream fin=new FileInputStream(pubfile);
			TextTemplate t=new TextTemplate(fin);
			t.setVar("code-form", temp);
			t.parseTetmplate();
			out.print(t.parseTetmplate());
		}
		out.close();		
	}
	
	/**
	 * Uses only the classpath password.html with every input hidden, not the public-area page, so
	 * an expired link shows just the localized message.
	 */
	private void sendExpiredPage(String pathinfo, HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		PrintWriter out=response.getWriter();
		InputStream is = getClass().getResourceAsStream("password.html");
		TextTemplate template = new TextTemplate(is);
		template.setVar("passvisible", "hidden");
		template.setVar("emailvisible", "hidden");
		template.setVar("okvisible", "hidden");
		template.setVar("message",lookupResource(request.getLocale(), "vfs.pub.expiredmsg"));
		out.print(template.parseTetmplate());
		out.close();		
	}	
	
	/**
	 * Records the visitor, resolves the share, and then chooses by type: a folder gets the folder
	 * page, and anything else is streamed as a download.
	 */
	private void sendCloud(String pathinfo, HttpServletRequest request,HttpServletResponse response) throws FileSystemException {
		utente=new PublicUser(request);
		vss=getFileObj(pathinfo);
		FileObject fo=vss.getFileO();
		if (fo.getType()==FileType.FOLDER) loadDirectory(fo,request,response);
		else sendFile(fo,request,response);
	}	
	
	/**
	 * Sends folder.html from the public area with the script and style tags injected into its js
	 * variable. No listing is written here; the page's scripts ask for it through the tree and
	 * listing handlers.
	 */
	public void loadDirectory(FileObject fo, HttpServletRequest request,HttpServletResponse response) {
		try {
			response.setContentType("text/html");
			PrintWriter out=response.getWriter();
			
			String publicArea=wta.getMainSetting("webtop.public");
			request.getLocale().getCountry();
			String language=request.getLocale().getLanguage();
			
			File pubfile=new File(publicArea+"/vfs/folder.html");
			if (pubfile.exists() && pubfile.isFile())	{
				FileInputStream fin=new FileInputStream(pubfile);
				TextTemplate t=new TextTemplate(fin);
				String js=null;
				js="<link rel=\"stylesheet\" type=\"text/css\" href=\"../../webtop/ext/resources/css/ext-all.css\">";
				js+="<link rel=\"stylesheet\" type=\"text/css\" href=\"../../webtop/ext/resources/css/xtheme-blue.css\" />";
				js+="<script type=\"text/javascript\" src=\"../../webtop/ext/adapter/ext/ext-base.js\"></script>";
				js+="<script type=\"text/javascript\" src=\"../../webtop/ext/ext-all.js\"></script>";
				js+="<script type=\"text/javascript\" src=\"../../webtop/js/wt.js\"></script>";
				js+="<script type=\"text/javascript\" src=\"../../webtop/js/GridUtils.js\"></script>";
				js+="<script type=\"text/javascript\" src=\"../../webtop/js/vfs/pub/foldermanager.js\"></script>";
				js+="<script>";
				js+="WT.loadScript(\"../../webtop/js/plupload/plupload.full.js\");";
				// The Ext locale file follows the request language; for example, "it" loads
				// ext-lang-it.js.
				js+="WT.loadScript(\"../../webtop/ext/locale/ext-lang-"+language+".js\");";
				js+="Ext.QuickTips.init();";
				js+="</script>";
				js+="<style>";
				js+=" .icon-vfs-up { background-image: url('../../webtop/themes/win/vfs/up.gif') !important; }\n"; 
				js+=" .icon-vfs-downzip { background-image: url('../../webtop/themes/win/vfs/unzip.png') !important; }\n"; 
				js+=" .x-tree-node .x-tree-selected {\n";
				js+="	  background-color: #74A5E5;\n"; 
				js+=" }\n"; 
				js+="</style>";
				t.setVar("js",js);
				t.parseTetmplate();
				out.print(t.parseTetmplate());
			}			
		} catch (Exception ex) {
			VFSService.logger.error("Exception",ex);
		}
	}
	
	/**
	 * Reads the stored password for the hash, where the last row wins, and needs an exact,
	 * case-sensitive match with the supplied value.
	 */
	private boolean checkPassword(String pathinfo,String pass) {
		String psw=null;
		try {
			Connection con=wta.getMainConnection();
			PreparedStatement stmt=con.prepareStatement("select password from vfs_du where hash=?");
			stmt.setString(1,pathinfo);
			ResultSet rs=stmt.executeQuery();
			while(rs.next()) psw=rs.getString("password");
			rs.close();
			stmt.close();
			con.close();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}		
		if (psw.equals(pass)) return true;
		return false;
	}
	
	/**
	 * The supplied address is lowercased before the lookup, so stored addresses match only in
	 * lowercase form. Any matching row means valid, and a database error returns false.
	 */
	private boolean checkEmail(String pathinfo,String email) {
		boolean valid=false;
		try {
			Connection con=wta.getMainConnection();
			String sql="select email from vfs_emails where hash=? and email=?";
			PreparedStatement stmt=con.prepareStatement(sql);
			stmt.setString(1,pathinfo);
			stmt.setString(2,email.toLowerCase());
			ResultSet rs=stmt.executeQuery();
			valid=rs.next();
			rs.close();
			stmt.close();
			con.close();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}		
		return(valid);
	}
	
	 /**
	  * Starts from "P", so a missing row or a database error counts as a password link. Only "E"
	  * selects e-mail authentication.
	  */
	 private boolean isEmailAuth(String pathinfo) {
		String authtype="P";
		try {
			Connection con=wta.getMainConnection();
			PreparedStatement stmt=con.prepareStatement("select authtype from vfs_du where hash=?");
			stmt.setString(1,pathinfo);
			ResultSet rs=stmt.executeQuery();
			while(rs.next()) authtype=rs.getString("authtype");
			rs.close();
			stmt.close();
			con.close();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}			 
		return authtype.equals("E");
	 }
	 
	 /**
	  * Starts from "F", so only a stored "T" makes the login form ask for an e-mail address.
	  */
	 private boolean isAskEmail(String pathinfo) {
			String askemail="F";
			try {
				Connection con=wta.getMainConnection();
				PreparedStatement stmt=con.prepareStatement("select askemail from vfs_du where hash=?");
				stmt.setString(1,pathinfo);
				ResultSet rs=stmt.executeQuery();
				while(rs.next()) askemail=rs.getString("askemail");
				rs.close();
				stmt.close();
				con.close();
			} catch(Exception ex) {
				VFSService.logger.error("Exception",ex);
			}			 
			return askemail.equals("T");		 
	 } 
	 
	 /**
	  * Starts from "F", so only a stored "T" makes checkLogin mail a code before granting access.
	  */
	 private boolean isValidateEmail(String pathinfo) {
			String validateemail="F";
			try {
				Connection con=wta.getMainConnection();
				PreparedStatement stmt=con.prepareStatement("select validateemail from vfs_du where hash=?");
				stmt.setString(1,pathinfo);
				ResultSet rs=stmt.executeQuery();
				while(rs.next()) validateemail=rs.getString("validateemail");
				rs.close();
				stmt.close();
				con.close();
			} catch(Exception ex) {
				VFSService.logger.error("Exception",ex);
			}			 
			return validateemail.equals("T");		 
	 } 
	 
	/**
	 * A null column is turned into "", so both null and empty count as no password. With no row,
	 * psw stays null and the result is false.
	 */
	private boolean isPasswordNull(String pathinfo) {
		String psw=null;
		try {
			Connection con=wta.getMainConnection();
			PreparedStatement stmt=con.prepareStatement("select password from vfs_du where hash=?");
			stmt.setString(1,pathinfo);
			ResultSet rs=stmt.executeQuery();
			while(rs.next()) { psw=rs.getString("password"); if (psw==null) psw=""; }
			rs.close();
			stmt.close();
			con.close();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}		
		if ("".equals(psw)) return true;
		return false;
	}	 
	 
	/**
	 * A missing row or null date means the link never expires. Otherwise the date is compared with
	 * the current moment to the millisecond, and only a date strictly earlier than now reports
	 * expired.
	 */
	private boolean checkDate(String pathinfo) {
		Date oggi=new Date();
		java.sql.Date scadenza=null;
		int confronto=0;
		try {
			Connection con=wta.getMainConnection();
			PreparedStatement stmt=con.prepareStatement("select scadenza from vfs_du where hash=?");
			stmt.setString(1,pathinfo);
			ResultSet rs=stmt.executeQuery();
			while(rs.next()) scadenza=rs.getDate("scadenza");
			rs.close();
			stmt.close();
			con.close();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}		
		if (scadenza!=null) {
			confronto=scadenza.compareTo(oggi);
			if (confronto==-1) return false;
			else return true;
		} else return true;
	}
	 
	/**
	 * Loads the link's owner, idpath, domain and status, and works out the upload limit. The
	 * default is 1024*1024*20 = 20971520 bytes unless the domain setting vfs.pub.maxuploadsize is
	 * present. A u_maxsize row in vfs_du_params replaces either value. Any exception is logged and
	 * yields null.
	 */
	private StatoNodo getFileObj(String pathinfo) {
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			String pidfile=null;
			String domain=null;
			String status=null;
			String login=null;

			con=wta.getMainConnection();
			stmt=con.prepareStatement("select login,idpath,iddomain,status from vfs_du where hash=?");
			stmt.setString(1,pathinfo);
			ResultSet rs=stmt.executeQuery();
			if (rs.next()) {
				login=rs.getString("login");
				pidfile=rs.getString("idpath");
				domain=rs.getString("iddomain");
				status=rs.getString("status");
			}
			rs.close();
			String smaxupload=wta.getDomainSetting(domain, "vfs.pub.maxuploadsize");
			long maxupload=(smaxupload==null)?1024*1024*20:Long.parseLong(smaxupload);
			stmt.close();
			stmt=con.prepareStatement("select u_maxsize from vfs_du_params where hash=?");
			stmt.setString(1,pathinfo);
			rs=stmt.executeQuery();
			if (rs.next()) maxupload=rs.getLong("u_maxsize");
			
			FileObject fo=null;			
			String idserver=null;
			VFSServer server=null;
			vfsm=new VFSManager(environment); // a new manager per link: its "0" is cached for the first owner only
			// An idpath such as "3,docs/reports" means server "3" and relative path
			// "docs/reports". A value with no comma, or with the comma at index 0, is taken as a
			// server id and shares that server's root.
			int ix=pidfile.indexOf(',');
			if (ix>0) {
				idserver=pidfile.substring(0,ix);
				server=getVFSServer(idserver,domain,login);
				String relname=pidfile.substring(ix+1);
				fo=server.getFileObject(relname);
			} else {
				server=getVFSServer(pidfile,domain,login);
				fo=server.getRootFileObject();
			}
			rs.close();
			stmt.close();
			con.close();
			// Stored in vss as well as returned, so callers that ignore the return value still see
			// the new share.
			vss=new StatoNodo(pathinfo,server,fo,domain,status,login,pidfile,maxupload);
			return vss;
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
			return null;
		} finally {
			if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
			if (con!=null) try { con.close(); } catch(Exception exc2) {}
		}		
	}
	
	/**
	 * Allows only the shared node itself or something below it. For a share at /s/a, /s/a/b
	 * passes, but /s and /s/ab throw. The exception lands in each caller's catch, which logs it
	 * and stops the operation.
	 */
	private FileObject checkShared(FileObject fo) throws FileSystemException {
		FileName base=vss.getFileO().getName();
		FileName name=fo.getName();
		if (!name.equals(base) && !name.isAncestor(base)) throw new FileSystemException("vfs.provider/resolve-file.error", name.getURI());
		return fo;
	}
	
    /**
     * Streams the content in 64 KB chunks with Content-Length taken from the file size. The log
     * entry is keyed on the file's base name, while processGetPublicFile logs the idfile parameter
     * instead.
     */
    public void sendFile(FileObject fo, HttpServletRequest request, HttpServletResponse response) {
        try {
            String filename=fo.getName().getBaseName();
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "inline; filename=\""+filename+"\"");
            FileContent fc=fo.getContent();
            response.setHeader("Content-Length", ""+fc.getSize());
            InputStream is=fc.getInputStream();
            OutputStream out=response.getOutputStream();
            byte[] b=new byte[65536];
            int len=0;
            while((len=is.read(b))!=-1) out.write(b,0,len);
            out.flush();
            out.close();
            is.close();
            String pathinfo=fo.getName().getBaseName();
            writeLog(pathinfo,filename,"Download","d",request,response);
        } catch(Exception ex) {
            VFSService.logger.error("Exception",ex);
        }        
    }	 
	
	/**
	 * Delegates the owner's list of public servers to the current VFSManager.
	 */
	public String getVFSList(String domain, String login) {return vfsm.getVFSPublicList(domain, login);}
	
	 /**
	  * Writes the children of a tree node as a JavaScript array. The node "vfsroot" yields the
	  * shared node alone. Any other node id is "server,relative path", resolved on the share's own
	  * server and confined by checkShared; a node without a comma means the shared node. Only
	  * subfolders are listed, sorted by name, and entries whose names begin with a dot are left
	  * out.
	  */
	 public void processGetVFSPublicTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String pnode=request.getParameter("node");
		vss.getDomain();
		vss.getLogin();
		out.print("[");
		try {
			if (pnode.equals("vfsroot")) { // is a server
				VFSServer server=vss.getServer();
				FileName rootName=server.getRootFileObject().getName();
				FileName cname=vss.getFileO().getName();
				String relname=rootName.getRelativeName(cname);
				String bname=cname.getBaseName();
				// Node ids are built as "server id,path relative to the server root", the same
				// form that the folder branch and the listing handlers parse back.
				String cnode=Utils.jsEscape(server.id)+","+Utils.jsEscape(relname);
				out.print("{id:'"+cnode+"',text:'"+Utils.jsEscape(bname)+"',leaf:false"+",status:'"+vss.getStatus()+"'},");
				
			} else { // is a folder
				FileObject fo=null;			
				String idserver=null;
				VFSServer server=null;
				int ix=pnode.indexOf(',');
				if (ix>0) {
					idserver=pnode.substring(0,ix);
					String relname=pnode.substring(ix+1);
					server=vss.getServer();
					fo=checkShared(server.getFileObject(relname));
				} else {
					idserver=pnode;
					server=vss.getServer();
					fo=vss.getFileO();
				}	
				FileName rootName=server.getRootFileObject().getName();
				ArrayList<ListEntry> list=new ArrayList<ListEntry>();
				HashMap<String,ListEntry> names=new HashMap<String,ListEntry>();
				// select folder only and populate the list
				for(FileObject child:fo.getChildren()) {
					if(child.getType().equals(FileType.FOLDER)) {
						FileName cname=child.getName();
						String relname=rootName.getRelativeName(cname);
						String bname=cname.getBaseName();
						// The names map keeps the first child for each base name, so a repeated
						// name produces only one node.
						if (!names.containsKey(bname)) {
							boolean isleaf=false;
							ListEntry le=new ListEntry(relname,bname,isleaf);
							list.add(le);
							names.put(bname, le);
						}
					}
				}
				// sort the list
				Collections.sort(list);
				// send the sorted list
				for(ListEntry le:list) {
					if (le.baseName.startsWith(".")) continue;
					String cnode=Utils.jsEscape(idserver)+","+Utils.jsEscape(le.relativeName);
					String sout="{id:'"+cnode+"',text:'"+Utils.jsEscape(le.baseName)+"',leaf:"+le.isLeaf+",status:'"+vss.getStatus()+"'"+"},";
					out.print(sout);
				}	
			}			
		} catch (Exception exc) {
			VFSService.logger.error("Exception",exc);
		}
		out.println("]");
	}		 	 

	/**
	 * One row of a tree or file listing. The type is the lowercased extension, or "bin" when there
	 * is none; for example, "Report.PDF" gives "pdf".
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
		ListEntry(String relativeName, String baseName, boolean isLeaf) {
			this.relativeName=relativeName;
			this.baseName=baseName;
			this.isLeaf=isLeaf;
			int ix=baseName.lastIndexOf(".");
			if (ix<0) type="bin";
			else type=baseName.substring(ix+1).toLowerCase();
		}
		void setSize(long size) {
			this.size=size;
		}
		/**
		 * Calendar.MONTH is zero-based, which matches the JavaScript Date constructor that
		 * processListPublicFolder writes, so the month passes through unchanged.
		 */
		void setDate(long millis) {
			Calendar cal=Calendar.getInstance();
			cal.setTime(new java.util.Date(millis));
			yyyy=cal.get(Calendar.YEAR);
			mm=cal.get(Calendar.MONTH);
			dd=cal.get(Calendar.DAY_OF_MONTH);
		}		
		/**
		 * Orders rows by base name with String.compareTo, which is case-sensitive, so "Zeta" sorts
		 * before "alpha".
		 */
		public int compareTo(Object o) {
			int result=-1;
			if (o instanceof ListEntry) {
				ListEntry x=(ListEntry)o;
				result=baseName.compareTo(x.baseName);
			}
			return result;
		}		
	}	
	
	/**
	 * Answers with a JavaScript object literal rather than strict JSON: the keys are unquoted and
	 * dates are written as new Date(y,m,d). Only plain files directly inside the node are listed,
	 * each with its date, type and size, and dot-files are skipped on output. If an error occurs,
	 * only the surrounding braces are sent.
	 */
	public void processListPublicFolder(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String pnode=request.getParameter("node");
		String sout="{\n";
		try {
			FileObject fo=null;			
			String idserver=null;
			VFSServer server=null;
			int ix=pnode.indexOf(',');
			if (ix>0) {
				idserver=pnode.substring(0,ix);
				String relname=pnode.substring(ix+1);
				server=vss.getServer();
				fo=checkShared(server.getFileObject(relname));
			} else {
				idserver=pnode;
				server=vss.getServer();
				fo=vss.getFileO();
			}	
			FileName rootName=server.getRootFileObject().getName();
			// select files
			ArrayList<ListEntry> list=new ArrayList<ListEntry>();
			for(FileObject child:fo.getChildren()) {
				if(child.getType().equals(FileType.FILE)) {
					FileName cname=child.getName();
					String relname=rootName.getRelativeName(cname);
					String bname=cname.getBaseName();
					boolean isleaf=false;
					ListEntry le=new ListEntry(relname,bname,isleaf);
					FileContent fcontent=child.getContent();
					le.setDate(fcontent.getLastModifiedTime());
					le.setSize(fcontent.getSize());
					list.add(le);
				}				
			}
			// sort the list
			Collections.sort(list);
			// send the sorted list
			sout+=" files: [\n";
			boolean first=true;
			for(ListEntry le:list) {
				if (le.baseName.startsWith(".")) continue;
				String fnode=Utils.jsEscape(idserver)+","+Utils.jsEscape(le.relativeName);
				if (!first) sout+=",\n";
				sout+="   "+"{"+"idfile:'"+fnode+"',name:'"+Utils.jsEscape(le.baseName)+"',date: new Date("+le.yyyy+","+le.mm+","+le.dd+"),type: '."+le.type+"', size: "+le.size+"}";
				first=false;
			}
			sout+=" ],\ntotalCount: "+list.size()+",\n";
		} catch (Exception exc) {
			VFSService.logger.error("Exception",exc);
		}
		sout+="}";
		out.println(sout);
	}	 
	
    /**
     * The idfile value must be "server,relative path". The server part is ignored, and the file is
     * looked up on the share's server and passed through checkShared. The content type comes from
     * the extension via wta.getContentType, falling back to application/octet-stream; for example,
     * "notes.txt" looks up "txt".
     */
    public void processGetPublicFile(HttpServletRequest request, HttpServletResponse response) {
        String pidfile=request.getParameter("idfile");
        try {
            FileObject fo=null;         
            String idserver=null;
            VFSServer server=null;
            int ix=pidfile.indexOf(',');
            idserver=pidfile.substring(0,ix);
            String relname=pidfile.substring(ix+1);
            server=vss.getServer();
            fo=checkShared(server.getFileObject(relname));
            String name=fo.getName().getBaseName();
            String ct=null;
            int fix=name.lastIndexOf(".");
            if(fix >= 0){
                String ext=name.substring(fix+1);
                ct=wta.getContentType(ext);
            }
            if(ct == null) ct="application/octet-stream";
            response.setContentType(ct);
            String filename=fo.getName().getBaseName();
            response.setHeader("Content-Disposition", "inline; filename=\""+filename+"\"");
            FileContent fc=fo.getContent();
            response.setHeader("Content-Length", ""+fc.getSize());
            InputStream is=fc.getInputStream();
            OutputStream out=response.getOutputStream();
            byte[] b=new byte[65536];
            int len=0;
            while((len=is.read(b))!=-1) out.write(b,0,len);
            out.flush();
            out.close();
            is.close();
            writeLog(pidfile,filename,"Download","d",request,response);
        } catch (Exception exc) {
            VFSService.logger.error("Exception",exc);
        }
   }
	    
    /**
     * Zips the files directly inside the folder into one flat archive of base names, with each
     * entry stamped with the file's last-modified time. Subfolders and dot-files are not included.
     * The response is written while the archive is built, so a failure partway leaves a truncated
     * body and only a log entry.
     */
    public void processGetZip(HttpServletRequest request, HttpServletResponse response) {
        String pidfolder=request.getParameter("idfolder");
        try {
            FileObject fdir=null;     
            String idserver=null;
            VFSServer server=null;
            int ix=pidfolder.indexOf(',');
            if (ix>0) {
                idserver=pidfolder.substring(0,ix);
                String relname=pidfolder.substring(ix+1);
                server=vss.getServer();
                fdir=checkShared(server.getFileObject(relname));
            } else {
                idserver=pidfolder;
                server=vss.getServer();
                fdir=vss.getFileO();
            }           
            FileName rootName=server.getRootFileObject().getName();
            String dirbname=fdir.getName().getBaseName();
                 
            String zipname=dirbname+".zip";
            response.setContentType("application/x-zip-compressed");
            response.setHeader("Content-Disposition", "inline; filename=\""+zipname+"\"");
       
            OutputStream out=response.getOutputStream();
            JarOutputStream jos=new JarOutputStream(out);
            
            // select files only
            for(FileObject child:fdir.getChildren()) {
                if(child.getType().equals(FileType.FILE)) {
                    FileName cname=child.getName();
                    rootName.getRelativeName(cname);
                    String bname=cname.getBaseName();
                    if (bname.startsWith(".")) continue;
                    FileContent fc=child.getContent();
                    JarEntry je=new JarEntry(bname);
                    je.setTime(fc.getLastModifiedTime());
                    jos.putNextEntry(je);
                    InputStream is=fc.getInputStream();
                    byte[] b=new byte[65536];
                    int len=0;
                    while((len=is.read(b))!=-1) jos.write(b,0,len);
                    is.close();
                    jos.closeEntry();
                }               
            }
            jos.flush();
            jos.close();
            writeLog(pidfolder,zipname,"DownloadZip","d",request,response);
        } catch (Exception exc) {
            VFSService.logger.error("Exception",exc);
        }
    }
    
	
	/**
	 * Inserts the log row and then mails the owner, each in its own try block, so a failed insert
	 * still lets the mail go out. For uploads, the folder part of the id prefixes the file name;
	 * for example, "3,docs" with "a.txt" gives "docs / a.txt".
	 */
	public void writeLog(String pathinfo,String filename,String operation,String status,HttpServletRequest request,HttpServletResponse response) {
		String email=utente.getEmail();
		String useragent=utente.getUserAgent();
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			java.util.Calendar data=java.util.Calendar.getInstance();
			con=wta.getMainConnection();
			stmt=con.prepareStatement("insert into vfs_log (idpath,status,data,useragent,email) values(?,?,?,?,?);");
			stmt.setString(1,pathinfo);
			stmt.setString(2,status);
			stmt.setTimestamp(3,new java.sql.Timestamp(data.getTimeInMillis()));
			// The user agent is stored after Utils.jsEscape, as it would be for JavaScript output.
			stmt.setString(4,Utils.jsEscape(useragent));
			stmt.setString(5,email);
			stmt.executeUpdate();
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		} finally {
			if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
			if (con!=null) try { con.close(); } catch(Exception exc2) {}
		}
		try {
			if (status.equals("u")) {
				int ix=pathinfo.indexOf(',');
				String folder="";
				if (ix>0) {
					folder=pathinfo.substring(ix+1)+" / ";
				}
				filename=folder+filename;
			}
			sendMail(operation,filename);
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		}		
	}


    /**
     * Accepts uploads only when the share status contains 'u'. The multipart body is parsed with
     * the share's maxupload limit and spooled to vfs.pub.temppath, and only file parts with a
     * non-empty name are kept. Each file is written into the folder given by folderid, or into the
     * shared node when folderid has no comma, after passing checkShared.
     */
    public void processUploadPublicFile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String folderid=request.getParameter("folderid");
		String tempPath=wta.getMainSetting("vfs.pub.temppath");
		try {
			if (vss.getStatus().indexOf('u')<0) { out.println("{ success: false }"); return; }
			MultipartIterator iterator=new MultipartIterator(request, 65536, vss.maxupload, tempPath);
			MultipartElement element=null;
			ArrayList<MultipartElement> elements=new ArrayList<MultipartElement>();
			while((element=iterator.getNextElement())!=null) {
				 if (element.isFile() && (element.getFileName()!=null) && (element.getFileName().length()>0)) elements.add(element);
			}
			
			String filename=null;
			String sout="";
			boolean first=true;
			boolean allok=true;
			for(MultipartElement el:elements) {
				filename=el.getFileName();

				try {
					FileObject fo=null;			
					String idserver=null;
					VFSServer server=null;
					int ix=folderid.indexOf(',');
					if (ix>0) {
						idserver=folderid.substring(0,ix);
						String relname=folderid.substring(ix+1);
						// The file name is joined onto the folder's relative path; for example,
						// folderid "3,docs" with "a.txt" targets "docs/a.txt". checkShared then
						// rejects any name that lands outside the share.
						relname+="/"+filename;
						server=vss.getServer();
						fo=checkShared(server.getFileObject(relname));
					} else {
						server=vss.getServer();
						fo=checkShared(vss.getFileO().resolveFile(filename));
					}
					InputStream is=new FileInputStream(el.getFile());
					OutputStream outs=fo.getContent().getOutputStream();
					byte[] b=new byte[65536];
					int len=0;
					while((len=is.read(b))>0) outs.write(b,0,len);
					outs.flush();
					outs.close();
					is.close();					
				} catch (Exception exc) {
					VFSService.logger.error("Exception",exc);
					allok=false;
					continue;
				}
				if (!first) sout+=",\n";
				sout+="{ name: '"+Utils.jsEscape(filename)+"'}";
				first=false;
			}
			sout="{ success: "+allok+", data: [\n"+sout+"], result: null, id: 'id', jsonrpc: '2.0' }";
			out.println(sout);
			// One log entry and one mail cover the whole request, naming only the last file
			// processed.
			writeLog(folderid,filename,"Upload","u",request,response);
		} catch (Exception exc) {
			VFSService.logger.error("Exception",exc);
		}
    }	
    
    /**
     * Reports the upload limit from the vfs_du_params row for the current hash. Without such a
     * row, the exception is logged and nothing is written.
     */
    public void processGetSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			con=wta.getMainConnection();
			stmt=con.prepareStatement("select u_maxsize from vfs_du_params where hash=?");
			stmt.setString(1,vss.hash);
			rs=stmt.executeQuery();
			rs.next();
			long maxfilesize=rs.getLong("u_maxsize");
			String json="{ maxfilesize: "+maxfilesize+" }";
			out.println(json);
		} catch(Exception exc) {
			VFSService.logger.error("Exception",exc);
		} finally {
			if (stmt!=null) try { stmt.close(); } catch(Exception exc) {}
			if (con!=null) try { con.close(); } catch(Exception exc) {}
		}    	 
    }

	/**
	 * Notifies the share owner of a download or upload. The SMTP host and port come from domain
	 * settings with a global fallback, the sender is webtop-cloud at the domain's internet name,
	 * and the body identifies the visitor by e-mail, host name, address and remote user.
	 */
	public void sendMail(String operation,String filename) throws Exception {	
		String domain=vss.getDomain();
		String host=getHost(domain);
		String port=getPort(domain);
		// The system properties are passed as defaults, so other mail settings from the JVM still
		// apply beneath the host and port set here.
		props=new Properties(System.getProperties());
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", port);
		session=Session.getInstance(props,null);
		MimeMessage msg=new MimeMessage(session);
		String from="webtop-cloud@"+getInternetDomain(domain);
		msg.setFrom(new InternetAddress(from));
		String login=vss.getLogin();
		String mailTo=getMailTo(domain,login);
		String da=utente.getEmail();
		if ((da==null) || da.equals("")) da="";
		String username=utente.getUsername();
		// The remote user appears in parentheses, and an absent user adds nothing.
		if (username==null) username=""; else username="("+username+")";
		da=da+" "+utente.getHostName()+"/"+utente.getHostAddress()+" "+username+" ";
		msg.setRecipients(Message.RecipientType.TO, mailTo);
		String subject=null;
		try {
			subject=MimeUtility.encodeText(operation+" WebTop Cloud");
		} catch(Exception exc) {}
		msg.setSubject(subject);
		msg.setText(operation+" WebtTop Cloud\n\n"+"  file: \""+filename+"\"\n"+"  from: "+da);
		msg.setSentDate(new java.util.Date());
		Transport.send(msg);	
	}	
	
	/**
	 * Uses the same transport setup as the notification mail but sends to the given address. It is
	 * used for the validation code. If MIME encoding fails, the subject keeps its raw text.
	 */
	public void sendMail(String to, String subject, String text) throws Exception {	
		String domain=vss.getDomain();
		String host=getHost(domain);
		String port=getPort(domain);
		props=new Properties(System.getProperties());
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", port);
		session=Session.getInstance(props,null);
		MimeMessage msg=new MimeMessage(session);
		String from="webtop-cloud@"+getInternetDomain(domain);
		msg.setFrom(new InternetAddress(from));
		String mailTo=to;
		msg.setRecipients(Message.RecipientType.TO, mailTo);
		try {
			subject=MimeUtility.encodeText(subject);
		} catch(Exception exc) {}
		msg.setSubject(subject);
		msg.setText(text);
		msg.setSentDate(new java.util.Date());
		Transport.send(msg);	
	}	
	
   /**
    * Returns the owner's e-mail from users, excluding user_type 'G'. The last matching row wins,
    * and the result is null when no row matches or the query fails.
    */
   public String getMailTo(String domain,String login) {
	   String email=null;
		Connection con=null;
		Statement stmt=null;
		try {
			con=wta.getMainConnection();
			stmt=con.createStatement();
			ResultSet rs=stmt.executeQuery("select email from users where user_type<>'G' and iddomain='"+domain+"' and login='"+login+"'");
			while(rs.next()) {
				email=rs.getString("email");
			}
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		} finally {
			if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
			if (con!=null) try { con.close(); } catch(Exception exc2) {}
		}
		return email;
   }  	
   
   /**
    * Takes the domain's mail.smtp.port first and falls back to the global setting only when the
    * domain gives no non-null value. Null values never replace one already found.
    */
   public String getPort(String domain) {
	String port=null;
	Connection con=null;
	Statement stmt=null;
	try {
		con=wta.getMainConnection();
		stmt=con.createStatement();
		ResultSet rs=stmt.executeQuery("select value from domainsettings where iddomain='"+domain+"' and idsetting='mail.smtp.port'");
		while(rs.next()) {				
			port=(rs.getString("value")==null) ? port:rs.getString("value");
		}
		rs.close();
		if (port==null) {
			rs=stmt.executeQuery("select value from settings where idsetting='mail.smtp.port'");
			while(rs.next()) {				
				port=(rs.getString("value")==null) ? port:rs.getString("value");
			}
			rs.close();
		}
	} catch(Exception ex) {
		VFSService.logger.error("Exception",ex);
	} finally {
		if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
		if (con!=null) try { con.close(); } catch(Exception exc2) {}
	}
	return port;
}   	   
   
   /**
    * Maps the domain id to its internet domain name from the first matching row, or null.
    */
   public String getInternetDomain(String iddomain) {
	String idomain=null;
	Connection con=null;
	Statement stmt=null;
	try {
		con=wta.getMainConnection();
		stmt=con.createStatement();
		ResultSet rs=stmt.executeQuery("select domain from domains where iddomain='"+iddomain+"'");
		if (rs.next()) idomain=rs.getString("domain");
		rs.close();
	} catch(Exception ex) {
		VFSService.logger.error("Exception",ex);
	} finally {
		if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
		if (con!=null) try { con.close(); } catch(Exception exc2) {}
	}
	return idomain;
   }
	
	/**
	 * Uses the same lookup order as getPort for mail.smtp.host, returning null when neither table
	 * has a value or the query fails.
	 */
	public String getHost(String domain) {
		Connection con=null;
		Statement stmt=null;
		try {
			con=wta.getMainConnection();
			stmt=con.createStatement();
			String host=null;
			ResultSet rs=stmt.executeQuery("select value from domainsettings where iddomain='"+domain+"' and idsetting='mail.smtp.host'");
			while(rs.next()) {				
				host=(rs.getString("value")==null) ? host:rs.getString("value");
			}
			rs.close();
			if (host==null) {
				rs=stmt.executeQuery("select value from settings where idsetting='mail.smtp.host'");
				while(rs.next()) {				
					host=(rs.getString("value")==null) ? host:rs.getString("value");
				}
				rs.close();
			}
			return host;
		} catch(Exception ex) {
			VFSService.logger.error("Exception",ex);
		} finally {
			if (stmt!=null) try { stmt.close(); } catch(Exception exc2) {}
			if (con!=null) try { con.close(); } catch(Exception exc2) {}
		}
		return null;
	}
	
	
	/**
	 * Snapshot of one resolved link: its server, shared FileObject, domain, status string, owner
	 * login, hash and upload limit in bytes. The handlers read it through vss.
	 */
	class StatoNodo {
		VFSServer server;
		FileObject fo=null;
		String domain=null;
		String status=null;
		String login=null;
		String hash=null;
		long maxupload;
		
		StatoNodo(String hash,VFSServer server,FileObject fo,String domain,String status,String login,String pidfile,long maxupload) {
			this.hash=hash;
			this.server=server;
			this.fo=fo;
			this.domain=domain;
			this.status=status;
			this.login=login;
			this.maxupload=maxupload;
		}
		public VFSServer getServer() {return server;}
		public FileObject getFileO() {return fo;}
		public String getDomain() {return domain;}
		/**
		 * Any comma in the stored status collapses it to "du"; for example, "d,u" gives "du",
		 * while a value without a comma, such as "d", is returned as stored. Upload permission is
		 * later tested by looking for 'u'.
		 */
		public String getStatus() {
			String stato=null;
			int ix=status.indexOf(',');
			if (ix>0) {
				stato="du";
				return stato;
			} else return status;
		}
		public String getLogin() {return login;}
	}
	
	/**
	 * Visitor details taken from one request. The posted e-mail is preferred over sessionEmail.
	 */
	class PublicUser {
		String useragent=null;
		String email=null;
		String hostaddress=null;
		String hostname=null;
		String username=null;
		PublicUser(HttpServletRequest request) {
			email=request.getParameter("email");
			if (email==null) email=sessionEmail;
			useragent=request.getHeader("User-Agent");
			hostaddress=ServletUtils.getClientIP(request);
			try {
				// The client IP is resolved back to a canonical host name. If the address cannot
				// be resolved, the container's remote host value is used instead.
				InetAddress addr=InetAddress.getByName(hostaddress);
				hostname=addr.getCanonicalHostName();
			} catch(UnknownHostException exc) {
				hostname=request.getRemoteHost();
			}
			username=request.getRemoteUser();
		}
		public String getUserAgent() {return useragent;}
		public String getEmail() {return email;}
		public String getHostAddress() {return hostaddress;}
		public String getHostName() {return hostname;}
		public String getUsername() {return username;}
	}

}
