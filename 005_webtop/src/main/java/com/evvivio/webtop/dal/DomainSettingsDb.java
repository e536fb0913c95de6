/*
 * Reads and writes rows of the domainsettings table, keyed by domain id and setting id. A setting
 * id is stored as the service id and key joined by a dot. Insert, update and
 * selectByDomainServiceKey build that compound key themselves, while selectByDomainKey and
 * deleteByDomainKey expect the key already joined. Each method works on the caller's connection
 * without closing or committing it, and releases its own statement, and any result set it holds,
 * in a finally block, ignoring close errors.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.setting.ODomainSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class DomainSettingsDb {
	
	/**
	 * key must be the full stored setting id, such as "service.key", because it is compared as is.
	 */
	public static ODomainSetting selectByDomainKey(Connection con, String domainId, String key) throws SQLException, Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = "SELECT * FROM domainsettings WHERE (iddomain = ?) AND (idsetting = ?)";
            stmt = con.prepareStatement(sql);
            int index = 1;
			// setString returns the index to use next, so the bindings follow the placeholder
			// order without fixed positions.
			index = StatementUtils.setString(stmt, index, domainId);
			index = StatementUtils.setString(stmt, index, key);
            
            rs = stmt.executeQuery();
            ArrayList<ODomainSetting> items = RSUtils.toBeanList(rs, ODomainSetting.class);
            // Returns a bean only when exactly one row matches. Zero rows, or more than one, both
            // give null.
            return (items.size() == 1) ? items.get(0) : null;
            
        } finally {
            if (rs != null) try { rs.close(); } catch (SQLException ex) {}
            if (stmt != null) try { stmt.close(); } catch (SQLException ex) {}
        }
    }
	
	public static ODomainSetting selectByDomainServiceKey(Connection con, String domainId, String serviceId, String key) throws SQLException, Exception {
        // Builds the compound id, so serviceId "mail" and key "theme" look up "mail.theme".
        // MessageFormat writes a null argument as the text "null".
        return selectByDomainKey(con, domainId, MessageFormat.format("{0}.{1}", serviceId, key));
    }
	
	public static int insert(Connection con, ODomainSetting item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// buildPlaceholderList(3) supplies one marker for each of the three listed columns,
			// and the bindings below must follow the same column order.
			String sql = "INSERT INTO domainsettings (iddomain,idsetting,value) VALUES ("+StatementUtils.buildPlaceholderList(3)+")";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, item.domain);
			// Joins service and key with a dot, in the same way selectByDomainServiceKey does, so
			// a row inserted here can be found by that method.
			index = StatementUtils.setString(stmt, index, MessageFormat.format("{0}.{1}", item.service, item.key));
			index = StatementUtils.setString(stmt, index, item.value);
			
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException ex) {}
		}
	}
	
	public static int update(Connection con, ODomainSetting item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE domainsettings SET value = ? WHERE (iddomain = ?) AND (idsetting = ?)";
			stmt = con.prepareStatement(sql);
			int index = 1;
			// value is bound first because its placeholder in SET comes before the two in WHERE.
			index = StatementUtils.setString(stmt, index, item.value);
			index = StatementUtils.setString(stmt, index, item.domain);
			index = StatementUtils.setString(stmt, index, MessageFormat.format("{0}.{1}", item.service, item.key));
			
			// Returns the number of rows changed. A result of 0 means no setting matched, and no
			// row is created in that case.
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException ex) {}
		}
	}
	
	/**
	 * Unlike insert and update, this method takes key as the already-joined setting id, not a
	 * separate service and key.
	 */
	public static int deleteByDomainKey(Connection con, String domainId, String key) throws SQLException {
        PreparedStatement stmt = null;
		
        try {
            String sql = "DELETE FROM domainsettings WHERE (iddomain = ?) AND (idsetting = ?)";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, domainId);
            StatementUtils.setString(stmt, 2, key);
            
            return stmt.executeUpdate();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (stmt != null) try { stmt.close(); } catch (SQLException ex) {}
        }
    }
}
