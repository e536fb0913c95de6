/*
 * Adds and removes rows of config.domain_names. Each method prepares one statement on the caller's
 * connection, binds the name and returns the affected row count.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.config.ODomainName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DomainNamesDb {
	
	public static int insert(Connection con, ODomainName item) throws SQLException {
		PreparedStatement stmt=null;
		try {
			String sql="INSERT INTO config.domain_names (name) VALUES (" + StatementUtils.buildPlaceholderList(1) + ")";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, item.name);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static int delete(Connection con, String name) throws SQLException {
		PreparedStatement stmt=null;
		try {
			// Rows match on the exact name, so the returned count is 0 when no such name is
			// stored.
			String sql="DELETE FROM config.domain_names WHERE (name = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, name);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
