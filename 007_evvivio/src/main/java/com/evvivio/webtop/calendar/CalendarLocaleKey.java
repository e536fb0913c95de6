/*
 * Holds the calendar module's string keys as public constants, grouped by a dotted prefix such as
 * reminder., recurrence. or planningmail.; callers read the constants directly. The one static
 * method builds a month key from a number, so code holding a month index needs no lookup table.
 * There is no instance state, so nothing here depends on call order.
 */
package com.evvivio.webtop.calendar;

public class CalendarLocaleKey {

    /**
     * Uses its own service. prefix, which no other key in this class shares.
     */
    public static final String SERVICE_DESCRIPTION = "service.description";
    
    //Actvity
	public static final String ACTIVITY_INSITE = "activity.insite";
	public static final String ACTIVITY_OUTSITE = "activity.outsite";
	
	//Reminder
	public static final String REMINDER_NONE = "reminder.none";
	public static final String REMINDER_MINUTES = "reminder.minutes";
	public static final String REMINDER_HOURS = "reminder.hours";
	public static final String REMINDER_SREMINDER = "reminder.sreminder";
	
	//Recurrence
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
	
	public static final String RECURRENCE_LAST = "recurrence.last";
	
	/**
	 * Appends the number to the prefix without a range check: RECURRENCE_MONTH(3) returns
	 * "recurrence.month3", equal to RECURRENCE_MONTH3, while 0 or 13 gives "recurrence.month0" or
	 * "recurrence.month13", which match no constant here. The result is built at run time, so it
	 * is a new string on each call; compare it with equals, not ==.
	 */
	public static String RECURRENCE_MONTH(int m) { 
		return "recurrence.month" + m;
	}
	
	//ReminderResources
	public static final String REMINDER_SUBJECT = "reminder.subject";
	public static final String REMINDER_DESCMAIL = "reminder.descmail";
	public static final String REMINDER_WHEREMAIL = "reminder.wheremail";
	public static final String REMINDER_DATE = "reminder.date";
	public static final String REMINDER_EVENTMAIL = "reminder.eventmail";
	public static final String REMINDER_REMINDERFROM = "reminder.reminderfrom";
	public static final String REMINDER_RECEIVEMAIL = "reminder.receivemail";

	//PlanningMailResources
	public static final String PLANNINGMAIL_SUBJECT = "planningmail.subject";
	public static final String PLANNINGMAIL_SUBJECTMODIFY = "planningmail.subjectmodify";
	public static final String PLANNINGMAIL_MAPS = "planningmail.maps";
	public static final String PLANNINGMAIL_LOCATION = "planningmail.location";
	public static final String PLANNINGMAIL_CALENDAR = "planningmail.calendar";
	/**
	 * The value spells participants while the constant name keeps PARTECIPANTS, as PARTECIPATE
	 * does below; code comparing key text must use the value.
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
	/**
	 * These two keys use the publiccalendar. prefix even though they sit inside the planningmail
	 * block.
	 */
	public static final String PUBLICCALENDAR_MESSAGE = "publiccalendar.message";
	public static final String PUBLICCALENDAR_NOEVENT = "publiccalendar.noevent";
	public static final String PLANNINGMAIL_REPLYACCEPTED = "planningmail.replyaccepted";
	public static final String PLANNINGMAIL_REPLYREFUSED = "planningmail.replyrefused";
	public static final String PLANNINGMAIL_REPLYMAYBE = "planningmail.replymaybe";
	
	/**
	 * In these three the value puts the state before subject (planningmail.acceptedsubject), the
	 * reverse of the constant name, so a search by the name's word order will miss them.
	 */
	public static final String PLANNINGMAIL_SUBJECTACCEPTED = "planningmail.acceptedsubject";
	public static final String PLANNINGMAIL_SUBJECTREFUSED = "planningmail.refusedsubject";
	public static final String PLANNINGMAIL_SUBJECTMAYBE = "planningmail.maybesubject";
	/**
	 * Despite the PUBLICCALENDAR_ name, these three values use the planningmail. prefix, so they
	 * group with the planning mail keys rather than with PUBLICCALENDAR_MESSAGE and
	 * PUBLICCALENDAR_NOEVENT.
	 */
	public static final String PUBLICCALENDAR_PAGEACCEPTED = "planningmail.pageaccepted";
	public static final String PUBLICCALENDAR_PAGEREFUSED = "planningmail.pagerefused";
	public static final String PUBLICCALENDAR_PAGEMAYBE = "planningmail.pagemaybe";
	public static final String PLANNINGMAIL_NEWINVITATE = "planningmail.newinvitate";

	/**
	 * Keys for describing a recurrence rule in text. The seven WEEKLY_DAY keys are numbered 1 to
	 * 7, but nothing here maps a number to one of them the way RECURRENCE_MONTH does for months.
	 */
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

	//Other
	public static final String CALENDAR_VIEWALLGROUPS = "calendar.viewallgroups";
	public static final String REMINDER_WEEK = "reminder.week";
	
}
