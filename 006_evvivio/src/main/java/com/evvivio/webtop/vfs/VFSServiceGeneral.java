/*
 * Runs a periodic clean-up of expired shared items in each active domain's personal cloud.
 * initialize gets the shared Commons VFS manager, sets SFTP options to accept any host key, and
 * schedules DeleteExpiredTask. For Emails and then Uploads, the task finds vfs_du rows whose
 * expiry is before a per-domain cutoff. It deletes the matching files under the root's login
 * folder, removes vfs_emails rows with the same hash, and then deletes those vfs_du rows.
 * recursiveDelete clears upload folders child-first.
 */
package com.evvivio.webtop.vfs;

import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopServiceGeneral;
import com.evvivio.webtop.WebTopTask;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.TrustEveryoneUserInfo;

public class VFSServiceGeneral extends WebTopServiceGeneral {
	private static TrustEveryoneUserInfo sftpUserInfo=new TrustEveryoneUserInfo();
	/**
	 * The same options object is passed to every resolveFile call on a cloud root, so the SFTP
	 * user-info setting applies there.
	 */
	private FileSystemOptions opts=new FileSystemOptions();
	DeleteExpiredTask deleteExpiredTask=new DeleteExpiredTask("Delete Expired Sharings");
	/**
	 * Set in initialize. If getting the manager fails, it stays null.
	 */
	FileSystemManager vfsManager=null;
	
	/**
	 * Registers the task through the inherited schedule call, passing "0" and "7,12,19" as the
	 * first two cron-style fields.
	 */
	public void initialize() {
		try {
			vfsManager=VFS.getManager();
			SftpFileSystemConfigBuilder sftpfscb=SftpFileSystemConfigBuilder.getInstance();
			sftpfscb.setUserInfo(opts, sftpUserInfo);
		}
		catch(FileSystemException ex) { Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex); }

