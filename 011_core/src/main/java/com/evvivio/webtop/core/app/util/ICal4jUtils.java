package com.evvivio.webtop.core.app.util;

import java.time.ZoneId;

public class ICal4jUtils {

	/**
	 * The java.time zone of an iCalendar TZID naming a region or offset ("Europe/Rome", "UTC",
	 * "+02:00"); an id the JDK does not know throws a DateTimeException.
	 */
	public static ZoneId toZoneId(String tzId) {
		return ZoneId.of(tzId);
	}
}
