/*
 * Manages group membership links in the groups_users table. Each row ties a user login to a group
 * login within a domain and carries a numeric uid. generateId draws the next uid from the
 * seq_groups_users sequence, so a caller can set item.uid before insert. The select methods list
 * links from either the group side or the user side. The delete methods remove a single link, all
 * links of a user, or all links of a group. Every method works on the caller's connection and
 * closes only its own statement and result set.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.OGroupUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class GroupsUsersDb {
	
	/**
	 * Each call consumes one sequence value, even if the id is never used in an insert.
	 */
	public static Integer generateId(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			// nextval is PostgreSQL-style sequence syntax, so this query needs a database that
			// supports it.
			String sql = "SELECT nextval('seq_groups_users')";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// Returns null only when the query returns no row. Otherwise it returns the first
			// column of the single row.
			return (rs.next()) ? rs.getInt(1) : null;
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Gets all user-links involving passed group.
	 * @param con The connection.
	 * @param iddomain The domain identifier.
	 * @param grouplogin The group login.
	 * @return The list of links.
	 * @throws Exception a generic exception.
	 */
	public static ArrayList<OGroupUser> selectByDomainGroupLogin(Connection con, String iddomain, String grouplogin) throws Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM groups_users WHERE (iddomain = ?) AND (grouplogin = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, iddomain);
			StatementUtils.setString(stmt, 2, grouplogin);
			// The result set is released when the statement is closed in finally.
			return RSUtils.toBeanList(stmt.executeQuery(), OGroupUser.class);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Gets all group-links involving passed user.
	 * @param con The connection.
	 * @param iddomain The domain identifier.
	 * @param userlogin The user login.
	 * @return The list of links.
	 * @throws Exception a generic exception.
	 */
	public static ArrayList<OGroupUser> selectByDomainUserLogin(Connection con, String iddomain, String userlogin) throws Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM groups_users WHERE (iddomain = ?) AND (userlogin = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, iddomain);
			StatementUtils.setString(stmt, 2, userlogin);
			return RSUtils.toBeanList(stmt.executeQuery(), OGroupUser.class);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * uid is bound as given and is not generated by the insert, so it must be set beforehand, for
	 * example from generateId.
	 */
	public static int insert(Connection con, OGroupUser item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// buildPlaceholderList(4) supplies four markers that match the column list, and the
			// four bindings below follow that same order.
			String sql = "INSERT INTO groups_users (uid,iddomain,grouplogin,userlogin) VALUES (" + StatementUtils.buildPlaceholderList(4) + ")";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setInt(stmt, index, item.uid);
			index = StatementUtils.setString(stmt, index, item.iddomain);
			index = StatementUtils.setString(stmt, index, item.grouplogin);
			index = StatementUtils.setString(stmt, index, item.userlogin);
			
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Removes only the link matching all three of domain, group and user. Returns the number of
	 * rows deleted, which is 0 when no such link exists.
	 */
	public static int deleteByDomainGroupLoginUserLogin(Connection con, String domainId, String groupLogin, String userLogin) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM groups_users WHERE (iddomain = ?) AND (grouplogin = ?)AND (userlogin = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, groupLogin);
			StatementUtils.setString(stmt, 3, userLogin);
			
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Removes every group link of one user in the domain and returns how many rows were deleted.
	 */
	public static int deleteByDomainUserLogin(Connection con, String domainId, String userLogin) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM groups_users WHERE (iddomain = ?) AND (userlogin = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, userLogin);
			
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Removes every user link of one group in the domain and returns how many rows were deleted.
	 */
	public static int deleteByDomainGroupLogin(Connection con, String domainId, String groupLogin) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM groups_users WHERE (iddomain = ?) AND (grouplogin = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, groupLogin);
			
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
