/*
 * Holds the dotted text keys for the calendar package as public static final String constants,
 * grouped by prefix (service, activity, reminder, recurrence, planningmail, publiccalendar,
 * calendar). Callers pass these constants instead of literal strings, so each key is spelled in
 * one place. The only logic is RECURRENCE_MONTH, which builds a month key from a number.
 */
package com.evvivio.webtop.calendar;

/**
 * Has no state: every field is a static final String, and the implicit public constructor builds
 * an empty object.
 */
public class CalendarLocaleKey {
	public static final String SERVICE_DESCRIPTION = "service.description";
	public static final String ACTIVITY_INSITE = "activity.insite";
	public static final String ACTIVITY_OUTSITE = "activity.outsite";
	/**
	 * Reminder keys are split across the class: NONE through SREMINDER here, the mail text keys
	 * further down, and WEEK and WEEKS at the very end.
	 */
	public static final String REMINDER_NONE = "reminder.none";
	public static final String REMINDER_MINUTES = "reminder.minutes";
	public static final String REMINDER_HOURS = "reminder.hours";
	public static final String REMINDER_SREMINDER = "reminder.sreminder";
	
	/**
	 * The twelve month keys differ only by their numeric suffix, 1 to 12, and RECURRENCE_MONTH(m)
	 * produces the same strings from a number.
	 */
	public static final String RECURRENCE_MONTH1 = "recurrence.month1";
	public static final String RECURRENCE_MONTH2 = "recurrence.month2";
	public static final String RECURRENCE_MONTH3 = "recurrence.month3";
	public static final String RECURRENCE_MONTH4 = "recurrence.month4";
	public static final String RECURRENCE_MONTH5 = "recurrence.month5";
	public static final String RECURRENCE_MONTH6 = "recurrence.month6";
	public static final String RECURRENCE_MONTH7 = "recurrence.month7";
	public static final String RECURRENCE_MONTH8 = "recurrence.month8";
	public static final String RECURRENCE_MONTH9 = "recurrence.month9";
	public static final String RECURRENCE_MONTH10 = "recurrence.month10";
	public static final String RECURRENCE_MONTH11 = "recurrence.month11";
	public static final String RECURRENCE_MONTH12 = "recurrence.month12";
	/**
	 * Joins the prefix with the decimal form of m and does no range check. For example, m = 3
	 * gives "recurrence.month3", equal to RECURRENCE_MONTH3, while 0, 13 or -1 give
	 * "recurrence.month0", "recurrence.month13" and "recurrence.month-1", which match none of the
	 * constants above. Because this is a method, its result is not a compile-time constant and
	 * can't be used as a switch case label.
	 */
	public static String RECURRENCE_MONTH(int m) {
		return "recurrence.month"+m;
	}
	/**
	 * Kept apart from the numbered month keys, and RECURRENCE_MONTH yields a different string for
	 * every int.
	 */
	public static final String RECURRENCE_LAST = "recurrence.last";
	
	public static final String REMINDER_SUBJECT = "reminder.subject";
	public static final String REMINDER_DESCMAIL = "reminder.descmail";
	public static final String REMINDER_WHEREMAIL = "reminder.wheremail";
	public static final String REMINDER_DATE = "reminder.date";
	public static final String REMINDER_EVENTMAIL = "reminder.eventmail";
	public static final String REMINDER_REMINDERFROM = "reminder.reminderfrom";
	public static final String REMINDER_RECEIVEMAIL = "reminder.receivemail";

