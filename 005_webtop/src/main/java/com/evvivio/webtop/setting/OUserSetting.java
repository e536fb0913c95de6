/*
 * Maps rows of a user-setting query to plain objects, with domain, service, login and setting key
 * each read from its own column rather than packed together as in OSetting.
 */
package com.evvivio.webtop.setting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OUserSetting {
	static final String ID_DOMAIN_FIELD="iddomain";
	static final String SERVICE_FIELD="service";
	static final String LOGIN_FIELD="login";
	static final String ID_SETTING_FIELD="idsetting";
	static final String VALUE_FIELD="value";

	public String domain = null;
	public String service = null;
	public String user = null;
	public String key = null;
	public String value = null;
	
	public OUserSetting(){
	}
	
	/**
	 * Sets no value, so value stays null.
	 */
	public OUserSetting(String domain, String service, String user, String key){
		this.domain=domain;
		this.service=service;
		this.user=user;
		this.key=key;
	}
	
	/**
	 * Reads only the row the cursor is on; the caller must have positioned it first, as fill does
	 * with next().
	 */
	public OUserSetting(ResultSet rs) throws SQLException{
		this.domain = rs.getString(ID_DOMAIN_FIELD);
		this.service = rs.getString(SERVICE_FIELD);
		this.user = rs.getString(LOGIN_FIELD);
		this.key = rs.getString(ID_SETTING_FIELD);
		this.value = rs.getString(VALUE_FIELD);
	}	
	
	public static ArrayList<OUserSetting> fill(ResultSet rs) throws SQLException{
		ArrayList<OUserSetting> items = new ArrayList<>();		
		// Starts from the cursor's current position and consumes the rest of the result; an empty
		// result gives an empty list, not null.
		while(rs.next()){
			items.add(new OUserSetting(rs));
		}		
		return items;
	}
	
}
