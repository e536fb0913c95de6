/*
 * Defines public static string constants, each a dot-separated key such as "reminder.minutes",
 * plus one static method that builds a month key from a number. The class holds no mutable state
 * and needs no setup, so the values can be read from anywhere. Keys are grouped by their leading
 * segment, though in a few places the field name and the key prefix do not line up, as noted
 * below.
 */
package com.evvivio.webtop.tasks;

public class TasksLocaleKey {
	
	public static final String SERVICE_DESCRIPTION = "service.description";
	public static final String ACTIVITY_INSITE	= "activity.insite";
	public static final String ACTIVITY_OUTSITE	= "activity.outsite";
	
	/**
	 * Reminder keys appear in two blocks separated by other groups; REMINDER_SUBJECT and the keys
	 * after it share the same "reminder." prefix, so a new reminder key can go in either block.
	 */
	public static final String REMINDER_MINUTES	= "reminder.minutes";
	public static final String REMINDER_HOURS	= "reminder.hours";
	public static final String REMINDER_SREMINDER	= "reminder.sreminder";
	
	/**
	 * The twelve month constants hold exactly what RECURRENCE_MONTH returns for 1 to 12. For
	 * example, RECURRENCE_MONTH(3) gives "recurrence.month3", equal in content to
	 * RECURRENCE_MONTH3, so the constants and the method must be changed together if the prefix
	 * changes.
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
	 * RECURRENCE_MONTH cannot produce this key, since its suffix is a word rather than a number.
	 */
	public static final String RECURRENCE_LAST = "recurrence.last";
	
	/**
	 * Concatenates the prefix with the decimal form of the argument and does no range check: 0
	 * gives "recurrence.month0", 13 gives "recurrence.month13" and -1 gives "recurrence.month-1",
	 * and none of these match a constant above. The result is built at run time, so compare it
	 * with equals rather than ==.
	 */
	public static String RECURRENCE_MONTH(int numberMonth) {
		return "recurrence.month"+numberMonth;
	}
	
	public static final String REMINDER_SUBJECT	= "reminder.subject";
	public static final String REMINDER_DESCMAIL	= "reminder.descmail";
	public static final String REMINDER_WHEREMAIL	= "reminder.wheremail";
	public static final String REMINDER_DATE		= "reminder.date";
	public static final String REMINDER_EVENTMAIL	= "reminder.eventmail";
	public static final String REMINDER_REMINDERFROM= "reminder.reminderfrom";
	
	public static final String REMINDER_RECEIVEMAIL	= "reminder.receivemail";
	
	public static final String PLANNINGMAIL_SUBJECT	= "planningmail.subject";
	public static final String PLANNINGMAIL_SUBJECTMODIFY	= "planningmail.subjectmodify";
	public static final String PLANNINGMAIL_MAPS		= "planningmail.maps";
	public static final String PLANNINGMAIL_LOCATION	= "planningmail.location";
	public static final String PLANNINGMAIL_CALENDAR	= "planningmail.calendar";
	/**
	 * The field names spell PARTECIPANTS and PARTECIPATE, while the key text uses "participants"
	 * and "participate"; anything that looks up the text must use the value, not the field name.
	 */
	public static final String PLANNINGMAIL_PARTECIPANTS	= "planningmail.participants";
	public static final String PLANNINGMAIL_ORGANIZER	= "planningmail.organizer";
	public static final String PLANNINGMAIL_PARTECIPATE	= "planningmail.participate";
	public static final String PLANNINGMAIL_YES			= "planningmail.yes";
	public static final String PLANNINGMAIL_NO			= "planningmail.no";
	public static final String PLANNINGMAIL_MAYBE	= "planningmail.maybe";
	public static final String PLANNINGMAIL_WHEN	= "planningmail.when";
	public static final String PLANNINGMAIL_INVITATIONFROM	= "planningmail.invitationfrom";
	
