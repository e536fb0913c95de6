/*
 * Runs the calendar reminder task that the started WebTopApp holds, over events, recurrences and
 * an alert inserted with fixed ids, then counts the reminder mails sent to admin. sql runs any
 * statement and returns either its update count or the first column of its first row, and mails
 * counts messages by exact subject and first recipient. The task runs twice and each due reminder
 * is expected once, so a second run must not send again. reminder_flag on the event and the
 * deletion of the alert row show what was sent.
 */
package com.evvivio.webtop.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.webtop.WebTopApp;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The background part of calendar, as the program started it: reminder mails of the recurring events and of the snoozed alerts, once. */
class CalendarServiceGeneralTest {

	static Object sql(String sql, Object... args) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
			// execute returns false for statements without a result set, and then the update count
			// is returned.
			if (!st.execute()) return st.getUpdateCount();
			// The queries used here yield one row, whose value may be SQL null, as 8002's flag is.
			try (ResultSet rs = st.getResultSet()) { rs.next(); return rs.getObject(1); }
		}
	}

	static long mails(String event) throws Exception {
		return Arrays.stream(TestSupport.mail().getReceivedMessages()).filter(m -> {
			// A message whose subject or recipients cannot be read counts as no match.
			try { return m.getSubject().equals("Reminder: " + event) && m.getAllRecipients()[0].toString().equals("admin@example.com"); } catch (Exception e) { return false; }
		}).count();
	}

	@Test
	void reminders() throws Exception {
		TestSupport.webApp();
		// The running app's background services sit in a private list named generals, reached by
		// reflection.
		Field f = WebTopApp.class.getDeclaredField("generals");
		f.setAccessible(true);
		CalendarServiceGeneral general = (CalendarServiceGeneral)((List<?>)f.get(WebTopApp.getInstance())).stream()
				.filter(g -> g instanceof CalendarServiceGeneral).findFirst().get();

		// admin opts in to reminder mails, and ON CONFLICT keeps an existing row instead of
		// failing.
		sql("INSERT INTO service_settings (iddomain, service, login, idsetting, value) VALUES ('demo', 'calendar', 'admin', 'notifymail', 'true') ON CONFLICT DO NOTHING");
		// Rows with the fixed ids are deleted first so the test can run again.
		sql("DELETE FROM events WHERE event_id IN (8001, 8002, 8003, 8004, 8005)");
		sql("DELETE FROM recurrences WHERE recurr_id IN (8001, 8002)");
		// The time is cut to the minute, so an event starting "now" matches the minute the task
		// checks.
		LocalTime now = LocalTime.now().withSecond(0).withNano(0);
		LocalDate today = LocalDate.now(), start = today.minusDays(3);
		// two daily events since three days ago, reminded at their start: this minute (due) and 23:59 (not yet)
		sql("INSERT INTO recurrences (recurr_id, recurr_type, permanent, repeat, dayly_freq, start_date, until_date) VALUES (8001, 'D', 'false', 0, 1, ?, ?)", start, today.plusDays(10));
		String event = "INSERT INTO events (event_id, event_by, iddomain, event_date, fromtime, totime, event, recurr_id, reminder) VALUES (?, 'admin', 'demo', ?, ?, ?, ?, ?, ?)";
		sql(event, 8001, start, start.atTime(now), start.atTime(23, 59), "Standup", 8001, 0);
		sql(event, 8002, start, start.atTime(23, 59), start.atTime(23, 59), "Late call", 8001, 0);
		// the same in GMT, with a time zone and a description, of a user whose default zone (on today's date) is not GMT
		sql("DELETE FROM service_settings WHERE login = 'admin' AND idsetting = 'defaulttimezone'");
		// The zone depends only on the current hour, and either value differs from GMT.
		sql("INSERT INTO service_settings VALUES ('demo', 'calendar', 'admin', 'defaulttimezone', ?)", now.getHour() < 21 ? "Europe/Rome" : "America/Sao_Paulo");
		// Review has the same start as Standup but carries its own time zone, and still one mail
		// is expected, with its description in the body.
		sql(event, 8004, start, start.atTime(now), start.atTime(23, 59), "Review", 8001, 0);
		sql("UPDATE events SET timezone = 'Europe/Rome', description = 'Agenda of the review' WHERE event_id = 8004");
		// a yearly event since new year's day, on today's date
		sql("INSERT INTO recurrences (recurr_id, recurr_type, permanent, repeat, yearly_day, yearly_month, start_date, until_date) VALUES (8002, 'Y', 'false', 0, ?, ?, ?, ?)",
				today.getDayOfMonth(), today.getMonthValue(), today.withDayOfYear(1), today.plusDays(10));
		sql(event, 8005, today.withDayOfYear(1), today.withDayOfYear(1).atTime(now), today.withDayOfYear(1).atTime(23, 59), "Anniversary", 8002, 0);
		// an event of today whose alert was snoozed until a minute ago (GMT)
		sql(event, 8003, today, today.atTime(23, 59), today.atTime(23, 59), "Customer call", null, 10);
		sql("INSERT INTO alert (alert_id, text, alert_time, alert_iddomain, alert_to, alert_type) VALUES (8003, 'Customer call', (now() AT TIME ZONE 'GMT') - interval '1 minute', 'demo', 'admin', 'reminder')");

		general.calendartask.execute(null);
		// The second run must send nothing new, and the counts of one below check it.
		general.calendartask.execute(null);
		assertEquals(1, mails("Standup"));
		assertEquals(0, mails("Late call"));
		assertEquals(1, mails("Review"));
		assertEquals(1, mails("Anniversary"));
		assertTrue(Arrays.stream(TestSupport.mail().getReceivedMessages()).anyMatch(m -> {
			try { return m.getSubject().startsWith("Reminder: Review") && m.getContent().toString().contains(">Agenda of the review</DIV>"); } catch (Exception e) { return false; }
		}));
		assertEquals(1, mails("Customer call"));
		// Standup's reminder_flag is set to today's date after its mail, while Late call's stays
		// null.
		assertEquals(java.sql.Date.valueOf(today), sql("SELECT reminder_flag FROM events WHERE event_id = 8001"));
		assertEquals(null, sql("SELECT reminder_flag FROM events WHERE event_id = 8002"));
		assertEquals(0L, sql("SELECT COUNT(*) FROM alert WHERE alert_id = 8003"));
	}
}
