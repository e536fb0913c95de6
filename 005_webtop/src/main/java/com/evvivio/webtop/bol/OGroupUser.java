package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

/**
 * A row of groups_users: user userlogin is a member of group grouplogin in domain iddomain.
 */
public class OGroupUser {
	public Integer uid;
	public String iddomain;
	public String grouplogin;
	public String userlogin;
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public OGroupUser(ResultSet rs) throws Exception {
		uid = RSUtils.getInteger(rs, "uid");
		iddomain = RSUtils.getString(rs, "iddomain");
		grouplogin = RSUtils.getString(rs, "grouplogin");
		userlogin = RSUtils.getString(rs, "userlogin");
	}
}
