package com.evvivio.webtop.drm;

import java.util.Calendar;
import java.util.TimeZone;

public class Timezone {
	
	/**
	 * The wall-clock time yyyy-mm-dd hh:mi (mm from 1, e.g. "3" or "03") of the time zone fromTz
	 * as a calendar of the time zone toTz: the same instant, its fields read in toTz.
	 */
	public static Calendar convertTimeZone(String yyyy, String mm, String dd, String hh, String mi, String fromTz, String toTz) {
		Calendar from=Calendar.getInstance(TimeZone.getTimeZone(fromTz));
		from.clear();
		from.set(Integer.parseInt(yyyy), Integer.parseInt(mm)-1, Integer.parseInt(dd), Integer.parseInt(hh), Integer.parseInt(mi), 0);
		Calendar to=Calendar.getInstance(TimeZone.getTimeZone(toTz));
		to.setTimeInMillis(from.getTimeInMillis());
		return to;
	}
}
