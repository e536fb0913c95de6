package com.evvivio.commons.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class DbUtils {
	/**
	 * Table names are put into DDL text, where no parameter can stand: only a plain identifier,
	 * optionally schema-qualified, is accepted.
	 */
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
	
	public static void closeQuietly(Connection con) {
		if(con == null) return;
		try {
			con.close();
		} catch(SQLException ex) { /* ignored */ }
	}
	
	public static void rollbackQuietly(Connection con) {
		if(con == null) return;
		try {
			con.rollback();
		} catch(SQLException ex) { /* ignored */ }
	}
	
	/**
	 * Meant for "throw DbUtils.proxyException(ex)": an integrity constraint violation (SQLState
	 * class 23) becomes an IntegrityConstraintViolationException, anything else is returned as
	 * it is.
	 */
	public static Exception proxyException(SQLException ex) {
		String state = ex.getSQLState();
		if((state != null && state.startsWith("23")) || (ex instanceof SQLIntegrityConstraintViolationException)) {
			return new IntegrityConstraintViolationException(ex);
		}
		return ex;
	}
	
	/**
	 * Copies the table, rows included, into a plain table private to the session: connections
	 * come from a pool, so a TEMPORARY table could not be found again later. A copy left by an
	 * earlier call for the same table and session is replaced.
	 */
	public static TempTable createTempTable(Connection con, String originalTable, String sessionId) throws SQLException {
		checkTableName(originalTable);
		String schema = StringUtils.substringBeforeLast(originalTable, ".");
		String name = "tmp_" + DigestUtils.md5Hex(originalTable + "|" + sessionId);
		if(!schema.equals(originalTable)) name = schema + "." + name;
		
		TempTable tt = new TempTable(originalTable, name);
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate("DROP TABLE IF EXISTS " + name);
			stmt.executeUpdate("CREATE TABLE " + name + " AS SELECT * FROM " + originalTable);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
		return tt;
	}
	
	/**
	 * Replaces all rows of the original table with those of the copy, then drops the copy if
	 * dropTemp is true, in one transaction. On a connection already in a transaction the caller
	 * commits.
	 */
	public static void copyBackFromTemp(Connection con, TempTable tt, boolean dropTemp) throws SQLException {
		boolean autoCommit = con.getAutoCommit();
		Statement stmt = null;
		try {
			if(autoCommit) con.setAutoCommit(false);
			stmt = con.createStatement();
			stmt.executeUpdate("DELETE FROM " + tt.getOriginalName());
			stmt.executeUpdate("INSERT INTO " + tt.getOriginalName() + " SELECT * FROM " + tt.getName());
			if(dropTemp) stmt.executeUpdate("DROP TABLE " + tt.getName());
			if(autoCommit) con.commit();
		} catch(SQLException ex) {
			if(autoCommit) rollbackQuietly(con);
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
			if(autoCommit) con.setAutoCommit(true);
		}
	}
	
	public static void deleteTempTable(Connection con, TempTable tt) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate("DROP TABLE IF EXISTS " + tt.getName());
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	private static void checkTableName(String table) {
		if(table == null || !TABLE_NAME.matcher(table).matches()) {
			throw new IllegalArgumentException("Invalid table name [" + table + "]");
		}
	}
}
