package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.webtop.bol.OUser;
import com.evvivio.webtop.dal.WebTopDb;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * Users as the newsletter daemon reads them, on a connection of its own data source.
 */
public class UsersDb {
	
	/**
	 * The users row of the domain and login, or null if there is none.
	 */
	public static OUser selectByDomainLogin(DataSource ds, String domain, String login) throws Exception {
		Connection con = null;
		
		try {
			con = ds.getConnection();
			return WebTopDb.selectUser(con, domain, login);
			
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
}
