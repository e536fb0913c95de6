/*
 * Translates a status code to its description for the session user's domain, using a connection of
 * the WebTop domain that is closed before returning.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Status {
	
	/**
	 * The description of a status of the domain (drm_status); the code itself when it has none.
	 */
	public static String getStatusValue(String status_id,Environment env){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		// Starting from the code also makes a failed query return the code, since errors are only
		// printed. A row whose description is NULL returns null.
		String value=status_id;
		try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.prepareStatement("select description from drm_status where status_id=? and iddomain=?");
			stmt.setString(1, status_id);
			stmt.setString(2, env.getUserProfile().getIDDomain());
			rs=stmt.executeQuery();
			if (rs.next()) value=rs.getString("description");
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs!=null) try { rs.close(); } catch (Exception exc) {}
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null) try { con.close(); } catch (Exception exc) {}
		}
		return value;
	}
}
