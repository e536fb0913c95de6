/*
 * Maps an alias name to an address within a context, as a plain holder for one row; the id
 * constructor fills only the id.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OVirtualAlias {
	public Integer virtualAliasId;
	public String context;
	public String name;
	public String address;
	
	public OVirtualAlias() {
	}
	
	/**
	 * The primitive int is autoboxed into the Integer field, so this constructor cannot produce a
	 * null id.
	 */
	public OVirtualAlias(int virtualAliasId) {
		this.virtualAliasId = virtualAliasId;
	}
	
	public OVirtualAlias(ResultSet rs) throws Exception {
		virtualAliasId = RSUtils.getInteger(rs, "virtual_alias_id");
		context = RSUtils.getString(rs, "context");
		name = RSUtils.getString(rs, "name");
		address = RSUtils.getString(rs, "address");
	}
}
