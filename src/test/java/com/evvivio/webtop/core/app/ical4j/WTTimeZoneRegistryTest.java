/*
 * Parses a calendar that defines a zone under a Windows-style name in its own VTIMEZONE, with
 * +01:00 standard and +02:00 daylight offsets. It checks that the builder's registry is
 * WTTimeZoneRegistry and that the name resolves to zone rules and back. A Windows name the
 * calendar does not define is also looked up, and it resolves through ical4j's aliases.
 */
package com.evvivio.webtop.core.app.ical4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.jupiter.api.Test;

/**
 * ical4j takes WTTimeZoneRegistry (ical4j.properties) and, while it reads a calendar, registers the
 * calendar's own VTIMEZONE there; the event's time is then read in the zone the registry gives.
 */
public class WTTimeZoneRegistryTest {

	static final String TZID = "W. Europe Standard Time";

	@Test
	void customZoneOfACalendar() throws Exception {
		String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN",
				"BEGIN:VTIMEZONE", "TZID:" + TZID,
				"BEGIN:STANDARD", "DTSTART:16011028T030000", "RRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=10",
				"TZOFFSETFROM:+0200", "TZOFFSETTO:+0100", "END:STANDARD",
				"BEGIN:DAYLIGHT", "DTSTART:16010325T020000", "RRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=3",
				"TZOFFSETFROM:+0100", "TZOFFSETTO:+0200", "END:DAYLIGHT", "END:VTIMEZONE",
				"BEGIN:VEVENT", "UID:1", "DTSTAMP:20240101T000000Z", "DTSTART;TZID=" + TZID + ":20240710T100000",
				"END:VEVENT", "END:VCALENDAR", "");
		CalendarBuilder builder = new CalendarBuilder();
		Calendar calendar = builder.build(new StringReader(ics));
		TimeZoneRegistry registry = builder.getRegistry();
		// The registry class is chosen by ical4j's configuration, not passed to the builder.
		assertTrue(registry instanceof WTTimeZoneRegistry);

		ZonedDateTime start = (ZonedDateTime) ((VEvent) calendar.getComponent("VEVENT").get()).getDateTimeStart().get().getDate();
		// In July the daylight part applies, so 10:00 at +02:00 gives 08:00Z.
		assertEquals("2024-07-10T08:00:00Z", start.toInstant().toString());
		assertNotNull(registry.getTimeZone(TZID));
		ZoneId zone = registry.getZoneId(TZID);
		assertEquals(zone.getRules(), registry.getZoneRules().get(TZID));
		// In January the standard part applies, giving +01:00.
		assertEquals("+01:00", zone.getRules().getOffset(ZonedDateTime.parse("2024-01-10T10:00:00Z").toInstant()).getId());
		// The registry maps the generated zone id back to the TZID from the calendar.
		assertEquals(TZID, registry.getTzId(zone.getId()));
		// An unregistered Windows name is no java.time id: ical4j's aliases answer it.
		assertEquals(ZoneId.of("UTC"), registry.getZoneId("Greenwich Standard Time"));
	}
}
