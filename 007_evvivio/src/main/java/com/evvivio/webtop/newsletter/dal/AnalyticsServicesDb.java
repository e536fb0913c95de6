/*
 * Each method takes a connection from the WebTop domain, runs one statement, and closes the result
 * set, statement and connection in a finally block, so they are released whether the statement
 * succeeds or throws. SQLException reaches the caller. Rows become OAnalyticsService objects
 * through OAnalyticsService.fill, which both selectAll and select use. insert calls generateId on
 * the same connection before binding, since ids come from seq_newsletter_analytics_services.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.newsletter.bol.OAnalyticsService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Data access for the analytics service definitions (newsletter_analytics_services): a Piwik base
 * URL and site id per row. insert, update and delete return the affected row count.
 */
public class AnalyticsServicesDb {
	
	/**
	 * Sorted by description. The SQL has no parameters, so a plain Statement is used.
	 */
	public static ArrayList<OAnalyticsService> selectAll(WebTopDomain wtd) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_analytics_services ORDER BY description ASC";
			con = wtd.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The list is built here, before finally closes the result set.
			return OAnalyticsService.fill(rs);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * If no row has the id, get(0) throws IndexOutOfBoundsException.
	 */
	public static OAnalyticsService select(WebTopDomain wtd, int id) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_analytics_services WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, id);
			rs = stmt.executeQuery();
			// With several rows for the id, only the first is returned.
			return OAnalyticsService.fill(rs).get(0);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * The id is drawn from the sequence and written back into the item.
	 */
	public static int insert(WebTopDomain wtd, OAnalyticsService item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "INSERT INTO newsletter_analytics_services (id,aservice,description,pw_baseurl,pw_siteid) VALUES (?,?,?,?,?)";
			con = wtd.getConnection();
			// Overwrites any id already in item, and item.id keeps the drawn value even when the
			// insert below throws.
			item.id = generateId(con);
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, item.id);
			StatementUtils.setString(stmt, 2, item.aservice);
			StatementUtils.setString(stmt, 3, item.description);
			StatementUtils.setString(stmt, 4, item.pw_baseurl);
			StatementUtils.setString(stmt, 5, item.pw_siteid);
			return stmt.executeUpdate();
			
		} finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * All four value columns are written from item, so item must carry the full row and not only
	 * the changed fields. A count of 0 means no row had item.id.
	 */
	public static int update(WebTopDomain wtd, OAnalyticsService item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE newsletter_analytics_services SET aservice=?, description=?, pw_baseurl=?, pw_siteid=? WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, item.aservice);
			StatementUtils.setString(stmt, 2, item.description);
			StatementUtils.setString(stmt, 3, item.pw_baseurl);
			StatementUtils.setString(stmt, 4, item.pw_siteid);
			// Bound last to match the WHERE placeholder, which follows the four SET placeholders.
			StatementUtils.setInt(stmt, 5, item.id);
			return stmt.executeUpdate();
			
		} finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Returns 0 when no row has the id.
	 */
	public static int delete(WebTopDomain wtd, int id) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM newsletter_analytics_services WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, id);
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
			rs = stmt.executeQuery("SELECT nextval('seq_newsletter_analytics_services')");
			// A nextval query yields exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
}
