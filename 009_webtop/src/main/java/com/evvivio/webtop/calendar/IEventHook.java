/*
 * Single-method contract: implementations receive a PersonalCalendar and an EventsList and return
 * nothing.
 */
package com.evvivio.webtop.calendar;

public interface IEventHook {
	void getEvent(CalendarService.PersonalCalendar user, CalendarService.EventsList events);
}
