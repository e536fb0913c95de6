/*
 * Reads and writes rows of newsletter_exclusions, where each row pairs a list_key with an email.
 * Every method works on a connection the caller supplies and leaves it open, closing only the
 * statement and result set it created. viewByKey maps matching rows to JsExclusion beans through
 * RSUtils, while selectByKey hands the result set to OExclusion.fillAsHashSet to collect them into
 * a set.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.newsletter.bol.JsExclusion;
import com.evvivio.webtop.newsletter.bol.OExclusion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class ExclusionsDb {
	
	/**
	 * The result set is never closed here; under JDBC, closing the statement in finally also
	 * closes its current result set.
	 */
	public static ArrayList<JsExclusion> viewByKey(Connection con, String key) throws Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM newsletter_exclusions WHERE (list_key = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, key);
			return RSUtils.toBeanList(stmt.executeQuery(), JsExclusion.class);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static HashSet<String> selectByKey(Connection con, String key) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_exclusions WHERE (list_key = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, key);
			rs = stmt.executeQuery();
			return OExclusion.fillAsHashSet(rs);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Returns the executeUpdate row count, which is 1 for a single inserted pair.
	 */
	public static int insert(Connection con, OExclusion item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "INSERT INTO newsletter_exclusions (list_key,email) VALUES (?,?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, item.listKey);
			StatementUtils.setString(stmt, 2, item.email);
			return stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * A pair that has no row is not an error: the statement affects zero rows and nothing is
	 * returned.
	 */
	public static void delete(Connection con, String listKey, String email) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM newsletter_exclusions WHERE (list_key = ?) AND (email = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, listKey);
			StatementUtils.setString(stmt, 2, email);
			stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
