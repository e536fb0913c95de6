/*
 * Deletes expired shared items from each active domain's personal cloud on a schedule. initialize
 * gets the VFS manager, attaches SFTP user info to the options used to resolve cloud roots, and
 * schedules DeleteExpiredTask. Each run reads per-domain retention days and selects vfs_du rows
 * under the emails folder, then the uploads folder, whose scadenza falls before a cutoff date. For
 * each row it deletes the file under the cloud root, removes the vfs_emails row with the same
 * hash, and finally deletes the selected vfs_du rows. The task uses vfsManager, so initialize must
 * have set it first.
 */
package com.evvivio.webtop.vfs;

import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopServiceGeneral;
import com.evvivio.webtop.WebTopTask;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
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

	public void stop(){
	}
		
	/**
	 * One static user-info object, shared by all instances, attached to opts in initialize.
	 */
	private static TrustEveryoneUserInfo sftpUserInfo=new TrustEveryoneUserInfo();
	
	/**
	 * Passed to every resolveFile of a cloud root, so SFTP roots carry the user info set in
	 * initialize.
	 */
	private FileSystemOptions opts=new FileSystemOptions();
	
	DeleteExpiredTask deleteExpiredTask=new DeleteExpiredTask("Delete Expired Sharings");
	
	/**
	 * Stays null if VFS.getManager throws; execute would then fail at the first resolveFile.
	 */
	FileSystemManager vfsManager=null;
	
	public void initialize(){
		
		try {
			vfsManager = VFS.getManager();
			SftpFileSystemConfigBuilder sftpfscb=SftpFileSystemConfigBuilder.getInstance();
			sftpfscb.setUserInfo(opts, sftpUserInfo);
		} catch (FileSystemException ex) {
			Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex);
		}
		

		  
		/*
		 * cron4j  scheduler
		 */
		Date now=new Date();
		
	    // In cron field order this runs at minute 0 of hours 7, 12 and 19, every day.
	    schedule("0", "7,12,19", "*", "*", "*",deleteExpiredTask);

		
	    
	}
	
	class DeleteExpiredTask extends WebTopTask{
		
		/**
		 * One Calendar per task, reset with setTime before each cutoff so the two subtractions
		 * never stack.
		 */
		Calendar cal=Calendar.getInstance();
		
		DeleteExpiredTask (String name) {
			super(name);
		}
		public void execute(TaskExecutionContext context) {
			Connection con=null;
			Statement stmt=null;
			PreparedStatement stmt2=null;
			ResultSet rs=null,rs2=null;
			try{
				Date today=new Date();
				con=wta.getMainConnection();
			    stmt=con.createStatement();
			    stmt2=con.prepareStatement("delete from vfs_emails where hash=?");
			    
			    ArrayList<WebTopApp.Domain> domains=wta.getActiveDomains();
			    
			    //cicla sui domini
			    for(WebTopApp.Domain domain:domains){
			    	String sdaysemails=wta.getDomainSetting(domain.iddomain, "vfs.deleteexpired.emails.days");
			    	String sdaysuploads=wta.getDomainSetting(domain.iddomain,  "vfs.deleteexpired.uploads.days");
			    	// A missing setting falls back to 7 days for emails and 30 for uploads; a
			    	// non-numeric value throws NumberFormatException, which escapes the
			    	// SQLException catch and ends the run after finally closes resources.
			    	if(sdaysemails==null) sdaysemails="7";
			    	if(sdaysuploads==null) sdaysuploads="30";
			    	int daysemails=Integer.parseInt(sdaysemails);
			    	int daysuploads=Integer.parseInt(sdaysuploads);
			    	
			    	String emailsfoldername=VFSManager.getEmailsCloudFolderName();
			    	String uploadsfoldername=VFSManager.getUploadsCloudFolderName();
			    	
			    	//recupera la root del cloud
			    	String cloudroot=wta.getDomainSetting(domain.iddomain,"vfs.personalcloudroot");
			    	if(cloudroot==null) continue; // no personal cloud in this domain: nothing of it is shared
			    	FileObject cloudfo=null;
					try {
						cloudfo = vfsManager.resolveFile(cloudroot, opts);
					} catch (FileSystemException ex) {
						Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex);
						// A root that cannot be resolved skips only this domain.
						continue;
					}
			    	
			      	cal.setTime(today);
			    	// With daysemails 7 the cutoff is midnight seven days ago; rows with scadenza
			    	// strictly before it match, so one expiring on that day itself is kept. Month
			    	// gets +1 because Calendar months start at 0, and month and day are not
			    	// zero-padded.
			    	cal.add(Calendar.DATE, -daysemails);
			    	
			    	int year=cal.get(Calendar.YEAR);
			    	int month=cal.get(Calendar.MONTH)+1;
			    	int day=cal.get(Calendar.DATE);
					// Matches idpath values whose part before the comma is 0 and whose path lies
					// under the emails folder.
					String pattern="0,"+emailsfoldername+"/%";
			    	
			    	//delete emails
			    	String xsql="from vfs_du where iddomain='"+domain.iddomain+"' and idpath like '"+pattern+"'"+" and scadenza<{ts '"+year+"-"+month+"-"+day+" 00:00:00"+"'}";
			    	rs=stmt.executeQuery("select login,idpath,hash "+xsql);
					    
			    	while (rs.next()) {
			    		String login=rs.getString("login");
			    		String hash=rs.getString("hash");
			    		String idpath=rs.getString("idpath");
			    		int ix=idpath.indexOf(',');
			    		
			    		//costruisce il percorso relativo alla radice del cloud
			    		String relpath=login+"/"+idpath.substring(ix+1);
			    		FileObject fo=null;
						try {
							fo = cloudfo.resolveFile(relpath);
							if(fo.exists()){
								// FileObject.delete does nothing on a folder that still has
								// children; uploads use recursiveDelete instead.
								fo.delete();						    				
							}
						} catch (FileSystemException ex) {
							Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex);
						}
			    		
			    		// The vfs_emails row is removed even when the file delete failed and was
			    		// only logged.
			    		stmt2.setString(1, hash);
			    		stmt2.executeUpdate();

			    	}
			    	rs.close();

			    	stmt.executeUpdate("delete "+xsql);

			    	
			    	//delete uploads
			      	cal.setTime(today);
			    	cal.add(Calendar.DATE, -daysuploads);
			    	
			    	year=cal.get(Calendar.YEAR);
			    	month=cal.get(Calendar.MONTH)+1;
			    	day=cal.get(Calendar.DATE);
					pattern="0,"+uploadsfoldername+"/%";
			    	
			    	xsql="from vfs_du where iddomain='"+domain.iddomain+"' and idpath like '"+pattern+"'"+" and scadenza<{ts '"+year+"-"+month+"-"+day+" 00:00:00"+"'}";

			    	rs=stmt.executeQuery("select login,idpath,hash "+xsql);
			    	while (rs.next()) {
			    		String login=rs.getString("login");
			    		String hash=rs.getString("hash");
			    		String idpath=rs.getString("idpath");
			    		int ix=idpath.indexOf(',');

			    		//costruisce il percorso relativo alla radice del cloud
			    		String relpath=login+"/"+idpath.substring(ix+1);

			    		FileObject fo=null;
			    		try {
				    		fo = cloudfo.resolveFile(relpath);
				    		if(fo.exists()){
				    			// Upload entries may be folders, so their contents go first.
				    			recursiveDelete(fo);
				    		}
						} catch (FileSystemException ex) {
							Logger.getLogger(VFSServiceGeneral.class.getName()).log(Level.SEVERE, null, ex);
						}
			    		
			    		stmt2.setString(1, hash);
			    		stmt2.executeUpdate();
			    	}
			    	rs.close();
			    	stmt.executeUpdate("delete "+xsql);
			    	// Clears the cached file objects of this cloud's file system so the next run
			    	// sees current state; close errors are ignored.
			    	vfsManager.getFilesCache().clear(cloudfo.getFileSystem());
			    	try{
			    		cloudfo.close();
			    	}
			    	catch(FileSystemException fsexc){
			    	}
			    }
			    
			}
			catch(SQLException exc){
				// Only SQL errors are caught here; they end the whole run, not just the current
				// domain.
				exc.printStackTrace();
			}
			
			  finally{
				  // MUST close resources
	        	if(rs!=null) try {rs.close(); } catch(Exception exc) {}
	        	if(stmt2!=null) try {stmt2.close(); } catch(Exception exc) {}
	        	if(stmt!=null) try {stmt.close(); } catch(Exception exc) {}
	        	if(con!=null) try {con.close(); } catch(Exception exc) {}
			}
			
		}

	}
    /**
     * Depth-first: children are deleted before their folder, since delete leaves a folder with
     * children in place. Errors propagate to the caller, which logs them.
     */
    private void recursiveDelete(FileObject fo) throws FileSystemException{
    	
	    if (fo.getType().equals(FileType.FOLDER)) {
	    	FileObject[] children=fo.getChildren();
	    	if(children!=null && children.length>0){
	    		for (FileObject child : children) {
	    			recursiveDelete(child);
	    		}
	    	}
	    }
	    fo.delete();

    }
	
}