	public static final String PLANNINGMAIL_SUBJECT = "planningmail.subject";
	public static final String PLANNINGMAIL_SUBJECTMODIFY = "planningmail.subjectmodify";
	public static final String PLANNINGMAIL_MAPS = "planningmail.maps";
	public static final String PLANNINGMAIL_LOCATION = "planningmail.location";
	public static final String PLANNINGMAIL_CALENDAR = "planningmail.calendar";
	/**
	 * The constant names here spell PARTECIPANTS and PARTECIPATE, but the key strings spell
	 * participants and participate. Lookups go by the string, so any text resource must use the
	 * latter spelling.
	 */
	public static final String PLANNINGMAIL_PARTECIPANTS = "planningmail.participants";
	public static final String PLANNINGMAIL_ORGANIZER = "planningmail.organizer";
	public static final String PLANNINGMAIL_PARTECIPATE = "planningmail.participate";
	public static final String PLANNINGMAIL_YES = "planningmail.yes";
	public static final String PLANNINGMAIL_NO = "planningmail.no";
	public static final String PLANNINGMAIL_MAYBE = "planningmail.maybe";
	public static final String PLANNINGMAIL_WHEN = "planningmail.when";
	public static final String PLANNINGMAIL_INVITATIONFROM = "planningmail.invitationfrom";
	public static final String PLANNINGMAIL_RECEIVEMAIL = "planningmail.receivemail";
	public static final String PLANNINGMAIL_REJECTRECEIVEMAIL = "planningmail.rejectreceivemail";
	public static final String PLANNINGMAIL_MODIFIEDEVENT = "planningmail.modifiedevent";
	public static final String PLANNINGMAIL_SUBJECTCANCEL = "planningmail.subjectcancel";
	public static final String PLANNINGMAIL_CANCELEVENT = "planningmail.cancelevent";
	public static final String PLANNINGMAIL_MODIFIED = "planningmail.modified";
	public static final String PLANNINGMAIL_VIEWREPLY = "planningmail.viewreply";
	public static final String PLANNINGMAIL_REPLYTEXT = "planningmail.replytext";
	public static final String PUBLICCALENDAR_MESSAGE = "publiccalendar.message";
	public static final String PUBLICCALENDAR_NOEVENT = "publiccalendar.noevent";
	public static final String PLANNINGMAIL_REPLYACCEPTED = "planningmail.replyaccepted";
	public static final String PLANNINGMAIL_REPLYREFUSED = "planningmail.replyrefused";
	public static final String PLANNINGMAIL_REPLYMAYBE = "planningmail.replymaybe";
	/**
	 * For these three, the key reverses the word order of the constant name (SUBJECTACCEPTED maps
	 * to "planningmail.acceptedsubject"), so the key can't be derived from the name.
	 */
	public static final String PLANNINGMAIL_SUBJECTACCEPTED = "planningmail.acceptedsubject";
	public static final String PLANNINGMAIL_SUBJECTREFUSED = "planningmail.refusedsubject";
	public static final String PLANNINGMAIL_SUBJECTMAYBE = "planningmail.maybesubject";
	/**
	 * These three carry the PUBLICCALENDAR name but are keyed under the planningmail prefix, so
	 * their text must be defined as planningmail.pageaccepted, pagerefused and pagemaybe.
	 */
	public static final String PUBLICCALENDAR_PAGEACCEPTED = "planningmail.pageaccepted";
	public static final String PUBLICCALENDAR_PAGEREFUSED = "planningmail.pagerefused";
	public static final String PUBLICCALENDAR_PAGEMAYBE = "planningmail.pagemaybe";
	public static final String PLANNINGMAIL_NEWINVITATE = "planningmail.newinvitate";
	public static final String PLANNINGMAIL_DAYLY = "planningmail.dayly";
	public static final String PLANNINGMAIL_MONTHLY = "planningmail.monthly";
	public static final String PLANNINGMAIL_WEEKLY = "planningmail.weekly";
	public static final String PLANNINGMAIL_YEARLY = "planningmail.yearly";
	public static final String PLANNINGMAIL_DAY = "planningmail.day";
	public static final String PLANNINGMAIL_MONTH = "planningmail.month";
	public static final String PLANNINGMAIL_WEEK = "planningmail.week";
	public static final String PLANNINGMAIL_EVERY = "planningmail.every";
	public static final String PLANNINGMAIL_TIMES = "planningmail.times";
	public static final String PLANNINGMAIL_WEEKDAYS = "planningmail.weekdays";
	/**
	 * Weekday keys exist only for suffixes 1 to 7. Unlike the months there is no builder method,
	 * so code that indexes by day number must pick the constant itself.
	 */
	public static final String PLANNINGMAIL_WEEKLY_DAY1 = "planningmail.weekly_day1";
	public static final String PLANNINGMAIL_WEEKLY_DAY2 = "planningmail.weekly_day2";
	public static final String PLANNINGMAIL_WEEKLY_DAY3 = "planningmail.weekly_day3";
	public static final String PLANNINGMAIL_WEEKLY_DAY4 = "planningmail.weekly_day4";
	public static final String PLANNINGMAIL_WEEKLY_DAY5 = "planningmail.weekly_day5";
	public static final String PLANNINGMAIL_WEEKLY_DAY6 = "planningmail.weekly_day6";
	public static final String PLANNINGMAIL_WEEKLY_DAY7 = "planningmail.weekly_day7";
	public static final String PLANNINGMAIL_OF = "planningmail.of";
	public static final String PLANNINGMAIL_MONTHLY_DAY = "planningmail.monthly_day";
	public static final String PLANNINGMAIL_PERMANENT = "planningmail.permanent";
	public static final String CALENDAR_VIEWALLGROUPS = "calendar.viewallgroups";
	public static final String REMINDER_WEEK = "reminder.week";
	public static final String REMINDER_WEEKS = "reminder.weeks";
}
