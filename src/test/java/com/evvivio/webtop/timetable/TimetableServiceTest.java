package com.evvivio.webtop.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.sql.Connection;
import java.sql.Statement;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** The service "timetable": today's date, and clocking in and out. */
class TimetableServiceTest {

	static String call(Client c, String action) throws Exception {
		return c.call("timetable", action).body();
	}

	@Test
	void clockInAndOut() throws Exception {
		Client admin = TestSupport.login("admin@demo", "admin");
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM events WHERE event_by = 'admin'");
			Calendar now = Calendar.getInstance();
			assertTrue(call(admin, "GetDate").contains("{data:'" + now.get(Calendar.DAY_OF_MONTH) + " "
					+ new DateFormatSymbols(Locale.ENGLISH).getMonths()[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR) + "'}"));

			assertTrue(call(admin, "SetTimetable").contains("{ok:'?'}"));
			assertTrue(call(admin, "GetTimetable").contains("uscita :'== =='"), "clocked in: the row is open");
			// clocked in an hour ago, so that clocking out gives another time
			st.executeUpdate("UPDATE events SET fromtime = fromtime - interval '1 hour', totime = totime - interval '1 hour' WHERE event_by = 'admin'");
			call(admin, "SetTimetable");
			String day = call(admin, "GetTimetable");
			assertTrue(day.contains("entrata") && !day.contains("== =="), day);
			call(admin, "SetTimetable");
			day = call(admin, "GetTimetable");
			assertEquals(2, day.split("entrata").length - 1, day);
			assertTrue(day.contains("== =="), day);
		}
	}
}
