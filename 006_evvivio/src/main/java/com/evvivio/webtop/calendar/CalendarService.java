package com.evvivio.webtop.calendar;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopService;

/**
 * The calendar service, as the catalogue (serviceclasses "calendar") reaches it: a service of the
 * session; its application-wide background part is CalendarServiceGeneral (the reminder mails).
 */
public class CalendarService extends WebTopService {
	
	public void initialize(Environment env) {
	}
	
	public void cleanup() {
	}
	
	public void updateServerEvents() {
	}
	
	/**
	 * A user's calendar, an event list and an event's recurrence, as hooks and drm name them.
	 */
	public static class PersonalCalendar {
	}
	
	public static class EventsList {
	}
	
	public static class Recurrence {
	}
}
