package com.evvivio.webtop.drm_timetable.utils;

public class Utils {
	
	/**
	 * The value rounded half up to the given number of decimals (roundToDecimals(1.456, 2) = 1.46).
	 */
	public static double roundToDecimals(double value, int decimals) {
		double p = Math.pow(10, decimals);
		return Math.round(value * p) / p;
	}
}
