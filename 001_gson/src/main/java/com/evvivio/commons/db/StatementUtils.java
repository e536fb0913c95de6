package com.evvivio.commons.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;

/**
 * The setters bind a null value as SQL NULL and return the next parameter index, so that
 * "index = StatementUtils.setString(stmt, index, value)" can be chained.
 */
public class StatementUtils {
	
	public static void closeQuietly(Statement stmt) {
		if(stmt == null) return;
		try {
			stmt.close();
		} catch(SQLException ex) { /* ignored */ }
	}
	
	/**
	 * "?,?,?" for count 3.
	 */
	public static String buildPlaceholderList(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
	
	public static int setString(PreparedStatement stmt, int index, String value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.VARCHAR);
		} else {
			stmt.setString(index, value);
		}
		return index + 1;
	}
	
	public static int setInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.INTEGER);
		} else {
			stmt.setInt(index, value);
		}
		return index + 1;
	}
	
	public static int setBoolean(PreparedStatement stmt, int index, Boolean value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.BOOLEAN);
		} else {
			stmt.setBoolean(index, value);
		}
		return index + 1;
	}
	
	public static int setDouble(PreparedStatement stmt, int index, Double value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.DOUBLE);
		} else {
			stmt.setDouble(index, value);
		}
		return index + 1;
	}
	
	/**
	 * Binds the date part only.
	 */
	public static int setDate(PreparedStatement stmt, int index, Date value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.DATE);
		} else {
			stmt.setDate(index, new java.sql.Date(value.getTime()));
		}
		return index + 1;
	}
	
	/**
	 * Binds the time-of-day part only.
	 */
	public static int setTime(PreparedStatement stmt, int index, Date value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.TIME);
		} else {
			stmt.setTime(index, new Time(value.getTime()));
		}
		return index + 1;
	}
	
	/**
	 * A Timestamp is bound as it is (keeping its nanoseconds), any other Date is converted.
	 */
	public static int setTimestamp(PreparedStatement stmt, int index, Date value) throws SQLException {
		if(value == null) {
			stmt.setNull(index, Types.TIMESTAMP);
		} else if(value instanceof Timestamp) {
			stmt.setTimestamp(index, (Timestamp)value);
		} else {
			stmt.setTimestamp(index, new Timestamp(value.getTime()));
		}
		return index + 1;
	}
}
