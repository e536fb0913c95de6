package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

/**
 * A row of workgroups: user groupname shares with login. The contacts, calendar, tasks and mail
 * columns hold the per-service right as text (F = none, Y = read/write, R = read only).
 */
public class OWorkgroup {
	public String iddomain;
	public String groupname;
	public String login;
	public String description;
	public String contacts;
	public String calendar;
	public String tasks;
	public String mail;
	public String resource;
	public String parameters;
	public String allert;
	
	public OWorkgroup(String iddomain, String groupname, String login) {
		this.iddomain = iddomain;
		this.groupname = groupname;
		this.login = login;
	}
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public OWorkgroup(ResultSet rs) throws Exception {
		iddomain = RSUtils.getString(rs, "iddomain");
		groupname = RSUtils.getString(rs, "groupname");
		login = RSUtils.getString(rs, "login");
		description = RSUtils.getString(rs, "description");
		contacts = RSUtils.getString(rs, "contacts");
		calendar = RSUtils.getString(rs, "calendar");
		tasks = RSUtils.getString(rs, "tasks");
		mail = RSUtils.getString(rs, "mail");
		resource = RSUtils.getString(rs, "resource");
		parameters = RSUtils.getString(rs, "parameters");
		allert = RSUtils.getString(rs, "allert");
	}
}
