package com.evvivio.webtop.drm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Next ids of the rows drm inserts, from the database's sequences: the calendar's events
 * (seq_events, which timetable uses too), calendars, holiday requests and their documents.
 */
public class SequenceDb {
	
	public static String getEventId(Connection con) throws SQLException {
		return nextval(con, "seq_events");
	}
	
	public static String getCalendarId(Connection con) throws SQLException {
		return nextval(con, "seq_calendars");
	}
	
	public static String getDrmRquestHolidayId(Connection con) throws SQLException {
		return nextval(con, "seq_drm_timetable_requests_holiday");
	}
	
	public static String getDrmHolidaysDocumentsId(Connection con) throws SQLException {
		return nextval(con, "seq_drm_timetable_requests_holiday_adddocuments");
	}
	
	private static String nextval(Connection con, String sequence) throws SQLException {
		Statement stmt=null;
		ResultSet rs=null;
		try {
			stmt=con.createStatement();
			rs=stmt.executeQuery("select nextval('"+sequence+"')");
			rs.next();
			return rs.getString(1);
		} finally {
			if (rs!=null) try { rs.close(); } catch (Exception exc) {}
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
		}
	}
}