		Date today=new Date();
		//schedule deleteExpiredTask
		schedule("0", "7,12,19", "*", "*","*",deleteExpiredTask);
	}
	
	public void stop() {
	}
	
	//check, if expired, to delete sharing links and so on...
	class DeleteExpiredTask extends WebTopTask {
		/**
		 * One Calendar is reused across domains. Each cutoff calls setTime before add, so earlier
		 * shifts do not accumulate.
		 */
		Calendar cal=Calendar.getInstance();
		
		DeleteExpiredTask(String name) {
			super(name);
		}

		@Override
		public void execute(TaskExecutionContext context) {
			Connection con=null;
			Statement stmt=null,stmt2=null;
			ResultSet rs=null,rs2=null;
			
			try {
				Date today=new Date();
				con=wta.getMainConnection();
				stmt=con.createStatement();
				stmt2=con.createStatement();
				ArrayList<WebTopApp.Domain> domains=wta.getActiveDomains();
				FileObject fo=null;
				for(WebTopApp.Domain domain: domains) {					
					String sdaysemails=wta.getDomainSetting(domain.iddomain, "vfs.deleteexpired.emails.days");
					String sdaysuploads=wta.getDomainSetting(domain.iddomain, "vfs.deleteexpired.uploads.days");
					// Without settings, email items expire after 7 days and upload items after 30
					// days.
					if(sdaysemails == null) sdaysemails="7";
					if(sdaysuploads == null) sdaysuploads="30";
					// Both settings must be integers. A non-numeric value throws
					// NumberFormatException, which the SQLException handler does not catch, so the
					// run stops at that domain.
					int daysemails=Integer.parseInt(sdaysemails);
					int daysuploads=Integer.parseInt(sdaysuploads);
					
					String emailsfoldername=VFSManager.getEmailsCloudFolderName();
					String uploadsfoldername=VFSManager.getUploadsCloudFolderName();
					String cloudroot=wta.getDomainSetting(domain.iddomain, "vfs.personalcloudroot");
					FileObject cloudfo=null;
					try { if(cloudroot != null) cloudfo=vfsManager.resolveFile(cloudroot,opts); }
					catch(FileSystemException ex) { Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex); }
					// Domains with no root, or whose root fails to resolve, are skipped.
					if(cloudfo == null) continue;
					
					int year=0;
					int month=0;
					int day=0;
					cal.setTime(today);
					cal.add(Calendar.DAY_OF_MONTH,-daysemails);
					year=cal.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, hence the +1. On the 10th with 7 days, the
					// cutoff is the 3rd at 00:00, and only rows whose scadenza is earlier than
					// that match.
					month=cal.get(Calendar.MONTH)+1;
					day=cal.get(Calendar.DAY_OF_MONTH);
					String pattern="0,"+emailsfoldername+"/%";
					String xsql="from vfs_du where iddomain='"+domain.iddomain+"' and idpath like '"+pattern+"' and scadenza<{ts '"+year+"-"+month+"-"+day+" 00:00:00"+"'}";
					rs=stmt.executeQuery("select login,idpath,hash "+xsql);
					while(rs.next()) {
						String login=rs.getString("login");
						String hash=rs.getString("hash");
						String idpath=rs.getString("idpath");	//starting from the 2nd path 
						// The text before the first comma is dropped and the login is prefixed. So
						// login u1 with idpath "0,Emails/a.eml" gives "u1/Emails/a.eml", resolved
						// under the cloud root.
						int ix=idpath.indexOf(',');
						String relpath=login+"/"+idpath.substring(ix+1);
						fo=null;
						try { 
							fo=cloudfo.resolveFile(relpath);
							if(fo.exists()) fo.delete();
						}
						catch(FileSystemException ex) { Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex); }
						// The vfs_emails row is removed even when the file lookup or delete raised
						// a logged FileSystemException.
						stmt2.executeUpdate("delete from vfs_emails where hash='"+hash+"'");
					}
					rs.close();
					// The vfs_du rows are removed in one statement with the same conditions as the
					// select, after their files are handled.
					stmt.executeUpdate("delete "+xsql);
					
					cal.setTime(today);
					cal.add(Calendar.DAY_OF_MONTH,-daysuploads);
					year=cal.get(Calendar.YEAR);
					month=cal.get(Calendar.MONTH)+1;
					day=cal.get(Calendar.DAY_OF_MONTH);
					pattern="0,"+uploadsfoldername+"/%";
					xsql="from vfs_du where iddomain='"+domain.iddomain+"' and idpath like '"+pattern+"' and scadenza<{ts '"+year+"-"+month+"-"+day+" 00:00:00"+"'}";
					rs=stmt.executeQuery("select login,idpath,hash "+xsql);
					while(rs.next()) {
						String login=rs.getString("login");
						String hash=rs.getString("hash");
						String idpath=rs.getString("idpath");	//starting from the 2nd path 
						int ix=idpath.indexOf(',');
						String relpath=login+"/"+idpath.substring(ix+1);
						fo=null;
						try { 
							fo=cloudfo.resolveFile(relpath);
							// Upload entries may be folders, so they go through recursiveDelete
							// rather than a single delete.
							if(fo.exists()) recursiveDelete(fo);
						}
						catch(FileSystemException ex) { Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex); }
						stmt2.executeUpdate("delete from vfs_emails where hash='"+hash+"'");
					}
					rs.close();
					stmt.executeUpdate("delete "+xsql);

					// Clearing the cache for the root's file system drops cached objects for the
					// deleted files before the root is closed.
					vfsManager.getFilesCache().clear(cloudfo.getFileSystem());
					try { cloudfo.close(); } catch(FileSystemException fsexc) {}
				}
			}
			catch(SQLException exc) { VFSService.logger.error("Exception",exc); }
			finally {
				if(rs != null) try { rs.close(); } catch(Exception exc) {}
				if(stmt2 != null) try { stmt2.close(); } catch(Exception exc) {}
				if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
				if(con != null) try { con.close(); } catch(Exception exc) {}
			}
		}
	}
	
	/**
	 * Recurses depth-first and deletes each node only after its children, so every folder is empty
	 * when delete is called on it. Any FileSystemException stops the walk and reaches the caller.
	 */
	private void recursiveDelete(FileObject fo) throws FileSystemException {			
		if (fo.getType().equals(FileType.FOLDER)) {
			FileObject[] children = fo.getChildren();
			if (children != null && children.length > 0) {  // recurse only into non-empty folders
				for(FileObject child: children) {
					recursiveDelete(child);
				}
			}
		}
		fo.delete();
	}
}
