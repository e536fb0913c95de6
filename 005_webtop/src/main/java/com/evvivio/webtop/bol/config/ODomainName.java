/*
 * Holds a single domain name, set directly or read from the name column of a row.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class ODomainName {
	public String name;
	
	public ODomainName(String name) {
		this.name = name;
	}
	
	public ODomainName(ResultSet rs) throws Exception {
		this.name = RSUtils.getString(rs, "name");
	}
}
