/*
 * Keeps the mail fetchers of the PEC bridge in config.pecbridge_fetchers. Each fetcher names a
 * server, protocol and login, an address that fetched mail goes to, and a flag for deleting on
 * forward. New ids come from generateId, which draws the next value of a sequence, and insert
 * stores the item with that id. Listings are sorted by forward address and can be narrowed to one
 * context. Insert and update route SQL failures through DbUtils.proxyException, while the other
 * methods rethrow them unchanged. Every method runs one statement on a connection that the caller
 * keeps open.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.config.OPecBridgeFetcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PecBridgeFetchersDb {
	
	public static Integer generateId(Connection con) throws SQLException {
		Statement stmt=null;
		ResultSet rs=null;
		try {
			// The sequence moves forward on each call, so ids are not reused even when the insert
			// that follows fails.
			String sql="SELECT nextval('config.seq_pecbridge_fetchers')";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// Returns null only when the query yields no row, so callers that unbox the result
			// must expect that case.
			return (rs.next()) ? rs.getInt(1) : null;
		} catch(SQLException ex) {
			throw ex;
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static ArrayList<OPecBridgeFetcher> selectAll(Connection con) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// Ordering by forward_address groups the fetchers that deliver to the same address
			// next to each other.
			String sql="SELECT * FROM config.pecbridge_fetchers ORDER BY forward_address ASC";
			stmt = con.prepareStatement(sql);
			return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeFetcher.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static ArrayList<OPecBridgeFetcher> selectByContext(Connection con, String context) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// Narrows the listing to one context while keeping the same forward_address order as
			// selectAll.
			String sql="SELECT * FROM config.pecbridge_fetchers WHERE (context = ?) ORDER BY forward_address ASC";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, context);
			return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeFetcher.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static OPecBridgeFetcher select(Connection con, int fetcherId) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			String sql="SELECT * FROM config.pecbridge_fetchers WHERE (fetcher_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, fetcherId);
			// The single bean is mapped by RSUtils.toBean from the rows that match fetcher_id.
			return (OPecBridgeFetcher) RSUtils.toBean(stmt.executeQuery(), OPecBridgeFetcher.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static int insert(Connection con, OPecBridgeFetcher item) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// The nine columns here match buildPlaceholderList(9) and the setters at indexes 1 to
			// 9, so all three must change together.
			String sql="INSERT INTO config.pecbridge_fetchers (fetcher_id,context,forward_address,delete_on_forward,host,port,protocol,username,password) VALUES ("
					+ StatementUtils.buildPlaceholderList(9) + ")";
			stmt = con.prepareStatement(sql);
			// fetcherId is written as given, so it should come from generateId before this call.
			StatementUtils.setInt(stmt,1,item.fetcherId);
			StatementUtils.setString(stmt,2,item.context);
			StatementUtils.setString(stmt,3,item.forwardAddress);
			StatementUtils.setBoolean(stmt,4,item.deleteOnForward);
			StatementUtils.setString(stmt,5,item.host);
			StatementUtils.setInt(stmt,6,item.port);
			StatementUtils.setString(stmt,7,item.protocol);
			StatementUtils.setString(stmt,8,item.username);
			StatementUtils.setString(stmt,9,item.password);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			// The SQLException is handed to DbUtils.proxyException, and whatever that returns is
			// thrown, which is why the method also declares Exception.
			throw DbUtils.proxyException(ex);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}

	public static int update(Connection con, OPecBridgeFetcher item) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// fetcher_id and context are left out of SET, so an update changes only the
			// connection, forwarding and credential fields.
			String sql="UPDATE config.pecbridge_fetchers SET forward_address=?,delete_on_forward=?,host=?,port=?,protocol=?,username=?,password=? WHERE (fetcher_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt,1,item.forwardAddress);
			StatementUtils.setBoolean(stmt,2,item.deleteOnForward);
			StatementUtils.setString(stmt,3,item.host);
			StatementUtils.setInt(stmt,4,item.port);
			StatementUtils.setString(stmt,5,item.protocol);
			StatementUtils.setString(stmt,6,item.username);
			StatementUtils.setString(stmt,7,item.password);
			// The id is bound at index 8 because its placeholder follows the seven SET
			// placeholders.
			StatementUtils.setInt(stmt,8,item.fetcherId);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw DbUtils.proxyException(ex);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}

	/**
	 * Unlike insert and update, failures here are rethrown as plain SQLException without
	 * proxyException.
	 */
	public static int delete(Connection con, int fetcherId) throws SQLException {
		PreparedStatement stmt=null;
		try {
			String sql="DELETE FROM config.pecbridge_fetchers WHERE (fetcher_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, fetcherId);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static int deleteByContext(Connection con, String context) throws SQLException {
		PreparedStatement stmt=null;
		try {
			// Removes every fetcher of the context in one statement and returns the count, which
			// is 0 when none match.
			String sql="DELETE FROM config.pecbridge_fetchers WHERE (context = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, context);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
