/*
 * Reads and writes rows of the service_settings table, where each row holds one value under a key
 * scoped by domain, service and login. Every method takes a caller-supplied Connection, prepares
 * one parameterized statement, binds the arguments in placeholder order and closes what it opened
 * in a finally block. The connection itself is left open. Queries turn result rows into
 * OServiceSetting objects, and the single-row insert and update delegate to their bulk
 * counterparts, so both paths share one SQL text. No method commits or rolls back, so transaction
 * boundaries belong to the caller's connection.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.OServiceSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class ServiceSettingsDb {
	
	/**
	 * Returns the settings of one domain, service and login whose key matches an SQL LIKE pattern,
	 * sorted by key. keyLike is bound as given, so the caller supplies any wildcards: "grid.%"
	 * matches "grid.cols" and "grid.rows", while a pattern with no '%' or '_' matches only that
	 * exact key. Unlike the sibling queries, rows are mapped through RSUtils.toBeanList rather
	 * than OServiceSetting.fill.
	 */
	public static ArrayList<OServiceSetting> selectByDomainServiceLoginKeyLike(Connection con, String domainId, String serviceId, String login, String keyLike) throws SQLException, Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT " + 
				"* " +
				"FROM service_settings " +
				"WHERE (iddomain = ?) AND (service = ?) AND (login = ?)AND (idsetting LIKE ?) " +
				"ORDER BY idsetting ASC";
			
			stmt = con.prepareStatement(sql);
			// Each setString call returns the position for the next parameter, so the chain binds
			// placeholders one to four in the order they appear in the WHERE clause.
			int index = 1;
			index = StatementUtils.setString(stmt, index, domainId);
			index = StatementUtils.setString(stmt, index, serviceId);
			index = StatementUtils.setString(stmt, index, login);
			index = StatementUtils.setString(stmt, index, keyLike);
			rs = stmt.executeQuery();
			
			return RSUtils.toBeanList(rs, OServiceSetting.class);
			
		} finally {
			// Failures while closing are swallowed, so they cannot replace the result or the
			// exception coming out of the try block.
			if (rs != null) try{rs.close();} catch(SQLException ex){}
			if (stmt != null) try{stmt.close();} catch(SQLException ex){}
		}
	}
	
	/**
	 * Get settings selected by domain, service, login.
	 * @param con
	 * @param domainId
	 * @param serviceId
	 * @param login
	 * @return
	 * @throws SQLException 
	 */
	public static ArrayList<OServiceSetting> selectByDomainServiceLogin(Connection con, String domainId, String serviceId, String login) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * "
					+ "FROM service_settings "
					+ "WHERE iddomain=? AND service=? AND login=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, serviceId);
			StatementUtils.setString(stmt, 3, login);

			rs = stmt.executeQuery();
			return OServiceSetting.fill(rs);
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(rs!=null) try{ rs.close(); }catch(SQLException ex1){}
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	/**
	 * Get the settings of a key for every domain and login of a service (e.g. the newsletter
	 * daemon reads every user's "account.fout").
	 */
	public static ArrayList<OServiceSetting> selectByServiceSetting(Connection con, String serviceId, String key) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * "
					+ "FROM service_settings "
					+ "WHERE service=? AND idsetting=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, serviceId);
			StatementUtils.setString(stmt, 2, key);

			rs = stmt.executeQuery();
			return OServiceSetting.fill(rs);
			
		} finally {
			if(rs!=null) try{ rs.close(); }catch(SQLException ex1){}
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	/**
	 * Get setting selected by domain, service, login and key.
	 * @param con
	 * @param domainId
	 * @param serviceId
	 * @param login
	 * @param key
	 * @return
	 * @throws SQLException 
	 */
	public static OServiceSetting selectByDomainServiceLoginSetting(Connection con, String domainId, String serviceId, String login, String key) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * "
					+ "FROM service_settings "
					+ "WHERE iddomain=? AND service=? AND login=? AND idsetting=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, serviceId);
			StatementUtils.setString(stmt, 3, login);
			StatementUtils.setString(stmt, 4, key);

			rs = stmt.executeQuery();
			ArrayList<OServiceSetting> items = OServiceSetting.fill(rs);
			// Exactly one matching row gives that row, while zero rows and several rows both give
			// null.
			return (items.size()==1) ? items.get(0) : null;
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(rs!=null) try{ rs.close(); }catch(SQLException ex1){}
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	/**
	 * Insert a new setting row.
	 * @param con
	 * @param item
	 * @return
	 * @throws SQLException 
	 */
	public static int insert(Connection con, OServiceSetting item) throws SQLException {
		// bulkInsert takes an ArrayList, and Arrays.asList returns a fixed-size List of a
		// different class, so the item is copied into a real ArrayList to match the signature.
		return bulkInsert(con, new ArrayList<>(Arrays.asList(item)));
	}
	
	/**
	 * Insert new setting rows.
	 * @param con
	 * @param items
	 * @return
	 * @throws SQLException 
	 */
	public static int bulkInsert(Connection con, ArrayList<OServiceSetting> items) throws SQLException {
		PreparedStatement stmt = null;
		int ret = 0;
		
		try {
			String query = "INSERT INTO service_settings "
					+ "(iddomain,service,login,idsetting,value) "
					+ "VALUES (?,?,?,?,?)";
			// One prepared statement is reused for all items, and each item runs as its own
			// execution rather than in a batch. ret therefore sums the per-row counts: three new
			// rows give 3, and an empty list still prepares the statement and returns 0. If a
			// later row fails, rows already inserted stay unless the caller's connection rolls
			// them back.
			stmt = con.prepareStatement(query);
			
			for(OServiceSetting item : items) {
				StatementUtils.setString(stmt, 1, item.domain);
				StatementUtils.setString(stmt, 2, item.service);
				StatementUtils.setString(stmt, 3, item.login);
				StatementUtils.setString(stmt, 4, item.setting);
				StatementUtils.setString(stmt, 5, item.value);
				// executeUpdate returns the number of rows affected, which is added to the running
				// total.
				ret += stmt.executeUpdate();
			}
			return ret;
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	/**
	 * Update a setting value.
	 * @param con
	 * @param item
	 * @return
	 * @throws SQLException 
	 */
	public static int update(Connection con, OServiceSetting item) throws SQLException {
		// Wraps the one item in a single-element list so the update runs through the same SQL and
		// binding as bulkUpdate.
		ArrayList<OServiceSetting> items = new ArrayList<>(1);
		items.add(item);
		return bulkUpdate(con, items);
	}
	
	/**
	 * Sets the stored value of each item's existing row, matched by domain, service, login and
	 * key. The returned total counts only rows that existed, so an item with no stored row adds 0
	 * and is not created. A caller can compare the total with items.size() to find items that need
	 * an insert instead.
	 */
	public static int bulkUpdate(Connection con, ArrayList<OServiceSetting> items) throws SQLException {
		PreparedStatement stmt = null;
		int ret = 0;
		
		try {
			String sql = "UPDATE service_settings SET value=? "
					+ "WHERE iddomain=? AND service=? AND login=? AND idsetting=?";
			stmt = con.prepareStatement(sql);
			
			for(OServiceSetting item : items) {
				// value is bound first because its SET placeholder comes before the four key
				// placeholders of the WHERE clause.
				StatementUtils.setString(stmt, 1, item.value);
				StatementUtils.setString(stmt, 2, item.domain);
				StatementUtils.setString(stmt, 3, item.service);
				StatementUtils.setString(stmt, 4, item.login);
				StatementUtils.setString(stmt, 5, item.setting);
				ret += stmt.executeUpdate();
			}
			return ret;
			
		} catch(SQLException ex) {
			throw ex;
		
		} finally {
			if (stmt != null) try{stmt.close();} catch(SQLException ex){}
		}
	}
	
	/**
	 * Delete all setting rows related to a specific domain-service pair.
	 * @param con
	 * @param domainId
	 * @param serviceId
	 * @throws SQLException 
	 */
	public static void deleteByDomainService(Connection con, String domainId, String serviceId) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// Removes the settings of every login for this domain and service, and the
			// affected-row count is discarded.
			String sql = "DELETE FROM service_settings WHERE iddomain=? AND service=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, serviceId);
			stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if (stmt != null) try{stmt.close();} catch(SQLException ex){}
		}
	}
	
	/**
	 * Delete all setting rows related to a specific domain-service-login tuple.
	 * @param con
	 * @param domainId
	 * @param serviceId
	 * @param login
	 * @throws SQLException 
	 */
	public static void deleteByDomainServiceLogin(Connection con, String domainId, String serviceId, String login) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM service_settings WHERE iddomain=? AND service=? AND login=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, domainId);
			StatementUtils.setString(stmt, 2, serviceId);
			StatementUtils.setString(stmt, 3, login);
			stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if (stmt != null) try{stmt.close();} catch(SQLException ex){}
		}
	}
	
	/**
	 * Another name for deleteByDomainServiceLoginKey; it returns the number of rows removed, 0
	 * when nothing matched.
	 */
	public static int deleteByDomainServiceLoginSetting(Connection con, String domainId, String serviceId, String login, String key) throws SQLException {
		return deleteByDomainServiceLoginKey(con, domainId, serviceId, login, key);
	}
	
	public static int deleteByDomainServiceLoginKey(Connection con, String domainId, String serviceId, String login, String key) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM service_settings WHERE (iddomain = ?) AND (service = ?) AND (login = ?) AND (idsetting = ?)";
			
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, domainId);
			index = StatementUtils.setString(stmt, index, serviceId);
			index = StatementUtils.setString(stmt, index, login);
			index = StatementUtils.setString(stmt, index, key);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	/**
	 * Deletes the keys of one domain, service and login that match an SQL LIKE pattern, where '%'
	 * matches any run of characters and '_' any single character. An underscore in the pattern
	 * therefore also matches other characters: "a_b%" removes "a_b1" and also "axb1".
	 */
	public static int deleteByDomainServiceLoginKeyLike(Connection con, String domainId, String serviceId, String login, String likeKey) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM service_settings WHERE (iddomain = ?) AND (service = ?) AND (login = ?) AND (idsetting LIKE ?)";
			
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, domainId);
			index = StatementUtils.setString(stmt, index, serviceId);
			index = StatementUtils.setString(stmt, index, login);
			index = StatementUtils.setString(stmt, index, likeKey);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}		
	}
}
