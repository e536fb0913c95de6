/*
 * Holds one list definition keyed by an integer id: a description, a driver class name, a source
 * URL, a username, a password and SQL text. fill reads each remaining ResultSet row by column
 * name. Field and column names differ, for example url comes from sourceurl and sql comes from
 * sqlphrase.
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ODsList {
	final static String ID_FIELD="id";
	final static String DESCRIPTION_FIELD="description";
	final static String DRIVER_FIELD="driverclassname";
	final static String USERNAME_FIELD="username";
	final static String PASSWORD_FIELD="password";
	final static String URL_FIELD="sourceurl";
	final static String SQL_FIELD="sqlphrase";
	
	public Integer id=null;
	public String description=null;
	public String driver=null;
	public String url=null;
	public String username=null;
	public String password=null;
	public String sql=null;
	
	public ODsList() {
	}
	
	public ODsList(Integer id) {
		this.id=id;
	}
	
	public static ArrayList<ODsList> fill(ResultSet rs) throws SQLException {
		ArrayList<ODsList> items=new ArrayList<>();
		ODsList item=null;
		
		while(rs.next()) {
			// getInt turns SQL NULL into 0, so filled objects always have a non-null id.
			// OExclusion.buildKey(list) relies on that because it calls id.toString().
			item=new ODsList(rs.getInt("id"));
			item.description=rs.getString(DESCRIPTION_FIELD);
			item.driver=rs.getString(DRIVER_FIELD);
			item.username=rs.getString(USERNAME_FIELD);
			item.password=rs.getString(PASSWORD_FIELD);
			item.url=rs.getString(URL_FIELD);
			item.sql=rs.getString(SQL_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
}
