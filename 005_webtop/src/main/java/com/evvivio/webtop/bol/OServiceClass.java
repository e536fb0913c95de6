package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

/**
 * A row of serviceclasses: a service name and either the class implementing it or, for a
 * service shown as an outside page, its url (urlauth 'Y' = credentials appended).
 */
public class OServiceClass {
	public String name;
	public String className;
	public String url;
	public String urlAuth;
	public String oldname;
	public Integer order;
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public OServiceClass(ResultSet rs) throws Exception {
		name = RSUtils.getString(rs, "name");
		className = RSUtils.getString(rs, "classname");
		url = RSUtils.getString(rs, "url");
		urlAuth = RSUtils.getString(rs, "urlauth");
		oldname = RSUtils.getString(rs, "oldname");
		order = RSUtils.getInteger(rs, "order");
	}
}
