/*
 * Plain holder for one fetcher configuration: context, forward address and delete flag, plus the
 * host, port, protocol and login used to reach the mailbox. The empty constructor leaves all
 * fields null, and the id constructor sets only fetcherId.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OPecBridgeFetcher {
	public Integer fetcherId;
	public String context;
	public String forwardAddress;
	public Boolean deleteOnForward;
	public String host;
	public Integer port;
	public String protocol;
	public String username;
	public String password;
	
	public OPecBridgeFetcher() {
	}
	
	public OPecBridgeFetcher(Integer fetcherId) {
		this.fetcherId = fetcherId;
	}
	
	/**
	 * Fills every field from the row rs currently points at, using the snake_case column names.
	 */
	public OPecBridgeFetcher(ResultSet rs) throws Exception {
		fetcherId = RSUtils.getInteger(rs, "fetcher_id");
		context = RSUtils.getString(rs, "context");
		forwardAddress = RSUtils.getString(rs, "forward_address");
		deleteOnForward = RSUtils.getBoolean(rs, "delete_on_forward");
		host = RSUtils.getString(rs, "host");
		port = RSUtils.getInteger(rs, "port");
		protocol = RSUtils.getString(rs, "protocol");
		username = RSUtils.getString(rs, "username");
		password = RSUtils.getString(rs, "password");
	}
}
