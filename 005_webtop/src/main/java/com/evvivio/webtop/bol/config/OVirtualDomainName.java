/*
 * Pairs a primary domain name with a virtual name inside a context, as a plain holder for one row;
 * unset fields stay null.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OVirtualDomainName {
	public Integer virtualDomainNameId;
	public String context;
	public String primaryName;
	public String virtualName;
	
	public OVirtualDomainName() {
	}
	
	public OVirtualDomainName(int virtualDomainNameId) {
		this.virtualDomainNameId = virtualDomainNameId;
	}
	
	/**
	 * Reads the id, context and both names from the row rs currently points at.
	 */
	public OVirtualDomainName(ResultSet rs) throws Exception {
		virtualDomainNameId = RSUtils.getInteger(rs, "virtual_domain_name_id");
		context = RSUtils.getString(rs, "context");
		primaryName = RSUtils.getString(rs, "primary_name");
		virtualName = RSUtils.getString(rs, "virtual_name");
	}
}
