/*
 * Reads and writes the settings table, which holds one value per key with no domain or login
 * scope. Keys there are service-qualified: selectByServiceKey, insert and update each join the
 * service id and key with a dot, while selectByKey and deleteByKey take the already joined key.
 * Each method prepares a parameterized statement on the caller's connection and closes only that
 * statement.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.setting.OSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

public class SettingsDb {
	
	public static OSetting selectByKey(Connection con, String key) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM settings WHERE (idsetting = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, key);
			// Closing the statement in the finally block also closes the ResultSet it produced, as
			// JDBC requires, so no separate close is needed here.
			return RSUtils.toBean(stmt.executeQuery(), OSetting.class);
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static OSetting selectByServiceKey(Connection con, String serviceId, String key) throws SQLException, Exception {
		// Builds the stored key from its parts, for example service "mail" and key "port" give
		// "mail.port". insert and update build it the same way, so a row they write is found here.
		return selectByKey(con, MessageFormat.format("{0}.{1}", serviceId, key));
	}
	
	public static int insert(Connection con, OSetting item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// The placeholder list holds two markers, one for each listed column.
			String sql = "INSERT INTO settings (idsetting,value) VALUES (" + StatementUtils.buildPlaceholderList(2) + ")";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, MessageFormat.format("{0}.{1}", item.service, item.key));
			index = StatementUtils.setString(stmt, index, item.value);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}	
	}
	
	public static int update(Connection con, OSetting item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE settings SET value = ? WHERE (idsetting = ?) ";
			
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, item.value);
			// The WHERE key is composed exactly as in insert, so an update with no earlier insert
			// matches nothing and returns 0.
			index = StatementUtils.setString(stmt, index, MessageFormat.format("{0}.{1}", item.service, item.key));
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static int deleteByKey(Connection con, String key) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM settings WHERE (idsetting = ?)";
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, key);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
}
