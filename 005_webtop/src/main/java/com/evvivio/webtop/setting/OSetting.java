/*
 * Holds one setting as service, key and value, built directly or from the current ResultSet row,
 * whose idsetting column packs service and key together.
 */
package com.evvivio.webtop.setting;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;

public class OSetting {
	static final String KEY_FIELD="idsetting";
	static final String VALUE_FIELD="value";
	
	public String service = null;
	public String key = null;
	public String value = null;
	
	public OSetting(){
	}
	
	public OSetting(String service, String key, String value){
		this.service=service;
		this.key=key;
		this.value=value;
	}
	
	public OSetting(ResultSet rs) throws Exception{
		String realkey = rs.getString(KEY_FIELD);
		// A null or empty stored key skips parsing and leaves service and key null, while value is
		// still read.
		if (!StringUtils.isEmpty(realkey)) {
			if (!StringUtils.contains(realkey, ".")) throw new Exception("Provided key must contain at least a dot.");
			// The stored key has the form "service.key"
			String[] tokens = StringUtils.split(realkey, ".", 2);
			// The split limit of 2 keeps later dots in the key: "mail.smtp.host" gives service
			// "mail" and key "smtp.host".
			this.service = tokens[0];
			this.key = tokens[1];
		}
		this.value = rs.getString(VALUE_FIELD);
	}
	
}
