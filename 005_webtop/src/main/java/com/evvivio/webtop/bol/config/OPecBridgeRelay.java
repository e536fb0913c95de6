/*
 * Plain holder for one relay configuration: context, matcher, the target host, port, protocol and
 * login, and a debug flag. With no arguments every field stays null, and with an id only relayId
 * is set.
 */
package com.evvivio.webtop.bol.config;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OPecBridgeRelay {
	public Integer relayId;
	public String context;
	public String matcher;
	public String host;
	public Integer port;
	public String protocol;
	public String username;
	public String password;
	public Boolean debug;
	
	public OPecBridgeRelay() {
	}
	
	public OPecBridgeRelay(Integer relayId) {
		this.relayId = relayId;
	}
	
	/**
	 * Copies each column of the current row of rs into the matching field.
	 */
	public OPecBridgeRelay(ResultSet rs) throws Exception {
		relayId = RSUtils.getInteger(rs, "relay_id");
		context = RSUtils.getString(rs, "context");
		matcher = RSUtils.getString(rs, "matcher");
		host = RSUtils.getString(rs, "host");
		port = RSUtils.getInteger(rs, "port");
		protocol = RSUtils.getString(rs, "protocol");
		username = RSUtils.getString(rs, "username");
		password = RSUtils.getString(rs, "password");
		debug = RSUtils.getBoolean(rs, "debug");
	}
}
