package com.evvivio.webtop.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * User identified by domain and login, with a display user name, a mail user name and its type
 * ('G' for a group).
 */
public class OUser implements Cloneable {
	public static final String ID_DOMAIN_FIELD="iddomain";
	public static final String LOGIN_FIELD="login";
	public static final String USERNAME_FIELD="username";
	public static final String MAIL_USERNAME_FIELD="mailusername";
	public static final String USER_TYPE_FIELD="user_type";
	
	public String domain=null;
	public String login=null;
	public String username=null;
	public String mailusername=null;
	public String type=null;
	
	public OUser() {
		
	}
	
	public OUser(String domain, String login) {
		this.domain=domain;
		this.login=login;
	}
	
	/**
	 * Reads the users row rs is positioned on (RSUtils.toBean/toBeanList build rows through it).
	 */
	public OUser(ResultSet rs) throws SQLException {
		domain=rs.getString(ID_DOMAIN_FIELD);
		login=rs.getString(LOGIN_FIELD);
		username=rs.getString(USERNAME_FIELD);
		mailusername=rs.getString(MAIL_USERNAME_FIELD);
		type=rs.getString(USER_TYPE_FIELD);
	}
	
	/**
	 * Reads the result set to its end; empty input gives an empty list.
	 */
	public static ArrayList<OUser> fill(ResultSet rs) throws SQLException {
		ArrayList<OUser> items=new ArrayList<>();
		OUser item=null;
		
		while(rs.next()) {
			item=new OUser();
			item.domain=rs.getString(ID_DOMAIN_FIELD);
			item.login=rs.getString(LOGIN_FIELD);
			item.username=rs.getString(USERNAME_FIELD);
			item.mailusername=rs.getString(MAIL_USERNAME_FIELD);
			item.type=rs.getString(USER_TYPE_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
	
	/**
	 * Returns a new OUser holding the same five values. Later changes to either object's fields do
	 * not affect the other.
	 */
	public Object Clone() {
		OUser item=new OUser();
		item.domain=domain;
		item.login=login;
		item.username=username;
		item.mailusername=mailusername;
		item.type=type;
		
		return item;
	}
}
