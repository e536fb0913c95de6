package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class User {
	
	public String email="";
	
	User(String email) {
		this.email=email;
	}
	
	/**
	 * The e-mail address of a contact (contacts.cemail by its id): the address drm invites or
	 * mails; null when there is no such contact.
	 */
	public static User getUser(String contact_id,Environment env){
		String email=getString("select cemail from contacts where idcontact=?",env,contact_id);
		return (email==null) ? null : new User(email);
	}
	
	/**
	 * The e-mail address of a user of the domain; "" when there is none.
	 */
	public static String getUserMail(String login,String iddomain,Environment env){
		String email=getString("select email from users where login=? and iddomain=?",env,login,iddomain);
		return (email==null) ? "" : email;
	}
	
	/**
	 * The display name of a user of the session's domain; "" when there is none.
	 */
	public static String getUsername(String login,Environment env){
		String username=getString("select username from users where login=? and iddomain=?",env,login,env.getUserProfile().getIDDomain());
		return (username==null) ? "" : username;
	}
	
	private static String getString(String query,Environment env,String... params){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String value=null;
		try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.prepareStatement(query);
			for (int i=0;i<params.length;i++) stmt.setString(i+1, params[i]);
			rs=stmt.executeQuery();
			if (rs.next()) {
				value=rs.getString(1);
				if (value==null) value="";
			}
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
