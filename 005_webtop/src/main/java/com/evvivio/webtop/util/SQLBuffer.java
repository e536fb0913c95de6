package com.evvivio.webtop.util;

import java.util.ArrayList;

/**
 * Builds the text of an INSERT or UPDATE statement on one table. Values are written as SQL string
 * literals (quotes doubled, null as NULL). The where clause is used by UPDATE only.
 */
public class SQLBuffer {
	
	public enum Type {INSERT, UPDATE}
	
	private Type type;
	private String table;
	private ArrayList<String> columns = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	private String where = null;
	
	public SQLBuffer(Type type, String table) {
		this.type = type;
		this.table = table;
	}
	
	public void addStringField(String column, String value) {
		columns.add(column);
		values.add((value == null) ? "NULL" : "'" + Utils.getSQLString(value) + "'");
	}
	
	public boolean hasFields() {
		return !columns.isEmpty();
	}
	
	public void setWhere(String where) {
		this.where = where;
	}
	
	public String getSQL() {
		StringBuilder sb = new StringBuilder();
		if (type == Type.INSERT) {
			sb.append("INSERT INTO ").append(table).append(" (").append(String.join(",", columns)).append(") VALUES (").append(String.join(",", values)).append(")");
		} else {
			sb.append("UPDATE ").append(table).append(" SET ");
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(columns.get(i)).append("=").append(values.get(i));
			}
			if (where != null) sb.append(" WHERE ").append(where);
		}
		return sb.toString();
	}
}
