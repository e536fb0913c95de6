/*
 * Holds one settings row for a domain, service and login: the setting id and its value, all kept
 * as strings. The ResultSet constructor copies the current row by column name, and fill uses it
 * for every remaining row. The four-argument constructor leaves value null until a caller assigns
 * it.
 */
package com.evvivio.webtop.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OServiceSetting {
	/**
	 * These column names are package-private and are the only names that the ResultSet constructor
	 * reads.
	 */
	final static String ID_DOMAIN_FIELD="iddomain";
	final static String SERVICE_FIELD="service";
	final static String LOGIN_FIELD="login";
	final static String ID_SETTING_FIELD="idsetting";
	final static String VALUE_FIELD="value";
	
	public String domain=null;
	public String service=null;
	public String login=null;
	public String setting=null;
	public String value=null;
	
	public OServiceSetting() {
		
	}
	
	public OServiceSetting(String domain, String service, String login, String setting) {
		this.domain=domain;
		this.service=service;
		this.login=login;
		this.setting=setting;
	}
	
	/**
	 * Reads the row rs is positioned on, by column name (RSUtils.toBean/toBeanList build rows
	 * through it).
	 */
	public OServiceSetting(ResultSet rs) throws SQLException {
		domain=rs.getString(ID_DOMAIN_FIELD);
		service=rs.getString(SERVICE_FIELD);
		login=rs.getString(LOGIN_FIELD);
		setting=rs.getString(ID_SETTING_FIELD);
		value=rs.getString(VALUE_FIELD);
	}
	
	/**
	 * Calls rs.next() before each read, so rows are read from the cursor's current position to the
	 * end. An empty result gives an empty list, and rs is not closed here.
	 */
	public static ArrayList<OServiceSetting> fill(ResultSet rs) throws SQLException {
		ArrayList<OServiceSetting> items=new ArrayList<>();
		
		while(rs.next()) {
			items.add(new OServiceSetting(rs));
		}
		
		return items;
	}
}
