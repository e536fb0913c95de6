/*
 * Reads the domains table: every enabled domain in display order, or one domain by id. Both
 * methods use the caller's connection and close only the statement they create.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.ODomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class DomainsDb {
	
	public static ArrayList<ODomain> selectEnabled(Connection con) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			// order is quoted because it is a reserved SQL word. Only rows whose enabled column
			// holds 'T' are returned, sorted ascending by that column.
			String sql = "SELECT * FROM domains WHERE (enabled = 'T') ORDER BY \"order\" ASC";
			stmt = con.prepareStatement(sql);
			// The result set is not closed separately. Under JDBC, closing the statement in
			// finally also closes its result set.
			return RSUtils.toBeanList(stmt.executeQuery(), ODomain.class);
			
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException ex) {}
		}
	}
	
	public static ODomain select(Connection con, String domainId) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM domains WHERE (iddomain = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			return RSUtils.toBean(stmt.executeQuery(), ODomain.class);
			
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
