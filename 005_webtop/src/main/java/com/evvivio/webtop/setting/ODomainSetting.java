/*
 * Domain-scoped setting: adds a domain id to the inherited service, key and value.
 */
package com.evvivio.webtop.setting;

import java.sql.ResultSet;

public class ODomainSetting extends OSetting {
	static final String DOMAIN_ID_FIELD="iddomain";
	
	public String domain = null;
	
	public ODomainSetting(){
	}
	
	public ODomainSetting(String domain, String service, String key, String value){
		super(service, key, value);
		this.domain=domain;
	}
	
	public ODomainSetting(ResultSet rs) throws Exception{
		super(rs);
		// Runs after the base constructor, so a key without a dot throws before the domain column
		// is read.
		domain = rs.getString(DOMAIN_ID_FIELD);
	}	
	
}
