package com.evvivio.commons.db;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RSUtils {
	
	public static void closeQuietly(ResultSet rs) {
		if(rs == null) return;
		try {
			rs.close();
		} catch(SQLException ex) { /* ignored */ }
	}
	
	public static String getString(ResultSet rs, String column) throws SQLException {
		return rs.getString(column);
	}
	
	/**
	 * SQL NULL gives null, not 0.
	 */
	public static Integer getInteger(ResultSet rs, String column) throws SQLException {
		int value = rs.getInt(column);
		return rs.wasNull() ? null : value;
	}
	
	/**
	 * SQL NULL gives null, not false.
	 */
	public static Boolean getBoolean(ResultSet rs, String column) throws SQLException {
		boolean value = rs.getBoolean(column);
		return rs.wasNull() ? null : value;
	}
	
	/**
	 * The first column of the first row; null if there is no row or the value is NULL.
	 */
	public static Integer toIntegerBean(ResultSet rs) throws SQLException {
		if(!rs.next()) return null;
		int value = rs.getInt(1);
		return rs.wasNull() ? null : value;
	}
	
	/**
	 * The first column of the first row; null if there is no row or the value is NULL.
	 */
	public static String toStringBean(ResultSet rs) throws SQLException {
		if(!rs.next()) return null;
		return rs.getString(1);
	}
	
	/**
	 * Builds the first row, if any, through the bean's public (ResultSet) constructor; null if
	 * there is no row. The result set is left open.
	 */
	public static <T> T toBean(ResultSet rs, Class<T> clazz) throws Exception {
		if(!rs.next()) return null;
		return newBean(beanConstructor(clazz), rs);
	}
	
	/**
	 * Builds every remaining row through the bean's public (ResultSet) constructor. The result
	 * set is left open.
	 */
	public static <T> ArrayList<T> toBeanList(ResultSet rs, Class<T> clazz) throws Exception {
		Constructor<T> ctor = beanConstructor(clazz);
		ArrayList<T> items = new ArrayList<>();
		while(rs.next()) {
			items.add(newBean(ctor, rs));
		}
		return items;
	}
	
	private static <T> Constructor<T> beanConstructor(Class<T> clazz) throws NoSuchMethodException {
		return clazz.getConstructor(ResultSet.class);
	}
	
	/**
	 * What the constructor throws (an SQLException for a missing column, say) is thrown as it is,
	 * not wrapped in an InvocationTargetException.
	 */
	private static <T> T newBean(Constructor<T> ctor, ResultSet rs) throws Exception {
		try {
			return ctor.newInstance(rs);
		} catch(InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if(cause instanceof Exception) throw (Exception)cause;
			if(cause instanceof Error) throw (Error)cause;
			throw ex;
		}
	}
}
