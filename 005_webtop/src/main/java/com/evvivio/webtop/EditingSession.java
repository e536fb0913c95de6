/*
 * Tracks one editing context bound to an HTTP session, together with the temporary copies of
 * database tables made while editing in it. Each copy is created through DbUtils and stored in a
 * map keyed by the original table name. Later calls find it by that name, so addTempTable must run
 * before get, remove or copy-back for the same table. Removing a table either copies its rows back
 * or deletes the copy, then drops the map entry.
 */
package com.evvivio.webtop;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.TempTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;

public class EditingSession {
	public static enum Scope { SESSION };
	
	public String id = null;
	public Scope scope = null;
	public String httpSessionId= null;
	public String context = null;
	public String contextItemId = null;
	public String contextDescription = null;
	public Date timestamp = null;
	/**
	 * Adding the same original table twice replaces the earlier map entry without deleting the
	 * earlier temp table.
	 */
	private final HashMap<String, TempTable> tempTables = new HashMap<>();
	
	public EditingSession(Scope scope, String httpSessionId, String context, String contextDescription) {
		this(scope, httpSessionId, context, null, contextDescription);
	}
	
	public EditingSession(Scope scope, String httpSessionId, String context, String contextItemId, String contextDescription) {
		this.scope = scope;
		this.httpSessionId= httpSessionId;
		this.context = context;
		this.contextItemId = contextItemId;
		this.contextDescription = contextDescription;
		this.timestamp = Calendar.getInstance().getTime();
		// The id depends only on context and item id, so two sessions over the same pair get the
		// same id.
		this.id = buildId(this.context, this.contextItemId);
	}
	
	public TempTable addTempTable(Connection con, String originalTableName) throws SQLException {
		TempTable tt = DbUtils.createTempTable(con, originalTableName, httpSessionId);
		tempTables.put(originalTableName, tt);
		return tt;
	}
	
	public TempTable getTempTable(String originalTableName) throws EditingException {
		if(!tempTables.containsKey(originalTableName)) throw new EditingException(MessageFormat.format("Unable to get tempTable bounded to {0}", originalTableName));
		return tempTables.get(originalTableName);
	}
	
	public void removeTempTable(Connection con, String originalTableName) throws SQLException, EditingException {
		removeTempTable(con, originalTableName, false);
	}
	
	public void removeTempTable(Connection con, String originalTableName, boolean copyBack) throws SQLException, EditingException {
		TempTable tt = getTempTable(originalTableName);
		if(copyBack) DbUtils.copyBackFromTemp(con, tt, true);
		else DbUtils.deleteTempTable(con, tt);
		// The entry is dropped only after the DbUtils call returns; if that throws SQLException,
		// the temp table stays registered.
		tempTables.remove(originalTableName);
	}
	
	public void copyBackTempTable(Connection con, String originalTableName) throws SQLException, EditingException {
		TempTable tt = getTempTable(originalTableName);
		DbUtils.copyBackFromTemp(con, tt, false);
	}
	
	public static String buildId(String context, String contextItemId) {
		// A null item id hashes the same as an empty one; for example, context X with a null item
		// id hashes "X|".
		return DigestUtils.md5Hex(MessageFormat.format("{0}|{1}", context, (contextItemId == null) ? "" : contextItemId));
	}
}
