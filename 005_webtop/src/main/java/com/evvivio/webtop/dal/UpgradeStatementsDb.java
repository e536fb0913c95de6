/*
 * Records and tracks statements in the upgrade_statements table, each with a tag, a service, a
 * status, a message and an update time. New rows take their id from a database sequence, and the
 * list queries sort by that id ascending. Updates refresh the timestamp, and old rows are flagged
 * as deleted rather than removed. Every method works on the caller's connection and closes the
 * statement it opened.
 */
package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.OUpgradeStmt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class UpgradeStatementsDb {
	
	public static Integer maxId(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT MAX(id) FROM upgrade_statements";
			
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// Reads the first column of the aggregate's row, and null is returned only when the
			// query yields no row at all.
			return rs.next() ? rs.getInt(1) : null;
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static Integer countByTagTypeStatus(Connection con, String tag, String statementType, String status) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			// In SQL, "= NULL" never matches, so a null status switches the condition to IS NULL
			// and drops its placeholder. For example, tag "T", type "ddl" and status null bind two
			// parameters, while status "OK" binds three.
			String sql = "SELECT COUNT(*) FROM upgrade_statements " +
				"WHERE (tag = ?) AND (statement_type = ?) AND (status" + ((status == null) ? " IS NULL" : " = ?") + ")";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, tag);
			index = StatementUtils.setString(stmt, index, statementType);
			// Binding the status only when it is non-null keeps the number of bound values equal
			// to the placeholders built above.
			if (status != null) index = StatementUtils.setString(stmt, index, status);
			return RSUtils.toIntegerBean(stmt.executeQuery());
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static ArrayList<OUpgradeStmt> selectByTag(Connection con, String tag) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM upgrade_statements WHERE (tag = ?) " +
				"ORDER BY id ASC ";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, tag);
			return RSUtils.toBeanList(stmt.executeQuery(), OUpgradeStmt.class);
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static ArrayList<OUpgradeStmt> selectFromIdByTagService(Connection con, int id, String tag, String serviceId) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			// The id bound here is exclusive: with stored ids 38, 41 and 45 for this tag and
			// service, id 40 returns 41 and then 45.
			String sql = "SELECT * FROM upgrade_statements WHERE (id > ?) AND (tag = ?) AND (service_id = ?) " +
				"ORDER BY id ASC ";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setInt(stmt, index, id);
			index = StatementUtils.setString(stmt, index, tag);
			index = StatementUtils.setString(stmt, index, serviceId);
			return RSUtils.toBeanList(stmt.executeQuery(), OUpgradeStmt.class);
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static ArrayList<OUpgradeStmt> selectByTagService(Connection con, String tag, String serviceId) throws SQLException, Exception {
		PreparedStatement stmt = null;
		
		try {
			String sql = "SELECT * FROM upgrade_statements WHERE (tag = ?) AND (service_id = ?) " +
				"ORDER BY id ASC ";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, tag);
			index = StatementUtils.setString(stmt, index, serviceId);
			return RSUtils.toBeanList(stmt.executeQuery(), OUpgradeStmt.class);
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static int insert(Connection con, OUpgradeStmt item) throws SQLException {
		return bulkInsert(con, new ArrayList<>(Arrays.asList(item)));
	}
	
	public static int bulkInsert(Connection con, ArrayList<OUpgradeStmt> items) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// The id column takes NEXTVAL from the sequence, so item.id is not used, and ten
			// placeholders cover the other ten columns.
			String sql = "INSERT INTO upgrade_statements " +
				"(id,tag,service_id,number,script_name,data_source,statement_type,statement,status,message,update_timestamp) " +
				"VALUES (NEXTVAL('seq_upgradestatements')," + StatementUtils.buildPlaceholderList(10) + ")";
			stmt = con.prepareStatement(sql);
			
			int ret = 0, index = 1;
			// The time is read once, so every row written in one call gets the same
			// update_timestamp.
			Date now = Calendar.getInstance().getTime();
			for (OUpgradeStmt item : items) {
				// The literal 1 restarts binding at the first placeholder for each item, and the
				// reused statement overwrites the previous row's parameters before it runs again.
				index = StatementUtils.setString(stmt, 1, item.tag);
				index = StatementUtils.setString(stmt, index, item.serviceId);
				index = StatementUtils.setInt(stmt, index, item.number);
				index = StatementUtils.setString(stmt, index, item.scriptName);
				index = StatementUtils.setString(stmt, index, item.dataSource);
				index = StatementUtils.setString(stmt, index, item.statementType);
				index = StatementUtils.setString(stmt, index, item.statement);
				index = StatementUtils.setString(stmt, index, item.status);
				index = StatementUtils.setString(stmt, index, item.message);
				index = StatementUtils.setTimestamp(stmt, index, now);
				// Rows run one at a time, and the sum counts the inserted rows, so an empty list
				// returns 0.
				ret += stmt.executeUpdate();
			}
			return ret;
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}	
	}
	
	public static int update(Connection con, OUpgradeStmt item) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// Only statement, status and message change, plus the time; tag, service, number,
			// script name and data source stay as inserted. The row is chosen by item.id, so an id
			// that matches no row changes nothing and returns 0.
			String sql = "UPDATE upgrade_statements " +
				"SET " +
					"statement = ?, " +
					"status = ?, " +
					"message = ?, " +
					"update_timestamp = ? " +
				"WHERE (id = ?)";
			stmt = con.prepareStatement(sql);
			int index = 1;
			index = StatementUtils.setString(stmt, index, item.statement);
			index = StatementUtils.setString(stmt, index, item.status);
			index = StatementUtils.setString(stmt, index, item.message);
			index = StatementUtils.setTimestamp(stmt, index, Calendar.getInstance().getTime());
			index = StatementUtils.setInt(stmt, index, item.id);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static String selectLastTag(Connection con) throws SQLException {
		Statement stmt = null;
		
		try {
			// Returns the greatest tag under the column's ordering, read through RSUtils from the
			// single aggregate row.
			String sql = "SELECT MAX(tag) FROM upgrade_statements";
			stmt = con.createStatement();
			return RSUtils.toStringBean(stmt.executeQuery(sql));
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
	
	public static int deleteOldStatements(Connection con, String lastTag) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			// Rows are flagged, not removed: each row not yet flagged whose tag differs from
			// lastTag gets deleted = TRUE. The count covers only newly flagged rows, so a second
			// call with the same tag returns 0. A null lastTag makes "tag <> NULL" unknown for
			// every row, and rows with a null tag are likewise never flagged.
			String sql = "UPDATE upgrade_statements " +
				"SET deleted = TRUE " +
				"WHERE (deleted = FALSE) AND (tag <> ?)";
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, lastTag);
			return stmt.executeUpdate();
			
		} catch(SQLException ex) {
			throw ex;
			
		} finally {
			if(stmt!=null) try{ stmt.close(); }catch(SQLException ex1){}
		}
	}
}
