package com.evvivio.webtop.drm_timetable.utils;

public class Validator {
	
	/**
	 * True when the string is null or empty.
	 */
	public static boolean IsNullString(String s) {
		return s == null || s.equals("");
	}
}
