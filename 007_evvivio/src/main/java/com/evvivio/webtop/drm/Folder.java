/*
 * Reads folder rows of the current user's domain and turns each into a Gson object. getTreeFolders
 * picks its query by the user's administrator status, while getFolders returns every folder row
 * under a "folders" key. Both take a connection from the environment's domain and close result
 * set, statement and connection in finally, ignoring errors from closing.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Folder {
	
	 String folder_id;
	 String description;
	 String longdescription;
			

	 Folder(
			 String folder_id,
			 String description,
			 String longdescription
		) {
		 this.folder_id=folder_id;
		 this.description=description;
		 this.longdescription=longdescription;
	}
	 
	/**
	 * Builds flat leaf nodes for the folders the user may see. A SQLException is printed and the
	 * rows read so far are returned, so a database failure yields a possibly empty array instead
	 * of an exception.
	 */
	public static JsonArray getTreeFolders(String node,String expired,Environment env) {
		 JsonArray sout=new JsonArray();
		 
		    String query="";
		
		    boolean byUser=false;
			 // Users who are neither session administrators nor in an admin group see only folders
			 // reached through their group memberships; DISTINCT keeps one row when several groups
			 // grant the same folder.
			 if(!env.getWebTopSession().isAdministrator() && !Util.isAdminUserGroup(env.getUserProfile().getUser(), env)) {
		    	 query="SELECT distinct DRM_FOLDERS.folder_id,drm_folders.description,drm_folders.expired,drm_folders.longdescription "
		        		+" FROM DRM_FOLDERS,drm_folders_groups,drm_groups_users"
		        		+" WHERE DRM_FOLDERS.STATUS!='D' and "
				        		+" drm_folders.folder_id=drm_folders_groups.folder_id and drm_folders_groups.group_id=drm_groups_users.group_id and "
				        		+" drm_groups_users.login=? and drm_groups_users.iddomain=? and drm_groups_users.iddomain=drm_folders.iddomain";
		    	 byUser=true;
		     }else {
		    	 	query="SELECT distinct DRM_FOLDERS.folder_id,drm_folders.description,drm_folders.expired,drm_folders.longdescription"
			        		+" FROM DRM_FOLDERS"
			        		+" WHERE STATUS!='D' and"
				        		+" iddomain=?";
		    	 
		     
		    }
			 // Only the exact value "true" adds the filter; the appended AND works because both
			 // queries end inside their WHERE clause.
			 if(expired!=null && !expired.equals("") && expired.equals("true")) {
	        	 query+=" AND EXPIRED!='true'";
			 }

		     
		    
		  
		  
		    Connection con=null;
			Statement stmt=null;
			ResultSet rset=null;

	try{
			con=env.getWebTopDomain().getConnection();
			PreparedStatement pstmt=con.prepareStatement(query);
			stmt=pstmt;
			// The membership query binds login at 1 and domain at 2; the administrator query binds
			// only the domain at 1.
			if(byUser) pstmt.setString(1, env.getUserProfile().getUser());
			pstmt.setString(byUser ? 2 : 1, env.getUserProfile().getIDDomain());
			rset=pstmt.executeQuery();

		while(rset.next()) {
			   JsonObject r=new JsonObject();
			   
			   String description=rset.getString("description");

			   
			   

			   // id and text repeat folder_id and description under tree-node keys.
			   r.addProperty("id", rset.getString("folder_id"));
			   r.addProperty("folder_id", rset.getString("folder_id"));
			   r.addProperty("text", description);
			   r.addProperty("description", description);
			   r.addProperty("expired", rset.getString("expired"));
			   r.addProperty("fulldescription", rset.getString("longdescription"));
			   r.addProperty("iconCls", "icon-folder");
			   r.addProperty("leaf", true);
			   
			   sout.add(r);
			   
		   }
		
	} catch (SQLException exc) {
			exc.printStackTrace();
		} finally {
			if(rset!=null) try { rset.close(); } catch(Exception exc) {};
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) {};
			if(con!=null) try { con.close(); } catch(Exception exc) {};
		}
	
	
	return sout;

	}	
	
	/**
	 * Has no STATUS filter, so rows with status 'D' are included; unlike getTreeFolders, a
	 * SQLException is rethrown as IllegalStateException.
	 */
	public static JsonObject getFolders(Environment env) {
		 JsonArray array=new JsonArray();
		 JsonObject sout=new JsonObject();

		 
		 
		
		    String query="";
			
		    query="SELECT * FROM DRM_FOLDERS where IDDOMAIN='"+env.getUserProfile().getIDDomain()+"'";

   
		    Connection con=null;
			Statement stmt=null;
			ResultSet rset=null;

	try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.createStatement();
			rset=stmt.executeQuery(query);

		while(rset.next()) {
			   JsonObject r=new JsonObject();
			   r.addProperty("folder_id", rset.getString("folder_id"));
			   r.addProperty("description", rset.getString("description"));
			   r.addProperty("fulldescription", rset.getString("longdescription"));
			   r.addProperty("expired", rset.getString("expired"));
			   array.add(r);
		   }
		
	} catch (SQLException exc) {
			exc.printStackTrace();
			throw new IllegalStateException("Cannot read folders", exc);
		} finally {
			if(rset!=null) try { rset.close(); } catch(Exception exc) {};
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) {};
			if(con!=null) try { con.close(); } catch(Exception exc) {};
		}
	
	sout.add("folders", array);
	return sout;

	}	
	 
}
