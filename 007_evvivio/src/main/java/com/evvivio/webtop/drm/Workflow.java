/*
 * Manages the workflow answers stored in drm_workflow_answers for the current user's domain: it
 * lists them as tree leaves and inserts, edits and deletes them. Every query filters or stamps
 * rows with the iddomain from the user profile, so each domain works only on its own answers. Each
 * method opens its own connection and closes it in finally. The write methods return a JSON object
 * whose success flag is true once the statement ran without SQLException.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Workflow {
    Environment env = null;
	private WebTopApp wta = null;
    private WebTopDomain wtd = null;
    private WebTopSession wts = null;

    /**
     * Caches the application, domain and session from env; the write methods take their
     * connections from the cached domain.
     */
    Workflow(Environment env) {
		this.env = env;
		wta = env.getWebTopApp();
		wtd = env.getWebTopDomain();
		wts = env.getWebTopSession();
    }

	/**
	 * Returns one leaf node per answer of the domain, with a fixed icon class. The id, description
	 * and text properties all carry answers_id, while longdesc carries the description column. An
	 * SQL error is printed, and the nodes built so far are returned.
	 */
	public JsonArray getTreeAnswers() {
		JsonArray sout = new JsonArray();
		Connection con=null;
		Statement stmt=null;
		ResultSet rset=null;
		try {        
			 String query="";
			 con=env.getWebTopDomain().getConnection();
			 stmt=con.createStatement();     	 	
			 query="select * from drm_workflow_answers where iddomain='"+env.getUserProfile().getIDDomain()+"'";
			 rset=stmt.executeQuery(query);              
			 while (rset.next()) {              	   	 
				JsonObject r = new JsonObject();              	
				String longdesc=rset.getString("description");
				String description=rset.getString("answers_id");
				r.addProperty("id", description);
				r.addProperty("description", description);
				r.addProperty("text", description);	
				r.addProperty("description", description);
				r.addProperty("longdesc", longdesc);	
				r.addProperty("iconCls", "icon-answers");	
				r.addProperty("leaf", true);
				sout.add(r);              	            
			}          
		} catch(SQLException exc) {
				exc.printStackTrace();
		} finally {
			 if (rset!=null) try {rset.close();} catch (Exception exc) {}
			 if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
			 if (con!=null) try {con.close();} catch (Exception exc) {}
		}     
         return sout;
    }

    /**
     * Inserts an answer whose key is description and whose text is longdesc. Only SQLException is
     * caught, so other runtime exceptions reach the caller.
     */
    public JsonObject saveAnswers(String description,String longdesc) {
		Connection con=null;
		PreparedStatement stmt=null;
		JsonObject sout = new JsonObject();
		boolean success=false;
		try {
			 con = wtd.getConnection();
			 String query = "insert into drm_workflow_answers (answers_id,description,iddomain)";
			 query+="values (?,?,?)";
			 stmt = con.prepareStatement(query);
			 stmt.setString(1,description);
			 stmt.setString(2,longdesc);
			 stmt.setString(3,env.getUserProfile().getIDDomain());
			 stmt.execute();
			 // The statement is closed here and again in finally; closing a JDBC statement that is
			 // already closed has no effect.
			 stmt.close();
			 success=true; 
	     } catch (SQLException exc) {
	        exc.printStackTrace();
	     } finally {
			if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
			if (con!=null) try {con.close();} catch (Exception exc) {}
        }  
	    sout.addProperty("success",success);
        return sout;
    }
    
   /**
    * Rewrites the answer keyed by id in the user's domain and sets its key to description, so an
    * edit can rename the key. success is true even when no row matched, because the update count
    * is not checked.
    */
   public JsonObject saveEditAnswers(String id,String description,String longdesc) {
		Connection con=null;
		PreparedStatement stmt=null;
		JsonObject sout = new JsonObject();	
		boolean success=false;
		try {
			con = wtd.getConnection();
			String query = "update drm_workflow_answers set ";
			query+= "answers_id = ?,";           
			query+="description = ? ";
			query+="where answers_id=? and iddomain=?";
			stmt = con.prepareStatement(query);
			stmt.setString(1,description);
			stmt.setString(2,longdesc);
			stmt.setString(3,id);
			stmt.setString(4,env.getUserProfile().getIDDomain());
			stmt.execute();
			stmt.close();
			success=true; 
		} catch (SQLException exc) {
		   exc.printStackTrace();
		} finally {
		   if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
		   if (con!=null) try {con.close();} catch (Exception exc) {}
		}  
		sout.addProperty("success",success);
        return sout;      
    }  
   
   /**
    * Deletes the answer keyed by id in the user's domain; as with edits, success does not show
    * whether a row was removed.
    */
   public JsonObject deleteAnswers(String id) {
		Connection con=null;
		PreparedStatement stmt=null;
		JsonObject sout = new JsonObject();
		boolean success=false;
		try {
			con = wtd.getConnection();
			String query = "delete from drm_workflow_answers ";
			query+="where answers_id=? and iddomain=?";
			stmt = con.prepareStatement(query);
			stmt.setString(1,id);
			stmt.setString(2,env.getUserProfile().getIDDomain());
			stmt.execute();
			stmt.close();
			success=true; 
		} catch (SQLException exc) {
		   exc.printStackTrace();
		} finally {
		   if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
		   if (con!=null) try {con.close();} catch (Exception exc) {}
		}  
		sout.addProperty("success",success);
        return sout;
    } 


   
}
