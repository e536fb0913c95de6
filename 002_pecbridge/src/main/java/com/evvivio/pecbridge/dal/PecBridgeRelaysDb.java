/*
 * Reads and writes config.pecbridge_relays through a JDBC Connection that the caller supplies,
 * turning rows into OPecBridgeRelay. Callers take a new id from generateId and put it in relayId
 * before insert, because the id column is bound explicitly. selectAll and selectByContext call
 * checkEnabledField first; it probes once for an enabled column and stores the result in the
 * static hasEnabled, which then decides whether disabled relays are hidden. Each statement is
 * closed in finally, and SQL errors go to the caller, except in the probe.
 */
package com.evvivio.pecbridge.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.pecbridge.bol.OPecBridgeRelay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class PecBridgeRelaysDb {

	
 /**
  * Starts as null and becomes true or false after the first probe. Every connection then reuses
  * it, and nothing here clears it.
  */
 public static Boolean hasEnabled=null;

 public static Integer generateId(Connection con) throws SQLException {
     Statement stmt = null;
     ResultSet rs = null;
     try {
         // Each call consumes a value from the sequence, even if no relay is inserted with it. If
         // no row comes back, the method returns null.
         String sql = "SELECT nextval('config.seq_pecbridge_relays')";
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
 	    	// Succeeding proves the column exists. Any SQLException, not only one caused by a
 	    	// missing column, sets false, and that value stays cached.
 	    	stmt.executeQuery("select * from config.pecbridge_relays where enabled");
    	    hasEnabled=true;
     	} catch (SQLException exc) {
    	    hasEnabled=false;
     	} finally {
     	    StatementUtils.closeQuietly(stmt);    		
     	}	 
	 }
 }
 
 
 public static List<OPecBridgeRelay> selectAll(Connection con) throws SQLException, Exception {
     PreparedStatement stmt = null;
     // This call must come first, because the hasEnabled test below would throw a
     // NullPointerException while the field is still null.
     checkEnabledField(con);
     try {
         String sql = "SELECT * FROM config.pecbridge_relays ";
         // When the column exists, the query reads "SELECT * FROM config.pecbridge_relays  WHERE
         // enabled ORDER BY matcher ASC". Otherwise it returns all relays.
         if(hasEnabled) sql+=" WHERE enabled ";
         sql+="ORDER BY matcher ASC";        
         stmt = con.prepareStatement(sql);
         return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeRelay.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }
 
 public static List<OPecBridgeRelay> selectByContext(Connection con, String context) throws SQLException, Exception {
     PreparedStatement stmt = null;
     checkEnabledField(con);
     try {
         String sql ="SELECT * FROM config.pecbridge_relays WHERE (context = ?) ";
         // With the column present, the condition becomes "WHERE (context = ?)  AND enabled",
         // still ordered by matcher.
         if(hasEnabled) sql+=" AND enabled ";
         sql+="ORDER BY matcher ASC";        
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, context);
         return RSUtils.toBeanList(stmt.executeQuery(), OPecBridgeRelay.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static OPecBridgeRelay select(Connection con, int relayId) throws SQLException, Exception {
     PreparedStatement stmt = null;
     try {
         // The enabled filter does not apply here, so a disabled relay is still returned by id.
         String sql = "SELECT * FROM config.pecbridge_relays WHERE (relay_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, relayId);
         return RSUtils.toBean(stmt.executeQuery(), OPecBridgeRelay.class);
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int insert(Connection con, OPecBridgeRelay item) throws SQLException {
     PreparedStatement stmt = null;
     try {
         // The nine placeholders line up with the nine columns bound below. webtop_profile_id,
         // auth_state and enabled are left to the table.
         String sql = "INSERT INTO config.pecbridge_relays (relay_id,context,matcher,host,port,protocol,username,password,debug) VALUES ("+StatementUtils.buildPlaceholderList(9)+")";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, item.relayId);
         StatementUtils.setString(stmt, 2, item.context);
         StatementUtils.setString(stmt, 3, item.matcher);
         StatementUtils.setString(stmt, 4, item.host);
         StatementUtils.setInt(stmt, 5, item.port);
         StatementUtils.setString(stmt, 6, item.protocol);
         StatementUtils.setString(stmt, 7, item.username);
         StatementUtils.setString(stmt, 8, item.password);
         StatementUtils.setBoolean(stmt, 9, item.debug);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int update(Connection con, OPecBridgeRelay item) throws SQLException {
     PreparedStatement stmt = null;
     try {
         // context and relay_id are not updated. relay_id only picks the row, and a count of 0
         // means no relay had that id.
         String sql = "UPDATE config.pecbridge_relays SET matcher=?,host=?,port=?,protocol=?,username=?,password=?,debug=? WHERE (relay_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setString(stmt, 1, item.matcher);
         StatementUtils.setString(stmt, 2, item.host);
         StatementUtils.setInt(stmt, 3, item.port);
         StatementUtils.setString(stmt, 4, item.protocol);
         StatementUtils.setString(stmt, 5, item.username);
         StatementUtils.setString(stmt, 6, item.password);
         StatementUtils.setBoolean(stmt, 7, item.debug);
         StatementUtils.setInt(stmt, 8, item.relayId);
         return stmt.executeUpdate();
     } catch (SQLException ex) {
         throw ex;
     } finally {
         StatementUtils.closeQuietly(stmt);
     }
 }

 public static int delete(Connection con, int relayId) throws SQLException {
     PreparedStatement stmt = null;
     try {
         String sql = "DELETE FROM config.pecbridge_relays WHERE (relay_id = ?)";
         stmt = con.prepareStatement(sql);
         StatementUtils.setInt(stmt, 1, relayId);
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
         // Deletes all relays of the context at once and returns the number removed.
         String sql = "DELETE FROM config.pecbridge_relays WHERE (context = ?)";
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
         // The WHERE clause uses webtop_profile_id, so all relays sharing that profile change
         // state together. The returned count can be 0 or several.
         String sql = "UPDATE config.pecbridge_relays SET auth_state=? WHERE (webtop_profile_id = ?)";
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
