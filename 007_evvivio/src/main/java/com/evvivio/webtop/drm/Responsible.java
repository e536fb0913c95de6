package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The responsibles of a domain (drm_responsible, status 'D' deleted), who see and decide the
 * holiday requests of the domain.
 */
public class Responsible {
	
	public static boolean isResponsible(String login,Environment env){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		boolean responsible=false;
		try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.prepareStatement("select login_responsible from drm_responsible where login_responsible=? and iddomain=? and (status is null or status!='D')");
			stmt.setString(1, login);
			stmt.setString(2, env.getUserProfile().getIDDomain());
			rs=stmt.executeQuery();
			responsible=rs.next();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs!=null) try { rs.close(); } catch (Exception exc) {}
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null) try { con.close(); } catch (Exception exc) {}
		}
		return responsible;
	}
	
	/**
	 * When the session user, a responsible of the domain, decides a holiday request, the request
	 * records that user (login and e-mail) as its responsible. True when the request was updated.
	 */
	public static boolean updateResponsible(String holiday_id,Environment env){
		String login=env.getUserProfile().getUser();
		if (!isResponsible(login,env)) return false;
		Connection con=null;
		PreparedStatement stmt=null;
		boolean updated=false;
		try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.prepareStatement("update drm_timetable_requests_holiday set responsible=?,email_responsible=? where holiday_id=? and iddomain=?");
			stmt.setString(1, login);
			stmt.setString(2, env.getUserProfile().getEmailAddress());
			stmt.setString(3, holiday_id);
			stmt.setString(4, env.getUserProfile().getIDDomain());
			updated=stmt.executeUpdate()>0;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null) try { con.close(); } catch (Exception exc) {}
		}
		return updated;
	}
}