	public static final String PLANNINGMAIL_RECEIVEMAIL	= "planningmail.receivemail";
	public static final String PLANNINGMAIL_REJECTRECEIVEMAIL = "planningmail.rejectreceivemail";
	public static final String PLANNINGMAIL_MODIFIEDEVENT	= "planningmail.modifiedevent";
	public static final String PLANNINGMAIL_SUBJECTCANCEL	= "planningmail.subjectcancel";
	public static final String PLANNINGMAIL_CANCELEVENT		= "planningmail.cancelevent";
	public static final String PLANNINGMAIL_MODIFIED		= "planningmail.modified";
	public static final String PLANNINGMAIL_VIEWREPLY	= "planningmail.viewreply";
	public static final String PLANNINGMAIL_REPLYTEXT	= "planningmail.replytext";
	
	public static final String PUBLICCALENDAR_MESSAGE	= "publiccalendar.message";
	public static final String PUBLICCALENDAR_NOEVENT	= "publiccalendar.noevent";
	
	public static final String PLANNINGMAIL_REPLYACCEPTED	= "planningmail.replyaccepted";
	public static final String PLANNINGMAIL_REPLYREFUSED	= "planningmail.replyrefused";
	public static final String PLANNINGMAIL_REPLYMAYBE		= "planningmail.replymaybe";
	
	/**
	 * The field names put SUBJECT first, but the keys put it last, as in
	 * "planningmail.acceptedsubject".
	 */
	public static final String PLANNINGMAIL_SUBJECTACCEPTED	= "planningmail.acceptedsubject";
	public static final String PLANNINGMAIL_SUBJECTREFUSED	= "planningmail.refusedsubject";
	public static final String PLANNINGMAIL_SUBJECTMAYBE	= "planningmail.maybesubject";
	
	/**
	 * These PUBLICCALENDAR_ fields carry "planningmail." keys, unlike the two PUBLICCALENDAR_
	 * fields above, which use "publiccalendar.".
	 */
	public static final String PUBLICCALENDAR_PAGEACCEPTED	= "planningmail.pageaccepted";
	public static final String PUBLICCALENDAR_PAGEREFUSED	= "planningmail.pagerefused";
	public static final String PUBLICCALENDAR_PAGEMAYBE		= "planningmail.pagemaybe";
	
	public static final String PLANNINGMAIL_NEWINVITATE		= "planningmail.newinvitate";
	
	public static final String PLANNINGMAIL_DAYLY	= "planningmail.dayly";
	public static final String PLANNINGMAIL_MONTHLY	= "planningmail.monthly";
	public static final String PLANNINGMAIL_WEEKLY	= "planningmail.weekly";
	public static final String PLANNINGMAIL_YEARLY	= "planningmail.yearly";
	public static final String PLANNINGMAIL_DAY		= "planningmail.day";
	public static final String PLANNINGMAIL_MONTH	= "planningmail.month";
	public static final String PLANNINGMAIL_WEEK	= "planningmail.week";
	public static final String PLANNINGMAIL_EVERY	= "planningmail.every";
	public static final String PLANNINGMAIL_TIMES	= "planningmail.times";
	public static final String PLANNINGMAIL_WEEKDAYS		= "planningmail.weekdays";
	/**
	 * There are seven day keys numbered 1 to 7 and no builder method, so code that picks one by
	 * number must map it to these fields itself or concatenate the same prefix.
	 */
	public static final String PLANNINGMAIL_WEEKLY_DAY1		= "planningmail.weekly_day1";
	public static final String PLANNINGMAIL_WEEKLY_DAY2		= "planningmail.weekly_day2";
	public static final String PLANNINGMAIL_WEEKLY_DAY3		= "planningmail.weekly_day3";
	public static final String PLANNINGMAIL_WEEKLY_DAY4		= "planningmail.weekly_day4";
	public static final String PLANNINGMAIL_WEEKLY_DAY5		= "planningmail.weekly_day5";
	public static final String PLANNINGMAIL_WEEKLY_DAY6		= "planningmail.weekly_day6";
	public static final String PLANNINGMAIL_WEEKLY_DAY7		= "planningmail.weekly_day7";
	public static final String PLANNINGMAIL_OF				= "planningmail.of";
	public static final String PLANNINGMAIL_MONTHLY_DAY		= "planningmail.monthly_day";
	public static final String PLANNINGMAIL_PERMANENT		= "planningmail.permanent";
	
