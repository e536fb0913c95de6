/*
 * Plain holder for one poll configuration: its context, remote host, port, protocol, SSL flag,
 * remote credentials and local user. The no-argument constructor leaves every field null, and the
 * id constructor sets only pollId.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OFetchmailPoll {
	public Integer pollId;
	public String context;
	public String host;
	public Integer port;
	public String protocol;
	public Boolean ssl;
	public String remoteUser;
	public String remotePassword;
	public String localUser;
	
	public OFetchmailPoll() {
	}
	
	public OFetchmailPoll(Integer pollId) {
		this.pollId = pollId;
	}
	
	/**
	 * Reads each field from whichever row rs currently points at, mapping each field to its
	 * snake_case column.
	 */
	public OFetchmailPoll(ResultSet rs) throws Exception {
		pollId = RSUtils.getInteger(rs, "poll_id");
		context = RSUtils.getString(rs, "context");
		host = RSUtils.getString(rs, "host");
		port = RSUtils.getInteger(rs, "port");
		protocol = RSUtils.getString(rs, "protocol");
		ssl = RSUtils.getBoolean(rs, "ssl");
		remoteUser = RSUtils.getString(rs, "remote_user");
		remotePassword = RSUtils.getString(rs, "remote_password");
		localUser = RSUtils.getString(rs, "local_user");
	}
}
