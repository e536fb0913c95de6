/*
 * Reads and writes config.pecbridge_fetchers through a JDBC Connection that the caller supplies,
 * mapping rows to OPecBridgeFetcher. New ids come from generateId and must be set on the item
 * before insert, which writes fetcher_id explicitly. Both list queries first call
 * checkEnabledField, which probes once whether the table has an enabled column and caches the
 * answer in the static hasEnabled; when the column exists, only enabled rows are returned.
 * Statements are closed in finally, and SQL errors reach the caller, except in the probe.
 */
package com.evvivio.pecbridge.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.pecbridge.bol.OPecBridgeFetcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class PecBridgeFetchersDb {
	
 /**
  * Null until the first probe, then true or false. It is shared by every connection, and no code
  * here resets it.
  */
 public static Boolean hasEnabled=null;
 
 public static Integer generateId(Connection con) throws SQLException {
     Statement stmt = null;
     ResultSet rs = null;
     try {
         // nextval advances the sequence on every call, even if the id is never inserted. If the
         // query returns no row, the method yields null.
         String sql = "SELECT nextval('config.seq_pecbridge_fetchers')";
         stmt = con.createStatement();
         rs = stmt.executeQuery(sql);
         return rs.next() ? rs.getInt(1) : null;
     } catch (SQLException ex) {
         throw ex;
     } finally {
         RSUtils.closeQuietly(rs);
         StatementUtils.closeQuietly(stmt);
     }
 }
 
 public static void checkEnabledField(Connection con) {
	 if(hasEnabled==null) {
 	 	Statement stmt = null;
     	try {
     	    stmt = con.createStatement();
 	    	// The query only tests whether the column exists. Any SQLException, whatever its
 	    	// cause, records false, and that answer is cached like a real one.
 	    	stmt.executeQuery("select * from config.pecbridge_fetchers where enabled");
    	    hasEnabled=true;
     	} catch (SQLException exc) {
    	    hasEnabled=false;
     	} finally {
     	    StatementUtils.closeQuietly(stmt);    		
     	}	 
	 }
 }
 
 
 public static List<OPecBridgeFetcher> selectAll(Connection con) throws SQLException, Exception {
     PreparedStatement stmt = null;
     // This must run before the hasEnabled check below, because unboxing a still-null hasEnabled
     // would throw a NullPointerException.
     checkEnabledField(con);
     try {
         String sql = "SELECT * FROM config.pecbridge_fetchers ";
         // With the column present, the text becomes "SELECT * FROM config.pecbridge_fetchers
         // WHERE enabled ORDER BY forward_address ASC". Without it, every row is listed.
         if(hasEnabled) sql+=" WHERE enabled ";
         sql+="ORDER BY forward_address ASC";
         stmt = con.prepareStatement(sql);
         return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeFetcher.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }
 
 public static List<OPecBridgeFetcher> selectByContext(Connection con, String context) throws SQLException, Exception {
     PreparedStatement stmt = null;
     checkEnabledField(con);
     try {
         String sql ="SELECT * FROM config.pecbridge_fetchers WHERE (context = ?) ";
         // The filter is appended after the context condition, giving "WHERE (context = ?)  AND
         // enabled ORDER BY forward_address ASC".
         if(hasEnabled) sql+=" AND enabled ";
         sql+="ORDER BY forward_address ASC";        
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, context);
         return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeFetcher.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static OPecBridgeFetcher select(Connection con, int fetcherId) throws SQLException, Exception {
     PreparedStatement stmt = null;
     try {
         // There is no enabled filter here, so a disabled fetcher can still be loaded by its id.
         String sql = "SELECT * FROM config.pecbridge_fetchers WHERE (fetcher_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, fetcherId);
         return RSUtils.toBean(stmt.executeQuery(), OPecBridgeFetcher.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int insert(Connection con, OPecBridgeFetcher item) throws SQLException, Exception {
     PreparedStatement stmt = null;
     try {
         // The nine placeholders match the nine columns bound below, in order. webtop_profile_id,
         // auth_state and enabled are not written, so they get whatever the table supplies.
         String sql = "INSERT INTO config.pecbridge_fetchers (fetcher_id,context,forward_address,delete_on_forward,host,port,protocol,username,password) VALUES ("+StatementUtils.buildPlaceholderList(9)+")";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, item.fetcherId);
         StatementUtils.setString(stmt, 2, item.context);
         StatementUtils.setString(stmt, 3, item.forwardAddress);
         StatementUtils.setBoolean(stmt, 4, item.deleteOnForward);
         StatementUtils.setString(stmt, 5, item.host);
         StatementUtils.setInt(stmt, 6, item.port);
         StatementUtils.setString(stmt, 7, item.protocol);
         StatementUtils.setString(stmt, 8, item.username);
         StatementUtils.setString(stmt, 9, item.password);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int update(Connection con, OPecBridgeFetcher item) throws SQLException, Exception {
     PreparedStatement stmt = null;
     try {
         // context and fetcher_id are never changed. The id only selects the row, and the returned
         // count is 0 when no row matches.
         String sql = "UPDATE config.pecbridge_fetchers SET forward_address=?,delete_on_forward=?,host=?,port=?,protocol=?,username=?,password=? WHERE (fetcher_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, item.forwardAddress);
         StatementUtils.setBoolean(stmt, 2, item.deleteOnForward);
         StatementUtils.setString(stmt, 3, item.host);
         StatementUtils.setInt(stmt, 4, item.port);
         StatementUtils.setString(stmt, 5, item.protocol);
         StatementUtils.setString(stmt, 6, item.username);
         StatementUtils.setString(stmt, 7, item.password);
         StatementUtils.setInt(stmt, 8, item.fetcherId);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }
public static int delete(Connection con, int fetcherId) throws SQLException {
     PreparedStatement stmt = null;
     try {
         String sql = "DELETE FROM config.pecbridge_fetchers WHERE (fetcher_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, fetcherId);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int deleteByContext(Connection con, String context) throws SQLException {
     PreparedStatement stmt = null;
     try {
         // Removes every fetcher of the context and returns how many rows were deleted, which is 0
         // if none matched.
         String sql = "DELETE FROM config.pecbridge_fetchers WHERE (context = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, context);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 /*
  * Authentication state
  */
 
 public static int updateAuthState(Connection con, String wetopProfileId, String state) throws SQLException, Exception {
     PreparedStatement stmt = null;
     try {
         // Rows are matched by webtop_profile_id rather than fetcher_id, so every fetcher sharing
         // that profile gets the same state. The returned count may be 0 or more than 1.
         String sql = "UPDATE config.pecbridge_fetchers SET auth_state=? WHERE (webtop_profile_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, state);
         StatementUtils.setString(stmt, 2, wetopProfileId);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }
 
}
