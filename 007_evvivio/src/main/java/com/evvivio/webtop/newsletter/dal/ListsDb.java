/*
 * Maps newsletter_lists rows to OList objects through OList.fill for the full list, a single id
 * and a description search, and writes rows back for create, rename and removal. insert draws its
 * id with generateId on the same connection and stores it in the item before binding. insert and
 * update hand back the item they were given, while delete reports the row count. SQLException
 * reaches the caller after each finally block closes what the method opened.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.newsletter.bol.OList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Data access for the static lists (newsletter_lists); their contacts are in ListsContactsDb.
 * Every method opens its own connection of the domain and closes it.
 */
public class ListsDb {
	
	/**
	 * Alphabetical by description. With no parameters, a plain Statement is used.
	 */
	public static ArrayList<OList> selectAll(WebTopDomain wtd) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_lists ORDER BY description ASC";
			con = wtd.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The list is built before finally closes the result set.
			return OList.fill(rs);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * If no row has the id, get(0) throws IndexOutOfBoundsException.
	 */
	public static OList select(WebTopDomain wtd, int id) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_lists WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, id);
			rs = stmt.executeQuery();
			// With several rows for the id, only the first is returned.
			return OList.fill(rs).get(0);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * The description is bound as a LIKE pattern as given; the caller adds any wildcards.
	 */
	public static ArrayList<OList> selectByDescription(WebTopDomain wtd, String description) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Sorted like selectAll. For example, the pattern "News%" matches lists whose
			// description starts with News.
			String sql = "SELECT * FROM newsletter_lists WHERE description LIKE ? ORDER BY description ASC";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, description);
			rs = stmt.executeQuery();
			return OList.fill(rs);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * The id is drawn from the sequence and written back into the item, which is returned.
	 */
	public static OList insert(WebTopDomain wtd, OList item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "INSERT INTO newsletter_lists (id,description) VALUES (?,?)";
			con = wtd.getConnection();
			// Overwrites any id already in item, and item.id keeps the drawn value even if the
			// insert throws.
			item.id = generateId(con);
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, item.id);
			StatementUtils.setString(stmt, 2, item.description);
			// The row count is discarded. Returning without an exception is the only sign of
			// success.
			stmt.executeUpdate();
			return item;
			
		} finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	public static OList update(WebTopDomain wtd, OList item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE newsletter_lists SET description=? WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, item.description);
			StatementUtils.setInt(stmt, 2, item.id);
			// item is returned whether or not a row had item.id, so a count of 0 goes unreported.
			stmt.executeUpdate();
			return item;
			
		} finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Removes the list row only; its contacts are removed by ListsContactsDb.deleteByList.
	 */
	public static int delete(WebTopDomain wtd, int id) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM newsletter_lists WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, id);
			// Returns 0 when no row has the id.
			return stmt.executeUpdate();
			
		} finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Leaves the caller's connection open. Only its own statement and result set are closed here.
	 */
	public static Integer generateId(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT nextval('seq_newsletter_lists')");
			// A nextval query yields exactly one row, so next() is not checked.
			rs.next();
			return rs.getInt(1);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
}
