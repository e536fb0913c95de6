/*
 * Holds one analytics service entry: an integer id, a service name, a description and two text
 * values read from the pw_baseurl and pw_siteid columns. fill builds one object for each remaining
 * ResultSet row and does not close rs.
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OAnalyticsService {
	final static String ID_FIELD="id";
	final static String SERVICE_FIELD="aservice";
	final static String DESCRIPTION_FIELD="description";
	final static String PIWIK_BASE_URL_FIELD="pw_baseurl";
	final static String PIWIK_SITE_ID_FIELD="pw_siteid";
	
	public Integer id=null;
	public String aservice=null;
	public String description=null;
	public String pw_baseurl=null;
	public String pw_siteid=null;
        
        public OAnalyticsService() {
	}
	
	public OAnalyticsService(Integer id) {
		this.id=id;
	}
	
	public static ArrayList<OAnalyticsService> fill(ResultSet rs) throws SQLException {
		ArrayList<OAnalyticsService> items=new ArrayList<>();
		OAnalyticsService item=null;
		
		while(rs.next()) {
			// getInt maps SQL NULL to 0, so every filled object has a non-null id. The site id
			// stays a string and is never parsed.
			item=new OAnalyticsService(rs.getInt(ID_FIELD));
			item.aservice=rs.getString(SERVICE_FIELD);
			item.description=rs.getString(DESCRIPTION_FIELD);
			item.pw_baseurl=rs.getString(PIWIK_BASE_URL_FIELD);
			item.pw_siteid=rs.getString(PIWIK_SITE_ID_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
}
