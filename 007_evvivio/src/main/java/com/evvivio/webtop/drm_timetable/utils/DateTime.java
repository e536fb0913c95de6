package com.evvivio.webtop.drm_timetable.utils;

import java.sql.Timestamp;
import java.util.Date;

public class DateTime {
	
	/**
	 * Days from one date to the other (1st of a month to the 1st of the next: the days of the
	 * month); a day of 23 or 25 hours (summer time) counts as one.
	 */
	public static int daysDiff(Date from, Date to) {
		return (int)Math.round((to.getTime() - from.getTime()) / (24*60*60*1000.0));
	}
	
	/**
	 * Whole minutes from one time to the other.
	 */
	public static int minutesDiff(Timestamp from, Timestamp to) {
		return (int)((to.getTime() - from.getTime()) / (60*1000));
	}
}