	public static final String CALENDAR_VIEWALLGROUPS	= "calendar.viewallgroups";
	
	/**
	 * Several keys come in pairs, a base key and one with an _s suffix, such as
	 * "mailworkflow.delete" and "mailworkflow.delete_s"; each pair is two separate lookups.
	 */
	public static final String MAILWORKFLOW_DELETE = "mailworkflow.delete";
	public static final String MAILWORKFLOW_DELETE_S = "mailworkflow.delete_s";
	/**
	 * These three keys start with "mail.worklow." rather than the "mailworkflow." prefix around
	 * them; lookups match the exact text, so that prefix must be kept when adding entries for
	 * them.
	 */
	public static final String MAIL_TEXT_WORKFLOW_DATE_REQUEST = "mail.worklow.text_date_request";
	public static final String MAIL_TEXT_WORKFLOW_DATE_ACCEPT = "mail.worklow.text_date_accept";
	public static final String MAIL_TEXT_WORKFLOW_DATE = "mail.worklow.text_date";
	public static final String MAILWORKFLOW_COMPLETE = "mailworkflow.complete";
	public static final String MAILWORKFLOW_COMPLETE_S = "mailworkflow.complete_s";
	public static final String MAILWORKFLOW_AUTO_WARNING_SUBJECT = "mailworkflow.auto_warning_subject";
	public static final String MAILWORKFLOW_AUTO_EXPIRED_SUBJECT = "mailworkflow.auto_expired_subject";
	public static final String MAILWORKFLOW_AUTO_WARNING_MESSAGE = "mailworkflow.auto_warning_message";
	public static final String MAILWORKFLOW_AUTO_EXPIRED_MESSAGE = "mailworkflow.auto_expired_message";
	public static final String MAILWORKFLOW_ANNULLED_S = "mailworkflow.annulled_s";
	public static final String MAILWORKFLOW_ANNULLED = "mailworkflow.annulled";
	public static final String MAILWORKFLOW_REASON = "mailworkflow.reason";
	public static final String MAILWORKFLOW_MESSAGE = "mailworkflow.message";
	/**
	 * Holds the same key as MAILWORKFLOW_CHANGE_DATE_TITLE further down, so both fields resolve to
	 * one text; editing only one of them would split them.
	 */
	public static final String MAILWORKFLOW_CHANGE_DATE_S = "mailworkflow.change_date_title";
	public static final String MAILWORKFLOW_CHANGE_DATE = "mailworkflow.change_date";
	public static final String MAILWORKFLOW_ACTIVITY = "mailworkflow.activity";
	public static final String MAILWORKFLOW_ANNULLED_BY = "mailworkflow.annulled_by";
	public static final String MAILWORKFLOW_INFO = "mailworkflow.text_info";
	public static final String MAILWORKFLOW_TO = "mailworkflow.text_to";
	public static final String MAILWORKFLOW_COMPLETE_TITLE = "mailworkflow.complete_title";
	public static final String MAILWORKFLOW_COMPLETE_BY = "mailworkflow.complete_by";
	
	public static final String MAILWORKFLOW_DELETE_TITLE = "mailworkflow.delete_title";
	public static final String MAILWORKFLOW_DELETE_BY = "mailworkflow.delete_by";
	/**
	 * Same value as MAILWORKFLOW_CHANGE_DATE_S, so the two must be kept in step.
	 */
	public static final String MAILWORKFLOW_CHANGE_DATE_TITLE = "mailworkflow.change_date_title";
	public static final String MAILWORKFLOW_CHANGE_DATE_BY = "mailworkflow.change_date_by";
	
}
