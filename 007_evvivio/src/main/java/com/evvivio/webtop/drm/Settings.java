package com.evvivio.webtop.drm;

/**
 * Holds only setting key names; nothing here stores or reads a value.
 */
public class Settings {
	
	/**
	 * A VALUE indicating if goes to send an e-mail notification on event creating/ updating/ deleting
	 */
	public static final String DRM_NOTIFY_EMAIL = "drm.notify.email";
	
	/**
	 * A VALUE indicating if goes to create an alias event calendar of the Project DRM on event creating/ updating/ deleting
	 */
	public static final String DRM_NOTIFY_EVENT = "drm.notify.event";
	
	/**
	 * A VALUE indicating if goes to request the completed activity
	 */
	public static final String DRM_CLOSE_REQUEST= "drm.close.request";
	
	/**
	 * A VALUE to indicate the working hours
	 */
	public static final String WORKING_HOURS = "workinghours";
	
	/**
	 * A VALUE indicating if presents a fixed time at the end of day
	 */
	public static final String FIXED_HOURS = "fixedhours";
	
	/**
	 * A VALUE to indicate the associated activity to holidays
	 */
	public static final String ACTIVITIES_VACATION = "activities.vacation";
	
	/**
	 * A VALUE to indicate the associated activity to activities report
	 */
	public static final String ACTIVITIES_ACTIVITYREPORT = "activities.activityreport";	
	
	/**
	 * A VALUE to indicate the associated activity to permit
	 */
	public static final String ACTIVITIES_PERMIT = "activities.permit";
	
	/**
	 * A VALUE to indicate the associated activity to calls
	 */
	public static final String ACTIVITIES_CALLS = "activities.calls";
	
	/**
	 * A VALUE to indicate the associated activity to sickness
	 */
	public static final String ACTIVITIES_SICKNESS = "activities.sickness";
	
	/**
	 * A VALUE to indicate the activities
	 */
	public static final String ACTIVITIES = "activities";
	
	/**
	 * A VALUE indicating company code
	 */
	public static final String COMPANY = "company";
	
	/**
	 * A VALUE to indicate the notification email address
	 */
	public static final String ACCOUNT_EMAIL = "account.femail";

	/**
	 * A VALUE to indicate the inbox folder
	 */
	public static final String ACCOUNT_INBOX_FOLDER = "account.finbox";
	
	/**
	 * A VALUE to indicate the sent folder
	 */
	public static final String ACCOUNT_SENT_FOLDER = "account.fsent";
	
	/**
	 * A VALUE to indicate the trash folder
	 */
	public static final String ACCOUNT_TRASH_FOLDER = "account.ftrash";
	
	/**
	 * A VALUE to indicate the out folder
	 */
	public static final String ACCOUNT_OUT_FOLDER = "account.fout";
	
	/**
	 * A VALUE to indicate the drafts folder
	 */
	public static final String ACCOUNT_DRAFTS_FOLDER = "account.fdrafts";
	
	/**
	 * A VALUE to refer to the Kilometer Cost
	 */
	public static final String DRM_KMCOST = "drm.kmcost";
	
	/**
	 * A VALUE to indicate if the resource is in read only
	 */
	public static final String READ_ONLY_EVENT = "read_only_event";
	
	/**
	 * A VALUE to indicate the tracking default activity id
	 */
	public static final String TRACKING_DEFAULT_ACTIVITY_ID = "tracking_default_activity_id";
	
	/**
	 * A VALUE to indicate the tracking default activity flag
	 */
	public static final String TRACKING_DEFAULT_ACTIVITY_FLAG = "tracking_default_activity_flag";
	
        
	/**
	 * A VALUE to indicate if it has to be considered the consumptive 
	 */
	public static final String DRM_ENABLE_CONSUMPTIVE = "drm.consumptive";
    
	/** 
	 * A VALUE to indicate the currency
	 */
	public static final String DRM_CURRENCY = "drm.currency";
	
	/**
	 * A VALUE to indicate the average max
	 */
	public static final String DRM_AVERAGEMAX = "drm.average";
        
	/**
	 * A VALUE to indicate the trhreshold to work hours
	 */
	public static final String TOLLERANCE_TIMETABLE = "tollerance";
	
	/**
	 * A VALUE to indicate the overtime
	 */
	public static final String OVERTIME = "overtime";
	
	/**
	 * A VALUE to indicate the activities checked on the timetable
	 */
	public static final String ACTIVITIES_TIMETABLE = "activities_check_timetable";
	
	/**
	 * A VALUE to indicate the rounding
	 */
	public static final String ROUNDING = "rounding";
	
	/**
	 * A VALUE indicating if goes to create the holiday event before the date
	 */
	public static final String FLAG_REQUEST_HOLIDAY_BEFORE_DATE = "flag_before_date";
	
        /**
	 * A VALUE indicating if goes to create the holiday event beginning with the break
	 */
	public static final String FLAG_BREAK = "flag_break";
        
	/**
	 * A VALUE to indicate the name of dafult calendar
	 */
	public static final String INTEGRATE_CALENDAR_NAME = "integrate_calendar_name";
	
	/**
	 * A VALUE to indicate the name of mail staff department
	 */
	public static final String MAIL_STAFF_DEPARTMENT = "mail_staff_department";

	
}
