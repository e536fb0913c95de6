/*
 * Schedules a repeating job that finds calendar events whose reminder is due and e-mails each
 * owner an HTML notice. On each run the inner task's execute calls getNotifyEvent. That method
 * asks getEvents for events in a today-to-tomorrow window computed in GMT, and getEvents expands
 * recurring rows through getRecurrence and getEventsInDate. getNotifyEvent keeps the recurring
 * occurrences whose reminder time has arrived, stamps them with updateReminderFlag, and appends
 * pending snoozed alerts per user, deleting those alerts as they are read. Every database helper
 * opens its own connection from wta, closes it before returning, and logs failures instead of
 * throwing them, returning its default or partial result.
 */
package com.evvivio.webtop.calendar;

import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopServiceGeneral;
import com.evvivio.webtop.WebTopTask;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

public  class CalendarServiceGeneral extends WebTopServiceGeneral {

	/**
	 * Shared by every method here; each caught query or send failure is logged through it and then
	 * swallowed.
	 */
	public static final Logger logger = WebTopService.getLogger(CalendarServiceGeneral.class);
	
	/**
	 * The single task instance that initialize schedules; its execute runs on each trigger.
	 */
	CalendarTask calendartask=new CalendarTask("Calendar Task");
	DateFormat df = DateFormat.getDateTimeInstance();
   
	@Override
    public void initialize(){
    	// The setting text is handed to schedule unchanged, so it must be in whatever form
    	// schedule accepts in that position.
    	String frequency = wta.getMainSetting("calendar", "remainderemailfreq");
    	// Without a setting, the default lists twelve values, every fifth number from 0 to 55.
    	if (frequency ==null) frequency="0,5,10,15,20,25,30,35,40,45,50,55";
    	schedule(frequency, "*", "*", "*", "*", calendartask);
    }
    
	@Override
    public void stop(){
    	
    }
	
	/**
	 * Holds the scheduled job together with the event model classes and all the query, recurrence
	 * and mail helpers it uses; the helpers reach the database and mail sending through wta.
	 */
	class CalendarTask extends WebTopTask{
	      	CalendarTask(String name){
	      		super(name);
	      	}
	      	
	        /**
	         * Collects every reminder due now, then sends one mail per collected entry;
	         * sendMailReminder catches its own send errors, so one failed mail does not stop the
	         * rest.
	         */
	        public void execute(TaskExecutionContext context){
	        	
	        	ArrayList<EventsList> ev=getNotifyEvent();
	        	for(EventsList e:ev){
	        		sendMailReminder(e);
	        	}
	        }
	        
  /**
   * One event occurrence held as text, filled by getEvents for calendar rows and by
   * getSnoozeEvents for alerts. Dates are split into year, month and day strings, times into hour
   * and minute strings, and the Y/N flags are strings too. The start and end parts stay in the
   * row's stored form unless the row has a timezone, in which case they are rewritten into the
   * owner's default zone.
   */
  public class EventsList{
	public String id 			= "";
	public String by 			= "";
	public String event 		= "";
	public String report_id 	= "";
	public String yyyy 			= "";
	public String mm 			= "";
	public String dd 			= "";
	public String hstart 		= "";
	public String mstart 		= "";
	public String hend 			= "";
	public String mend 			= "";
	public String description  	= "";
	public String private_value	= "";
	public String reminder 		= "";
	public String share_with 	= "";
	public String activity_id 	= "";
	public String activity_flag = "";
	public String category_id 	= "";
	public String customer_id 	= "";
	public String statistic_id 	= "";
	public String recurr_id 	= "";
	public String hasDescription= "N";
	public String isRecurrence 	= "N";
	public String isReminder 	= "N";
	public String isReadonly 	= "N";
	public String isPlanning 	= "N";
	public String allday 		= "";
	public String endday		= "";
	public String endmonth 		= "";
	public String endyear		= "";
	public String startday		= "";
	public String startmonth	= "";
	public String startyear 	= "";
	public String calendar 		= "";
	public String uid_planning  = "";
	public Recurrence recurrence= null;
	public String busy			= "";
	public String flag_reminder_dd ="";
	public String flag_reminder_mm ="";
	public String flag_reminder_yyyy ="";
	public String timezone ="";
	public String iddomain ="";
	public String email ="";
	public String defaulttimezone ="";
	public String hourstimezone =TimeZone.getDefault().getID(); // of hstart and mstart: the server's, or the user's default one where converted
	
  }
  
  /**
   * Field-for-field copy of one RECURRENCES row as strings; getEventsInDate parses the numeric
   * fields its recurr_type uses, so those must hold integers.
   */
  public class Recurrence{
	 String recurr_id 			="";
	 String recurr_type			="";
	 String dayly_freq 			="";
	 String weekly_freq			="";
	 String monthly_day			="";
	 String monthly_month		="";
	 String yearly_day			="";
	 String yearly_month 		="";
	 String until_date_dd 		="";
	 String until_date_mm 		="";
	 String until_date_yyyy 	="";
	 String weekly_day1 		="";
	 String weekly_day2 		="";
	 String weekly_day3 		="";
	 String weekly_day4 		="";
	 String weekly_day5 		="";
	 String weekly_day6 		="";
	 String weekly_day7 		="";
	 String permanent 			= "";
	 String repeat 				= "";
	 String start_date_dd 		= "";
	 String start_date_mm 		= "";
	 String start_date_yyyy 	= "";
	 
    Recurrence(String recurr_id,
	String recurr_type,
	String dayly_freq, 
	String weekly_freq,
	String monthly_day,
	String monthly_month,
	String yearly_day,
	String yearly_month,
	String until_date_dd,
	String until_date_mm,
	String until_date_yyyy,
	String weekly_day1,
	String weekly_day2,
	String weekly_day3,
	String weekly_day4,
	String weekly_day5, 
	String weekly_day6, 
	String weekly_day7,
	String permanent,
	String repeat,
	String start_date_dd,
	String start_date_mm,
	String start_date_yyyy){
    	this.recurr_id=recurr_id;
    	this.recurr_type=recurr_type;
    	this.dayly_freq=dayly_freq;
    	this.weekly_freq=weekly_freq;
    	this.monthly_day=monthly_day;
    	this.monthly_month=monthly_month;
    	this.yearly_day=yearly_day;
    	this.yearly_month=yearly_month;
    	this.until_date_dd=until_date_dd;
    	this.until_date_mm=until_date_mm;
    	this.until_date_yyyy=until_date_yyyy;
    	this.weekly_day1=weekly_day1;
    	this.weekly_day2=weekly_day2;
    	this.weekly_day3=weekly_day3;
    	this.weekly_day4=weekly_day4;
    	this.weekly_day5=weekly_day5;
    	this.weekly_day6=weekly_day6;
    	this.weekly_day7=weekly_day7;
    	this.permanent=permanent;
    	this.repeat=repeat;
    	this.start_date_dd=start_date_dd;
    	this.start_date_mm=start_date_mm;
    	this.start_date_yyyy=start_date_yyyy;	
    }
  }
  
  /**
   * Returns the occurrences in the window from the dstart date to the dend date (numeric strings,
   * month 1-based) for owners whose notifymail setting is exactly "true". Each one-off row becomes
   * one entry. A recurring row yields an entry only for the current day, and only if its rule
   * matches that day. The result is a raw list whose elements are EventsList.
   */
  public ArrayList getEvents(String whereparam, String dstartyyyy, String dstartmm, String dstartdd, 
		   					 String dendyyyy, String dendmm, String denddd ) {
	
	// Raw list of EventsList entries; getNotifyEvent assigns it to a typed list.
	ArrayList geResult = new ArrayList();
	PreparedStatement stmt = null;
	ResultSet rset = null;
	String query = null;
	Connection con=null;
        
	try {
		con = wta.getMainConnection();
		
		String wherecalendar="";
		// Three branches joined by UNION, which also drops duplicate rows: one-off events whose
		// from/to times touch the window; recurring events whose recurrence start-to-until span
		// touches it; and recurring events whose span, shifted by the event length in days,
		// touches it, which catches occurrences that began before the window but end in it. Each
		// branch skips events with status 'D', without a reminder or with a task_id, and requires
		// a notifymail setting row for the owner. The ::interval cast is PostgreSQL syntax.
		query =	"SELECT TO_CHAR(EVENT_DATE,'yyyy') AS YYYY, TO_CHAR(EVENT_DATE,'mm') AS MM, TO_CHAR(EVENT_DATE,'dd') AS DD, "+
				"EVENT_BY,IDDOMAIN,EVENT_ID, EVENT, FROMTIME, TOTIME, PRIVATE, READONLY, RECURR_ID, REMINDER, DESCRIPTION,ALLDAY,CALENDAR,UID_PLANNING,BUSY,"+
				"TO_CHAR(REMINDER_FLAG,'yyyy') AS REMINDER_FLAG_YYYY, "+
				"TO_CHAR(REMINDER_FLAG,'mm') AS REMINDER_FLAG_MM, TO_CHAR(REMINDER_FLAG,'dd') AS REMINDER_FLAG_DD,TIMEZONE " +
				"FROM EVENTS " +
				"WHERE (exists(Select value from service_settings where idsetting='notifymail' and iddomain=events.iddomain and login=events.event_by)) "+
				"AND (FROMTIME BETWEEN ? AND  ? "+
    			"OR  TOTIME BETWEEN ? AND  ? "+
    			"OR FROMTIME <= ? AND TOTIME >= ?)  "+
    			"AND   (status is null or status!='D')"+
    			"AND recurr_id is null "+
    			"AND reminder is not null and task_id is null "+
    			"union " +
    			"SELECT TO_CHAR(EVENT_DATE,'yyyy') AS YYYY, "+
    			"TO_CHAR(EVENT_DATE,'mm') AS MM, "+
    			"TO_CHAR(EVENT_DATE,'dd') AS DD, " +
    			"EVENT_BY,IDDOMAIN,EVENT_ID, EVENT, FROMTIME, TOTIME, PRIVATE, READONLY, EVENTS.RECURR_ID, REMINDER, DESCRIPTION,ALLDAY,CALENDAR,UID_PLANNING,BUSY,"+
    			"TO_CHAR(REMINDER_FLAG,'yyyy') AS REMINDER_FLAG_YYYY, "+
    			"TO_CHAR(REMINDER_FLAG,'mm') AS REMINDER_FLAG_MM, TO_CHAR(REMINDER_FLAG,'dd') AS REMINDER_FLAG_DD,TIMEZONE " +
    			"FROM EVENTS, RECURRENCES "+
    			"WHERE (exists(Select value from service_settings where idsetting='notifymail' and iddomain=events.iddomain and login=events.event_by)) "+
    			"AND (START_DATE BETWEEN ? AND  ? "+
    			"OR  UNTIL_DATE BETWEEN ? AND  ? "+
    			"OR START_DATE <= ? AND UNTIL_DATE >= ?)  "+
    			"AND  RECURRENCES.RECURR_ID = EVENTS.RECURR_ID "+
    			"AND   (status is null or status!='D') " +
    			"AND reminder is not null and task_id is null "+
    			"union " +
    			"SELECT TO_CHAR(EVENT_DATE,'yyyy') AS YYYY, "+
    			"TO_CHAR(EVENT_DATE,'mm') AS MM, "+
    			"TO_CHAR(EVENT_DATE,'dd') AS DD, " +
    			"EVENT_BY,IDDOMAIN,EVENT_ID, EVENT, FROMTIME, TOTIME, PRIVATE, READONLY, EVENTS.RECURR_ID, REMINDER, DESCRIPTION,ALLDAY,CALENDAR,UID_PLANNING,BUSY,"+
    			"TO_CHAR(REMINDER_FLAG,'yyyy') AS REMINDER_FLAG_YYYY, "+
    			"TO_CHAR(REMINDER_FLAG,'mm') AS REMINDER_FLAG_MM, TO_CHAR(REMINDER_FLAG,'dd') AS REMINDER_FLAG_DD,TIMEZONE " +
    			"FROM EVENTS, RECURRENCES "+
    			"WHERE (exists(Select value from service_settings where idsetting='notifymail' and iddomain=events.iddomain and login=events.event_by)) "+
    			"AND ((START_DATE+(CAST(totime AS date)-CAST(fromtime AS DATE)|| ' days')::interval) BETWEEN ? AND  ? "+
    			"OR  (UNTIL_DATE+(CAST(totime AS date)-CAST(fromtime AS DATE)|| ' days')::interval) BETWEEN ? AND  ? "+
    			"OR (START_DATE+(CAST(totime AS date)-CAST(fromtime AS DATE)|| ' days')::interval) <= ? AND (UNTIL_DATE+(CAST(totime AS date)-CAST(fromtime AS DATE)|| ' days')::interval) >= ?)  "+
    			"AND  RECURRENCES.RECURR_ID = EVENTS.RECURR_ID "+
    			"AND   (status is null or status!='D') " +
    			"AND reminder is not null and task_id is null ";
		stmt = con.prepareStatement(query);
		// Date.valueOf needs yyyy-[m]m-[d]d text; a non-numeric part throws
		// IllegalArgumentException, which the outer catch logs, and an empty list is returned.
		java.sql.Date dstart = java.sql.Date.valueOf(dstartyyyy+"-"+dstartmm+"-"+dstartdd);
		java.sql.Date dend = java.sql.Date.valueOf(dendyyyy+"-"+dendmm+"-"+denddd);
		// Fills the 18 placeholders in pairs. Each of the three branches has three range tests,
		// and each test takes the window start and then its end, so odd indexes get dstart and
		// even ones get dend. The third test in each branch means "starts on or before dstart and
		// ends on or after dend", covering events that span the whole window.
		for (int i = 1; i <= 18; i += 2) {
			stmt.setDate(i, dstart);
			stmt.setDate(i+1, dend);
		}
		 rset = stmt.executeQuery();
		  
		// Each row is handled in its own try, so a bad row is logged and skipped without losing
		// the others.
		while (rset.next()) {
			try {
				/**
				* get non recurrence events from result 
				*/
				if (rset.getString("recurr_id")==null){
					EventsList el = new EventsList();
					el.yyyy			= rset.getString("yyyy");
					el.mm 			= rset.getString("mm");
					el.dd 			= rset.getString("dd");	
					el.id 			= rset.getString("event_id");
					el.event 		= rset.getString("event");
					el.by 			= rset.getString("event_by");
					el.iddomain 	= rset.getString("iddomain");
					// isNotifyMail returns the setting text or an empty string, so only an exact
					// "true" lets the row through; the SQL only checked that the setting exists.
					if(!isNotifyMail(el.by,el.iddomain).equals("true")) continue;
					el.email		= getMail(el.by,el.iddomain);
					// A description made only of whitespace counts as none, leaving description
					// empty and hasDescription "N".
					if (rset.getString("description")!=null && !rset.getString("description").trim().equals("")) el.hasDescription="Y";
					if (el.hasDescription.equals("Y")) el.description=rset.getString("description");
					// Fixed offsets assume timestamp text shaped like yyyy-mm-dd hh:mi: characters
					// 0-3 are the year, 5-6 the month, 8-9 the day, 11-12 the hour and 14-15 the
					// minute. A shorter string throws StringIndexOutOfBoundsException and the row
					// is skipped.
					el.startyear 	= rset.getString("fromtime").substring(0,4);
					el.startmonth 	= rset.getString("fromtime").substring(5,7);
					el.startday 	= rset.getString("fromtime").substring(8,10);
					el.hstart 		= rset.getString("fromtime").substring(11,13);
					el.mstart 		= rset.getString("fromtime").substring(14,16);
					el.endyear 		= rset.getString("totime").substring(0,4);
					el.endmonth 	= rset.getString("totime").substring(5,7);
					el.endday 		= rset.getString("totime").substring(8,10);
					el.hend 		= rset.getString("totime").substring(11,13);
					el.mend 		= rset.getString("totime").substring(14,16);
					if (rset.getString("recurr_id")!=null) {
						el.isRecurrence = "Y";
						el.recurr_id 	= rset.getString("recurr_id");
					}
					if (rset.getString("reminder")!=null) {
						el.reminder 	= rset.getString("reminder");
						el.isReminder 	= "Y";
					}
					el.allday = rset.getString("allday");
					// A missing allday value becomes "false", and an empty calendar name below
					// becomes the default label, so later readers never see null there.
					if (el.allday==null || el.allday.equals("")) el.allday="false";
					el.calendar = rset.getString("calendar");
					el.uid_planning = rset.getString("uid_planning");
					el.busy = rset.getString("busy");
					if (rset.getString("uid_planning")==null) el.uid_planning ="";
					if (el.calendar==null || el.calendar.equals("")) el.calendar ="WebTop";
					el.flag_reminder_dd = rset.getString("reminder_flag_dd");
					el.flag_reminder_mm = rset.getString("reminder_flag_mm");
					el.flag_reminder_yyyy = rset.getString("reminder_flag_yyyy");
					el.timezone = rset.getString("timezone");
					// Fetched per row, even for the same owner. An empty result makes
					// convertTimeZone fall back to GMT, since TimeZone.getTimeZone returns GMT for
					// an ID it cannot parse.
					String defaulttimezone=getDefaultTimeZone(el.by,el.iddomain);
					el.defaulttimezone = defaulttimezone;
					
					// A non-empty timezone column marks the stored times as GMT. Both ends are
					// converted into the owner's default zone, and hourstimezone records that zone
					// so getNotifyEvent converts the reminder back to GMT. For example, 09:30 GMT
					// in a zone one hour ahead becomes hstart "10" and mstart "30", and a
					// late-evening time can move to the next day.
					if (el.timezone!=null && !el.timezone.equals("")){
						Calendar from=convertTimeZone(el.startyear,el.startmonth,el.startday,el.hstart,el.mstart,"GMT",defaulttimezone);
						Calendar to=convertTimeZone(el.endyear,el.endmonth,el.endday,el.hend,el.mend,"GMT",defaulttimezone);
						el.hourstimezone=defaulttimezone;
						el.startday=from.get(Calendar.DAY_OF_MONTH)+"";
						// Calendar.MONTH is 0-based, hence +1; day and month are not zero-padded
						// here, unlike hours and minutes below.
						el.startmonth=from.get(Calendar.MONTH)+1+"";
						el.startyear=from.get(Calendar.YEAR)+"";
						el.hstart=from.get(Calendar.HOUR_OF_DAY)+"";
						// Pads single-digit values, so 7 becomes "07", matching the two-character
						// form that the unconverted path takes from the timestamp text.
						if (from.get(Calendar.HOUR_OF_DAY)<10) el.hstart="0"+from.get(Calendar.HOUR_OF_DAY);
						el.mstart=from.get(Calendar.MINUTE)+"";
						if (from.get(Calendar.MINUTE)<10) el.mstart="0"+from.get(Calendar.MINUTE);
						
						el.endday=to.get(Calendar.DAY_OF_MONTH)+"";
						el.endmonth=to.get(Calendar.MONTH)+1+"";
						el.endyear=to.get(Calendar.YEAR)+"";
						el.hend=to.get(Calendar.HOUR_OF_DAY)+"";
						if (to.get(Calendar.HOUR_OF_DAY)<10) el.hend="0"+to.get(Calendar.HOUR_OF_DAY);
						el.mend=to.get(Calendar.MINUTE)+"";
						if (to.get(Calendar.MINUTE)<10) el.mend="0"+to.get(Calendar.MINUTE);
					} else {
						// Without a stored timezone the times stay as read, and hourstimezone
						// keeps the server default.
						el.timezone=defaulttimezone;
						el.defaulttimezone = defaulttimezone;
					}
					// One-off rows are added whatever their date within the window; getNotifyEvent
					// decides what to do with them.
					geResult.add(el);
				} else { 
				//Get recurrence events
					Calendar fromDate=Calendar.getInstance();
					// Calendar.set changes only the date fields, so these keep the current time of
					// day; the month input is 1-based, hence -1.
					fromDate.set(Integer.parseInt(dstartyyyy), Integer.parseInt(dstartmm)-1, Integer.parseInt(dstartdd));
					Calendar toDate=Calendar.getInstance();
					toDate.set(Integer.parseInt(dendyyyy), Integer.parseInt(dendmm)-1, Integer.parseInt(denddd));
					// Loaded once per row, before the day loop. When no recurrence row exists, the
					// all-empty fallback fails when getEventsInDate parses it, and the per-row
					// catch logs that.
					Recurrence rec=getRecurrence(rset.getString("recurr_id"));
					
					// valutazione casi con durata giornate superiori all'ora//
					Calendar start = Calendar.getInstance();
					// Event length in whole calendar days from the date parts of fromtime and
					// totime; from the 5th to the 7th gives diffDays 2, and a same-day event gives
					// 0.
					int starty = Integer.parseInt(rset.getString("fromtime").substring(0,4));
					int startm = Integer.parseInt(rset.getString("fromtime").substring(5,7));
					int startd = Integer.parseInt(rset.getString("fromtime").substring(8,10));
					start.set(starty,startm-1,startd);
					Calendar end =  Calendar.getInstance();
					int endy = Integer.parseInt(rset.getString("totime").substring(0,4));
					int endm = Integer.parseInt(rset.getString("totime").substring(5,7));
					int endd = Integer.parseInt(rset.getString("totime").substring(8,10));
					end.set(endy,endm-1,endd);
					long millistart = start.getTimeInMillis();
					long milliend = end.getTimeInMillis();
					long diff = milliend-millistart;
					// Both calendars carry almost the same current time of day, so dividing the
					// millisecond difference by 86,400,000 leaves the day count.
					int diffDays = (int) (diff/ (1000*60*60*24));
					// Widens the window by diffDays on both sides, so a multi-day occurrence that
					// started earlier is still visited; with diffDays 2, a window of the 10th to
					// the 11th becomes the 8th to the 13th.
					fromDate.add(java.util.Calendar.DAY_OF_MONTH, diffDays*-1);
					toDate.add(java.util.Calendar.DAY_OF_MONTH, diffDays);
					// Walks day by day up to the widened end, but never past the current instant.
					while((fromDate.before(toDate) || fromDate.equals(toDate)) && !fromDate.after(Calendar.getInstance())){
						// the days before today (events lasting several days start there) are skipped
						if(!(fromDate.get(java.util.Calendar.DATE)==Calendar.getInstance().get(java.util.Calendar.DATE) && fromDate.get(java.util.Calendar.WEEK_OF_YEAR)==Calendar.getInstance().get(java.util.Calendar.WEEK_OF_YEAR) && fromDate.get(java.util.Calendar.YEAR)==Calendar.getInstance().get(java.util.Calendar.YEAR))){
							fromDate.add(java.util.Calendar.DATE,1);
							continue;
						}
						// Passes the 1-based month and the original window end, which
						// getEventsInDate uses as the limit for walking the rule.
						boolean exist=getEventsInDate(rset.getString("event_id"),rset.getString("recurr_id"),fromDate.get(java.util.Calendar.DATE),fromDate.get(java.util.Calendar.MONTH)+1,fromDate.get(java.util.Calendar.YEAR),rec,denddd,dendmm,dendyyyy);
						if (exist){
							
							// The occurrence ends diffDays after it starts; the clone leaves
							// fromDate untouched for the loop.
							Calendar endDate=(Calendar)fromDate.clone();
							endDate.add(java.util.Calendar.DATE,diffDays);
							
							EventsList el = new EventsList();
							int dd=fromDate.get(java.util.Calendar.DATE);
							el.dd = dd+"";
							if (dd<10) el.dd="0"+dd;
							int mm=fromDate.get(java.util.Calendar.MONTH)+1;
							el.mm=mm+"";
							if (mm<10) el.mm="0"+mm;
							el.yyyy=fromDate.get(java.util.Calendar.YEAR)+"";
							el.id = rset.getString("event_id");
							el.event = rset.getString("event");
							if (rset.getString("description")!=null && !rset.getString("description").trim().equals("")) el.hasDescription="Y";
							if (el.hasDescription.equals("Y")) el.description=rset.getString("description");
							el.by 		= rset.getString("event_by");
							el.iddomain = rset.getString("iddomain");
							if(!isNotifyMail(el.by,el.iddomain).equals("true")) {
								// move on to the next day before skipping
								fromDate.add(java.util.Calendar.DATE,1);
								continue;
							}
							el.email	= getMail(el.by,el.iddomain);
							// Dates come from the occurrence, while hours and minutes come from
							// the series' stored fromtime and totime; the start and end day and
							// month stay unpadded.
							el.startyear = fromDate.get(java.util.Calendar.YEAR)+"";
							el.startmonth = fromDate.get(java.util.Calendar.MONTH)+1+"";
							el.startday = fromDate.get(java.util.Calendar.DATE)+"";
							el.hstart = rset.getString("fromtime").substring(11,13);
							el.mstart = rset.getString("fromtime").substring(14,16);
							el.endyear = endDate.get(java.util.Calendar.YEAR)+"";
							el.endmonth= endDate.get(java.util.Calendar.MONTH)+1+"";
							el.endday = endDate.get(java.util.Calendar.DATE)+"";
							el.hend = rset.getString("totime").substring(11,13);
							el.mend = rset.getString("totime").substring(14,16);
							
							if (rset.getString("recurr_id")!=null) {
								el.isRecurrence="Y";
								el.recurr_id = rset.getString("recurr_id");
							}
							if (rset.getString("reminder")!=null){
								el.isReminder = "Y";
							    el.reminder = rset.getString("reminder");
							}
							el.allday = rset.getString("allday");
							if (el.allday==null || el.allday.equals("")) el.allday="false";
							el.calendar = rset.getString("calendar");
							el.uid_planning = rset.getString("uid_planning");
							el.busy = rset.getString("busy");
							if (rset.getString("uid_planning")==null) el.uid_planning ="";
							if (el.calendar==null || el.calendar.equals("")) el.calendar ="WebTop";
							el.flag_reminder_dd = rset.getString("reminder_flag_dd");
							el.flag_reminder_mm = rset.getString("reminder_flag_mm");
							el.flag_reminder_yyyy = rset.getString("reminder_flag_yyyy");
							el.timezone = rset.getString("timezone");
							String defaulttimezone=getDefaultTimeZone(el.by,el.iddomain);
							el.defaulttimezone = defaulttimezone;
							
							// Same GMT-to-default-zone conversion as for one-off rows, applied to
							// the occurrence's own dates.
							if (el.timezone!=null && !el.timezone.equals("")){
								Calendar from=convertTimeZone(el.startyear,el.startmonth,el.startday,el.hstart,el.mstart,"GMT",defaulttimezone);
								Calendar to=convertTimeZone(el.endyear,el.endmonth,el.endday,el.hend,el.mend,"GMT",defaulttimezone);
								el.hourstimezone=defaulttimezone;
								el.startday=from.get(Calendar.DAY_OF_MONTH)+"";
								el.startmonth=from.get(Calendar.MONTH)+1+"";
								el.startyear=from.get(Calendar.YEAR)+"";
								el.hstart=from.get(Calendar.HOUR_OF_DAY)+"";
								if (from.get(Calendar.HOUR_OF_DAY)<10) el.hstart="0"+from.get(Calendar.HOUR_OF_DAY);
								el.mstart=from.get(Calendar.MINUTE)+"";
								if (from.get(Calendar.MINUTE)<10) el.mstart="0"+from.get(Calendar.MINUTE);
								
								el.endday=to.get(Calendar.DAY_OF_MONTH)+"";
								el.endmonth=to.get(Calendar.MONTH)+1+"";
								el.endyear=to.get(Calendar.YEAR)+"";
								el.hend=to.get(Calendar.HOUR_OF_DAY)+"";
								if (to.get(Calendar.HOUR_OF_DAY)<10) el.hend="0"+to.get(Calendar.HOUR_OF_DAY);
								el.mend=to.get(Calendar.MINUTE)+"";
								if (to.get(Calendar.MINUTE)<10) el.mend="0"+to.get(Calendar.MINUTE);
							} else {
								el.timezone=defaulttimezone;
								el.defaulttimezone = defaulttimezone;
							}
							
							geResult.add(el);
						}
						// Every path through the loop body moves fromDate forward one day, so the
						// walk always ends.
						fromDate.add(java.util.Calendar.DATE,1);
					}
				}
			} catch (Exception exc) {
				logger.error("Exception",exc);
			}
		}
	} 
	catch (Exception exc) {
		// A failure before or during the row loop ends the scan; entries gathered so far are still
		// returned.
		logger.error("Exception",exc);
	}
	finally {
	  // Each close is tried on its own with its error ignored, so one failing close does not leave
	  // the others open.
	  if (rset!=null) try { rset.close(); } catch(Exception exc) {};
	  if(stmt!=null) try { stmt.close(); } catch(Exception exc) {};
	  if (con != null) try { con.close(); } catch(Exception exc) {};
	}
	
	return geResult;
  }
  
  /**
   * Reads the given wall-clock time in timezonefrom and returns a calendar for the same instant
   * set to timezoneto, so its fields give the local time there; 10:00 in GMT read in a zone two
   * hours ahead gives 12:00. Seconds and milliseconds come from the current time, because only
   * year through minute are set. An ID that TimeZone.getTimeZone cannot parse means GMT.
   */
  public Calendar convertTimeZone(String year, String month ,String day,String hour,String min, String timezonefrom,String timezoneto)  {

	   TimeZone timeZone1 = TimeZone.getTimeZone(timezonefrom);
	   TimeZone timeZone2 = TimeZone.getTimeZone(timezoneto);

	   Calendar calendar = new GregorianCalendar();
	   calendar.setTimeZone(timeZone1);
	   // month is 1-based text; a non-numeric part throws NumberFormatException to the caller.
	   calendar.set(Integer.parseInt(year), Integer.parseInt(month)-1,Integer.parseInt(day),Integer.parseInt(hour),Integer.parseInt(min));
	   Calendar calendarout = new GregorianCalendar();
	   calendarout.setTimeZone(timeZone2);
	   calendarout.setTimeInMillis(calendar.getTimeInMillis());
	   return calendarout;
  }
  
  /**
   * Loads the rule for recurr_id, with the until and start dates split into text parts. If several
   * rows matched, the last would win. When no row is found or an error occurs, a Recurrence with
   * every field empty is returned instead of null.
   */
  public Recurrence getRecurrence(String recurr_id){
	 Recurrence rec = null; 
	 PreparedStatement stmt = null;
	 Connection con = null;
	 ResultSet rset = null;
	 try {
		  con = wta.getMainConnection();
		  stmt = con.prepareStatement("SELECT RECURR_ID,RECURR_TYPE,PERMANENT,REPEAT,DAYLY_FREQ,MONTHLY_DAY,MONTHLY_MONTH,"+
		  "YEARLY_DAY,YEARLY_MONTH,WEEKLY_FREQ,WEEKLY_DAY1,WEEKLY_DAY2,WEEKLY_DAY3,WEEKLY_DAY4,"+
		  "WEEKLY_DAY5,WEEKLY_DAY6,WEEKLY_DAY7,"+
		  "TO_CHAR(UNTIL_DATE,'yyyy') AS YYYY, TO_CHAR(UNTIL_DATE,'mm') AS MM, TO_CHAR(UNTIL_DATE,'dd') AS DD,"+
		  "TO_CHAR(START_DATE,'yyyy') AS START_YYYY, TO_CHAR(START_DATE,'mm') AS START_MM, TO_CHAR(START_DATE,'dd') AS START_DD "+
		  "FROM RECURRENCES "+
		  "WHERE RECURR_ID=?");
		  // recurr_id must be numeric; otherwise the NumberFormatException is caught below and the
		  // empty fallback is returned.
		  stmt.setLong(1, Long.parseLong(recurr_id));
		  rset = stmt.executeQuery();
		  while(rset.next()){
			 String   rec_id			=rset.getString("recurr_id"); 
			 String   recurr_type		=rset.getString("recurr_type"); 
			 String   dayly_freq		=rset.getString("dayly_freq"); 
			 String   weekly_freq		=rset.getString("weekly_freq"); 
			 String   monthly_day		=rset.getString("monthly_day"); 
			 String   monthly_month	    =rset.getString("monthly_month"); 
			 String   yearly_day		=rset.getString("yearly_day"); 
			 String   yearly_month 	    =rset.getString("yearly_month"); 
			 String   until_date_dd 	=rset.getString("dd"); 
			 String   until_date_mm 	=rset.getString("mm"); 
			 String   until_date_yyyy 	=rset.getString("yyyy"); 
			 String   weekly_day1 	    =rset.getString("weekly_day1"); 
			 String   weekly_day2 		=rset.getString("weekly_day2"); 
			 String   weekly_day3 		=rset.getString("weekly_day3"); 
			 String   weekly_day4 		=rset.getString("weekly_day4"); 
			 String   weekly_day5 		=rset.getString("weekly_day5"); 
			 String   weekly_day6 		=rset.getString("weekly_day6"); 
			 String   weekly_day7		=rset.getString("weekly_day7"); 
			 String   permanent			=rset.getString("permanent"); 
			 String   repeat			=rset.getString("repeat"); 
			 String   start_date_dd 	=rset.getString("start_dd"); 
			 String   start_date_mm		=rset.getString("start_mm"); 
			 String   start_date_yyyy	    =rset.getString("start_yyyy"); 
   			 // A missing repeat count, or the text "null", becomes "0" so getEventsInDate can
   			 // parse it.
   			 if(repeat==null || repeat.equals("null")) repeat="0";
			
			rec = new Recurrence(rec_id,recurr_type,dayly_freq,
								 weekly_freq,monthly_day,
								 monthly_month,yearly_day,
								 yearly_month,until_date_dd,
								 until_date_mm,until_date_yyyy,
								 weekly_day1,weekly_day2,weekly_day3,
								 weekly_day4,weekly_day5,weekly_day6,
								 weekly_day7,permanent,repeat,
								 start_date_dd,start_date_mm,start_date_yyyy);
		  }
	  } 
	  catch (Exception ex) {
		   logger.error("Exception",ex);
	  }
	  finally { 
	   if (rset != null) try { rset.close(); } catch(Exception exc) {};
	   if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
	   if (con  != null) try { con.close(); } catch(Exception exc) {};
	  }
	 if (rec==null) rec = new Recurrence("","","","","","","","","","","",
										 "","","","","","","","","","",
										 "","");
	 return rec;
  }
  
  /**
   * Reports whether RECURRENCES_BROKEN has a row for this event, recurrence and date, meaning that
   * single occurrence is excluded from the series. month is 0-based, as Calendar.MONTH returns it,
   * and any error yields false.
   */
  public boolean existRecurrenceBroken(String event_id , String recurr_id,int day,int month,int year) {
	  Connection con = null;
	  PreparedStatement stmt = null;
	  ResultSet rset = null;
	  boolean exist=false;  
	  try{
		  con = wta.getMainConnection();
		  String query = "SELECT * FROM RECURRENCES_BROKEN " +
		  "WHERE event_id =? and recurr_id =? and event_date= {d '" + year + "-" + (month+1) + "-" + day + "'}";
		  stmt = con.prepareStatement(query);
		  stmt.setLong(1, Long.parseLong(event_id));
		  stmt.setLong(2, Long.parseLong(recurr_id));
		  rset = stmt.executeQuery();
		  if(rset.next()) {
	    	  exist=true;
		  }
		} catch (Exception ex) {
			logger.error("Exception",ex);
		} 
		finally { 
		  if (rset != null) try { rset.close(); } catch(Exception exc) {};
		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
		  if (con  != null) try { con.close();  } catch(Exception exc) {};
		} 
  	return exist;
  }
  /**
   * Answers whether rec has an occurrence on dd/mm/yyyy, with mm 1-based. It returns false at once
   * when that date is listed as broken. Otherwise it walks the rule from its start date until it
   * hits the target day, passes the limit given by todd/tomm/toyyyy, or uses up the repeat count.
   * Only the types D, F, W, M and Y are walked; any other type gives false.
   */
  public boolean getEventsInDate(String event_id , String recurr_id,int dd,int mm,int yyyy,Recurrence rec,String todd,String tomm,String toyyyy){		
  boolean success=false;
  // existRecurrenceBroken takes a 0-based month, hence mm-1.
  boolean exist       = existRecurrenceBroken(event_id,recurr_id,dd,mm-1,yyyy);
	if(exist) return false;
	
  String until_day    = todd;
  String until_month  = tomm;
  String until_year   = toyyyy; 
  EventsList el=null;
  
  
  Calendar day= Calendar.getInstance();
  // Target day at midnight; only its date fields are compared below, so its leftover milliseconds
  // do not matter.
  day.set(yyyy,mm-1,dd,0,0,0);
  day.setFirstDayOfWeek(java.util.Calendar.MONDAY);
  // repeat counts the remaining steps of the walk. A starting value of 0 sets no count limit,
  // because it goes negative after the first decrement and the == 0 exits never fire.
  int repeat = Integer.parseInt(rec.repeat);
  		
  // The walk runs only when the rule has an until date later than its start, or a non-zero repeat
  // count; otherwise false is returned.
  if (checkUntilDate(rec.start_date_dd,rec.start_date_mm,rec.start_date_yyyy,rec.until_date_dd,rec.until_date_mm,rec.until_date_yyyy) || !rec.repeat.equals("0")){
  Calendar untilDate=Calendar.getInstance();
  // The walk limit is the caller's window end, not the rule's own until date. Both calendars are
  // set to midnight with milliseconds cleared, so the equals test in the loops can match exactly.
  untilDate.set(Integer.parseInt(until_year), Integer.parseInt(until_month)-1, Integer.parseInt(until_day), 0, 0, 0);
  untilDate.setFirstDayOfWeek(java.util.Calendar.MONDAY);
  untilDate.clear(java.util.Calendar.MILLISECOND);
  Calendar eventDate=Calendar.getInstance();
  eventDate.set(Integer.parseInt(rec.start_date_yyyy), Integer.parseInt(rec.start_date_mm)-1, Integer.parseInt(rec.start_date_dd), 0, 0, 0);
  eventDate.setFirstDayOfWeek(java.util.Calendar.MONDAY);
  eventDate.clear(java.util.Calendar.MILLISECOND);
  int d=eventDate.get(java.util.Calendar.DATE);		// day
  int m=eventDate.get(java.util.Calendar.MONTH);		// month
  int y=eventDate.get(java.util.Calendar.YEAR);			// year
  
  // Daily rule: dayly_freq is the step in days. The lenient Calendar carries overflow into the
  // next month, so day 30 plus 3 in a 31-day month becomes day 2 of the following one.
  if (rec.recurr_type.equals("D")) {
	int step=Integer.parseInt(rec.dayly_freq);
	// Continues while the current date is on or before the limit or while repeat steps remain, so
	// a positive count can carry the walk past the limit.
	while( untilDate.after(eventDate) || untilDate.equals(eventDate) || repeat>0){
    	  d=eventDate.get(java.util.Calendar.DATE);
    	  m=eventDate.get(java.util.Calendar.MONTH);
    	  y=eventDate.get(java.util.Calendar.YEAR);
	  	  
		  el = new EventsList();
		  el.dd=d+"";
		  el.mm=m+1+"";
		  el.yyyy=y+"";
		 
		  if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
				  success=true;
				  return success;
		  }
		  
		  d=d+step;
		  eventDate.set(y,m,d);
		  repeat--;      
		  // With a count, the walk stops after repeat dates have been tried; repeat 3 checks the
		  // start and the next two steps.
		  if (repeat==0) return success;
	}
  }
  else if (rec.recurr_type.equals("F")) {

	// Weekday rule: visits every calendar day but compares only Monday to Friday; repeat is
	// decremented for each day visited, weekends included.
	while( untilDate.after(eventDate) || untilDate.equals(eventDate) || repeat>0 ) {
	  d=eventDate.get(java.util.Calendar.DATE);
	  m=eventDate.get(java.util.Calendar.MONTH);
	  y=eventDate.get(java.util.Calendar.YEAR);
	  // Converts DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 1 through Sunday 7, since Sunday's
	  // 0 becomes 7.
	  int dow=eventDate.get(java.util.Calendar.DAY_OF_WEEK)-1;      if (dow<=0) dow=7;
	  if (dow>=1 && dow<=5) {      
		el = new EventsList();
 	    el.dd=d+"";
	    el.mm=m+1+"";
	    el.yyyy=y+"";
		eventDate.set(y,m,d);
		
		if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
			success=true;
			return success;
		}
			  
	  }
	  
	  d++;
	  eventDate.set(y,m,d);
	  repeat--;
	  if (repeat==0) return success;
	}
  }
  else if (rec.recurr_type.equals("W")) {
	// Weekly rule: each cycle scans seven days from its start date. step is weekly_freq weeks in
	// days, so 2 gives 14, and the next cycle begins 14 days after the current one.
	int step=Integer.parseInt(rec.weekly_freq)*7;
	while( untilDate.after(eventDate) || untilDate.equals(eventDate) || repeat>0 ) {
	  int dtemp=eventDate.get(java.util.Calendar.DATE);
	  int mtemp=eventDate.get(java.util.Calendar.MONTH);
	  int ytemp=eventDate.get(java.util.Calendar.YEAR);
	  // A weekday is selected when its weekly_dayN holds "true", with N from the Monday-1
	  // numbering; the scan stops early once it passes the limit.
	  for(int i=1;i<=7;i++){
		d=eventDate.get(java.util.Calendar.DATE);
		m=eventDate.get(java.util.Calendar.MONTH);
		y=eventDate.get(java.util.Calendar.YEAR);
		int dow=eventDate.get(java.util.Calendar.DAY_OF_WEEK)-1;		if (dow <= 0) dow=7;
		String dx = null;
		if (dow==1) dx=rec.weekly_day1;
		if (dow==2) dx=rec.weekly_day2;
		if (dow==3) dx=rec.weekly_day3;
		if (dow==4) dx=rec.weekly_day4;
		if (dow==5) dx=rec.weekly_day5;
		if (dow==6) dx=rec.weekly_day6;
		if (dow==7) dx=rec.weekly_day7;
		if (dx!=null && dx.equals("true")) {			
		  	el = new EventsList();
	    	el.dd=d+"";
		    el.mm=m+1+"";
		    el.yyyy=y+"";
			eventDate.set(y,m,d);
			if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
				success=true;
				return success;
			}
		} 
		d++;
		eventDate.set(y,m,d);
		if (untilDate.before(eventDate)) break;
	  }
	  // Jumps from the cycle's saved start, not from where the scan stopped, so repeat counts
	  // cycles rather than occurrences.
	  dtemp=dtemp+step;
	  eventDate.set(ytemp,mtemp,dtemp);
	  repeat--;
	  if (repeat==0) return success;
	}
  }
  else if (rec.recurr_type.equals("M")) {
	// Monthly rule: monthly_day is the day number, with 32 standing for the month's last day, and
	// monthly_month is the step in months. add turns false after a step lands in the wrong month
	// because the day does not exist there.
	int last=32;
	int pday=Integer.parseInt(rec.monthly_day);
	int step=Integer.parseInt(rec.monthly_month);
	boolean add=true;
	while( untilDate.after(eventDate) || untilDate.equals(eventDate) || repeat>0 ) {
	  d=eventDate.get(java.util.Calendar.DATE);
	  m=eventDate.get(java.util.Calendar.MONTH);
	  y=eventDate.get(java.util.Calendar.YEAR);
	  // A fixed day matches only when the current date is that day of a month reached without
	  // spilling over.
	  if (add && pday!=last && pday==d) {
		  el = new EventsList();
		  el.dd=d+"";
		  el.mm=m+1+"";
		  el.yyyy=y+"";
		  eventDate.set(y,m,d);
		  if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
			  success=true;
			  return success;
		  }
	  }
	  // The last-day rule matches on the month's actual maximum, which ranges from 28 to 31.
	  if (add && pday==last && d==eventDate.getActualMaximum(java.util.Calendar.DATE)) {
		d=eventDate.get(java.util.Calendar.DATE);
  		m=eventDate.get(java.util.Calendar.MONTH);
   		y=eventDate.get(java.util.Calendar.YEAR);
   		el = new EventsList();
		el.dd=d+"";
  		el.mm=m+1+"";
  		el.yyyy=y+"";
  		 if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
				success=true;
				return success;
		}
	  }
	  // Advances by step months. For a fixed day missing from the target month, the lenient
	  // Calendar spills over: day 31 stepped into a 30-day month lands on the 1st of the month
	  // after.
	  if (add) {
		if (pday!=last) {
		  m+=step;
		  eventDate.set(y,m,pday);
		} else if (add && pday==last) {
		  m+=step;
		  // Setting day 1 first makes getActualMaximum refer to the target month before moving to
		  // its last day.
		  eventDate.set(y,m,1);
		  eventDate.set(y,m,eventDate.getActualMaximum(java.util.Calendar.DATE));
		}
	  } else {
		// After a spill, re-sets the day within the month it spilled into, without adding another
		// step.
		if (pday!=last) {
		  eventDate.set(y,m,pday);
		} else if (add && pday==last) {
		  eventDate.set(y,m,1);
		  eventDate.set(y,m,eventDate.getActualMaximum(java.util.Calendar.DATE));
		}
	  }
	  // Tracing day 31 from a 31-day January with step 1: February 31 spills into March, so add
	  // turns false. The next pass sets March 31, which stays in March, so add turns true, and the
	  // pass after that matches March 31.
	  if (eventDate.get(java.util.Calendar.MONTH)!=m) add=false; else add=true;
	  if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
		  success=true;
		  return success;
	  }
	  // repeat is also consumed by the spill and re-set passes, not only by months that match.
	  repeat--;
	  if (repeat==0) return success;
	}
  }
  else if (rec.recurr_type.equals("Y")) {
	// Yearly rule on yearly_day of yearly_month, converted to 0-based. A day outside 1 to 31 or a
	// month below 1 skips the walk and gives false.
	int pday=Integer.parseInt(rec.yearly_day);
	int pmon=Integer.parseInt(rec.yearly_month)-1;
	if (pday > 0 && pday < 32 && pmon>=0) {
	  while( untilDate.after(eventDate) || untilDate.equals(eventDate) || repeat>0 ) {
		  d=eventDate.get(java.util.Calendar.DATE);
		  m=eventDate.get(java.util.Calendar.MONTH);
		  y=eventDate.get(java.util.Calendar.YEAR);
		  // A start earlier in its year than the anniversary jumps forward to that year's
		  // anniversary without using a repeat; a start in month 3 for a month-5 rule moves to
		  // month 5 of the same year.
		  if (m<pmon || (m==pmon && d<pday) ) {
			  d=pday;
			  m=pmon;
			  eventDate.set(y,m,d);
			  continue;
		  }
		  if (d==pday && m==pmon) {
			d=eventDate.get(java.util.Calendar.DATE);
			m=eventDate.get(java.util.Calendar.MONTH);
			y=eventDate.get(java.util.Calendar.YEAR);
			el = new EventsList();
			el.dd=d+"";
			el.mm=m+1+"";
			el.yyyy=y+"";
			if (d == day.get(java.util.Calendar.DATE) && m == day.get(java.util.Calendar.MONTH) && y == day.get(java.util.Calendar.YEAR)) {
				success=true;
				return success;
			}
		  }
		  // Then moves to the same day and month one year later, consuming one repeat.
		  y++;
		  d=pday;
		  m=pmon;
		  eventDate.set(y,m,d);
		  repeat--;     
	  	  if (repeat==0) return success;
	  }
	}
  }
  } //fine !until_date check
  return success;
}
  
/**
 * Returns true only when all three until parts are non-blank and the start date does not come at
 * or after the until date; getEventsInDate uses this to decide whether the rule has a usable end.
 */
boolean checkUntilDate(String day,String month,String year,String until_day,String until_month,String until_year) {
	 boolean success=false;
	  /**until_date setted*/
	  if (until_day==null || until_day.trim().equals("")) return success;
	  if (until_month==null || until_month.trim().equals("")) return success;
	  if (until_year==null || until_year.trim().equals("")) return success;
	  
	  // Both calendars keep the current time of day, so only the date fields set below tell them
	  // apart.
	  Calendar eventDate=Calendar.getInstance();
	  Calendar untilDate=Calendar.getInstance();
	  eventDate.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
	  untilDate.set(Integer.parseInt(until_year), Integer.parseInt(until_month)-1, Integer.parseInt(until_day));
	  if (eventDate.after(untilDate) || eventDate.equals(untilDate)) return success;
	  
	  return true;
}
	  
  /**
   * Looks up the e-mail address of login user in iddomain. It returns an empty string when no user
   * row exists or the query fails, and otherwise the column value, which may be null.
   */
  public String getMail(String user, String iddomain) {
	Connection con = null;
	PreparedStatement stmt = null;
	ResultSet rset = null;
	String query = "";
	String mail="";
	try {
	  con = wta.getMainConnection();
	  query = "SELECT email FROM users " +
		  "WHERE login =?"+
		  " and iddomain =?";
	  stmt = con.prepareStatement(query);
	  stmt.setString(1, user);
	  stmt.setString(2, iddomain);
	  rset = stmt.executeQuery();
	  if (rset.next()) {
		mail=rset.getString("email");
	  }
	} catch (Exception ex) {
		logger.error("Exception",ex);
	} finally {
	  if (rset != null) try { rset.close(); } catch(Exception exc) {};
	  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
	  if (con != null) try { con.close(); } catch(Exception exc) {};
	}
	return mail;
  }
  /**
   * Builds a Locale from the user's language and country columns; without a row it is built from
   * two empty strings. A null column makes the Locale constructor throw NullPointerException,
   * which is logged and leaves null as the result, as does any query failure.
   */
  public Locale getLocale(String user, String iddomain) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "";
		String language="";
		String country="";
		Locale locale=null;
		try {
		  con = wta.getMainConnection();
		  query = "SELECT language,country FROM users " +
			  "WHERE login =?"+
			  " and iddomain =?";
		  stmt = con.prepareStatement(query);
		  stmt.setString(1, user);
		  stmt.setString(2, iddomain);
		  rset = stmt.executeQuery();
		  if (rset.next()) {
			language=rset.getString("language");
			country=rset.getString("country");
		  }
		  locale=new Locale(language,country);
		} catch (Exception ex) {
			logger.error("Exception",ex);
		} finally {
		  if (rset != null) try { rset.close(); } catch(Exception exc) {};
		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
		  if (con != null) try { con.close(); } catch(Exception exc) {};
		}
		return locale;
	  }
  /**
   * Returns the user's calendar defaulttimezone setting as stored, or an empty string when it is
   * absent or the query fails; callers pass it straight into TimeZone lookups.
   */
  public String getDefaultTimeZone(String user, String iddomain) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "";
		String timezone="";
		try {
		  con = wta.getMainConnection();
		  query = "SELECT value FROM service_settings " +
			  "WHERE login =?"+
			  " and iddomain =?"+
			  " and service='calendar'"+
			  " and idsetting='defaulttimezone'";
		  stmt = con.prepareStatement(query);
		  stmt.setString(1, user);
		  stmt.setString(2, iddomain);
		  rset = stmt.executeQuery();
		  if (rset.next()) {
			timezone=rset.getString("value");
		  }
		} catch (Exception ex) {
			logger.error("Exception",ex);
		} finally {
		  if (rset != null) try { rset.close(); } catch(Exception exc) {};
		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
		  if (con != null) try { con.close(); } catch(Exception exc) {};
		}
		return timezone;
	  }
  /**
   * Returns the user's calendar notifymail setting text, empty when absent or on error; callers
   * compare it with "true".
   */
  public String isNotifyMail(String user, String iddomain) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "";
		String notify="";
		try {
		  con = wta.getMainConnection();
		  query = "SELECT value FROM service_settings " +
			  "WHERE login =?"+
			  " and iddomain =?"+
			  " and service='calendar'"+
			  " and idsetting='notifymail'";
		  stmt = con.prepareStatement(query);
		  stmt.setString(1, user);
		  stmt.setString(2, iddomain);
		  rset = stmt.executeQuery();
		  if (rset.next()) {
			notify=rset.getString("value");
		  }
		} catch (Exception ex) {
			logger.error("Exception",ex);
		} finally {
		  if (rset != null) try { rset.close(); } catch(Exception exc) {};
		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
		  if (con != null) try { con.close(); } catch(Exception exc) {};
		}
		return notify;
	  }
  	/**
  	 * Builds the list of reminders to mail on this run. A recurring event found for today gets a
  	 * reminder when its reminder time has been reached and its flag does not already show today's
  	 * GMT date; the flag is then set to today. One-off events with a reminder only register their
  	 * owner, and the pending snoozed alerts of every registered user are appended. Any exception
  	 * is logged and the entries gathered so far are returned.
  	 */
  	public ArrayList getNotifyEvent() {
  		ArrayList <User> users = new ArrayList <User>();
		ArrayList <EventsList> mail = new ArrayList <EventsList>();
  		try {	
  		  Calendar now=Calendar.getInstance();
  		  // Rewrites the current time as GMT wall-clock fields, so every date and comparison below
  		  // works in GMT; the window passed to getEvents is today and tomorrow by GMT date.
  		  now=convertTimeZone(now.get(Calendar.YEAR)+"",(now.get(Calendar.MONTH)+1)+"",now.get(Calendar.DAY_OF_MONTH)+"",now.get(Calendar.HOUR_OF_DAY)+"",now.get(Calendar.MINUTE)+"",now.getTimeZone().getID(),"GMT");
  		  String startdd=now.get(Calendar.DAY_OF_MONTH)+"";
  		  String startmm=now.get(Calendar.MONTH)+1+"";
  		  String startyyyy=now.get(Calendar.YEAR)+"";
  		  Calendar tomorrow = (Calendar)now.clone();
  		  tomorrow.add(java.util.Calendar.DATE, 1);
  		  String enddd=tomorrow.get(Calendar.DAY_OF_MONTH)+"";
  		  String endmm=tomorrow.get(Calendar.MONTH)+1+"";
  		  String endyyyy=tomorrow.get(Calendar.YEAR)+"";
  		  ArrayList <EventsList> ev=getEvents("",startyyyy,startmm,startdd,endyyyy,endmm,enddd);
  		  for(EventsList e:ev){
  		  boolean exist=false;	
  		  // Events without a reminder offset produce no mail and do not register their owner.
  		  if(!e.isReminder.equals("N") && !e.reminder.equals("")){	
  		  
  			if(e.isRecurrence.equals("Y")){
  			   // now.get(MONTH) is already 0-based, which is what existRecurrenceBroken expects.
  			   exist = existRecurrenceBroken(e.id,e.recurr_id,now.get(java.util.Calendar.DATE),now.get(java.util.Calendar.MONTH),now.get(java.util.Calendar.YEAR));
			   if(exist) continue;
  			Calendar flag = null;
  			// REMINDER_FLAG holds the GMT date that updateReminderFlag stored when the last
  			// reminder was queued.
  			if (e.flag_reminder_dd!=null && e.flag_reminder_mm!=null && e.flag_reminder_yyyy!=null && 
  				!e.flag_reminder_dd.equals("") && !e.flag_reminder_mm.equals("") && !e.flag_reminder_yyyy.equals("")){
  				flag = Calendar.getInstance();
  				// flag takes the current time, first in GMT and then in the owner's default zone,
  				// and then has its date replaced by the flag date, so it carries today's time of
  				// day on the flag's date.
  				flag=convertTimeZone(flag.get(Calendar.YEAR)+"",(flag.get(Calendar.MONTH)+1)+"",flag.get(Calendar.DAY_OF_MONTH)+"",flag.get(Calendar.HOUR_OF_DAY)+"",flag.get(Calendar.MINUTE)+"",flag.getTimeZone().getID(),"GMT");
  				flag=convertTimeZone(flag.get(Calendar.YEAR)+"",(flag.get(Calendar.MONTH)+1)+"",flag.get(Calendar.DAY_OF_MONTH)+"",flag.get(Calendar.HOUR_OF_DAY)+"",flag.get(Calendar.MINUTE)+"","GMT",e.defaulttimezone);
  				flag.set(Integer.parseInt(e.flag_reminder_yyyy), Integer.parseInt(e.flag_reminder_mm)-1, Integer.parseInt(e.flag_reminder_dd));
  				// A flag already on today's GMT date means the reminder was queued today, so this
  				// event is skipped.
  				if (flag.get(Calendar.DAY_OF_MONTH)==now.get(Calendar.DAY_OF_MONTH) && (flag.get(Calendar.MONTH)+1)==(now.get(Calendar.MONTH)+1) && flag.get(Calendar.YEAR)==now.get(Calendar.YEAR)) continue; 
  			}
  			 
  			// Goes on to reminding when there is no flag, or when the flag date lies before now.
  			if((e.flag_reminder_dd==null && e.flag_reminder_mm==null && e.flag_reminder_yyyy==null) ||
  			    (e.flag_reminder_dd.equals("") && e.flag_reminder_mm.equals("") && e.flag_reminder_yyyy.equals("")) || flag.before(now)){
  			// Reminder instant: today's GMT date with the event's start hour and minute, minus the
  			// reminder minutes, read in hourstimezone and turned into GMT; start 10:00 with
  			// reminder 15 in a GMT zone gives 09:45.
  			Calendar date_reminder = Calendar.getInstance();
  			date_reminder.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
  			Integer.parseInt(e.hstart),Integer.parseInt(e.mstart));
			date_reminder.add(java.util.Calendar.MINUTE, -Integer.parseInt(e.reminder));
			date_reminder=convertTimeZone(date_reminder.get(Calendar.YEAR)+"",(date_reminder.get(Calendar.MONTH)+1)+"",date_reminder.get(Calendar.DAY_OF_MONTH)+"",date_reminder.get(Calendar.HOUR_OF_DAY)+"",date_reminder.get(Calendar.MINUTE)+"",e.hourstimezone,"GMT");
			Calendar nowaddsheduletime = (Calendar)now.clone(); 
			// One minute of slack lets a run slightly before the reminder minute still count; the
			// reminder must also fall on today's GMT date, so one that works out to the previous
			// day is not sent.
			nowaddsheduletime.add(java.util.Calendar.MINUTE, 1);
			String date_reminder_dd=date_reminder.get(Calendar.DAY_OF_MONTH)+"";
			String date_reminder_mm=date_reminder.get(Calendar.MONTH)+1+"";
			String date_reminder_yyyy=date_reminder.get(Calendar.YEAR)+"";
			String now_dd=now.get(Calendar.DAY_OF_MONTH)+"";
			String now_mm=now.get(Calendar.MONTH)+1+"";
			String now_yyyy=now.get(Calendar.YEAR)+"";
			// With a 09:45 reminder, a run at 09:45 sees 09:45 at or before 09:46 and queues the
			// mail; later runs today find the flag on today and skip it.
			if((date_reminder.before(nowaddsheduletime) || date_reminder.equals(nowaddsheduletime))
				&& date_reminder_dd.equals(now_dd) && date_reminder_mm.equals(now_mm) && date_reminder_yyyy.equals(now_yyyy)){
				mail.add(e);
				User u = new User();
				u.user 	  = e.by;
				u.domain = e.iddomain; 
				if (!users.contains(u)) users.add(u);
				// Stamps the event with today's GMT date, since startdd, startmm and startyyyy
				// come from now, so the flag check above skips it on later runs.
				updateReminderFlag(e.id, startdd, startmm, startyyyy);
			}
  		  }
  			// Recurring events stop here, whether or not a mail was queued.
  			continue;
  			}
  			// One-off events with a reminder only register their owner for the snooze lookup
  			// below.
  			User u = new User();
			u.user 	  = e.by;
			u.domain = e.iddomain; 
			if (!users.contains(u)) users.add(u);
		}
  	  }
  		  // Snoozed alerts are fetched once per entry of users, and each fetch deletes the alerts
  		  // it returns.
  		  for(User u:users){
  		  	ArrayList <EventsList> snooze=getSnoozeEvents(u);
  		  	mail.addAll(snooze);
  		  }
  		} catch (Exception exc) {
			logger.error("Exception",exc);
	  	}
  		return mail;
  	}
  	/**
  	 * Owner key for the snooze lookup: login and domain.
  	 */
  	class User{
  		public String user = "";
  		public String domain= "";
  	}
  	/**
  	 * Sets REMINDER_FLAG of the event to the given date, with the month as 1-based text; failures,
  	 * including a non-numeric event_id, are only logged.
  	 */
  	public void updateReminderFlag(String event_id, String dd, String mm, String yyyy) {
  		Connection con = null;
  		PreparedStatement stmt = null;
  		String query = "";
  		try {
  		  con = wta.getMainConnection();
  		  query = "UPDATE EVENTS set REMINDER_FLAG=? " +
  			  "WHERE EVENT_ID=?";
  		  stmt = con.prepareStatement(query);
  		  stmt.setDate(1, java.sql.Date.valueOf(yyyy+"-"+mm+"-"+dd));
  		  stmt.setLong(2, Long.parseLong(event_id));
  		  stmt.executeUpdate();
  		 } catch (Exception ex) {
  			logger.error("Exception",ex);
  		 } finally {
  		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
  		  if (con != null) try { con.close(); } catch(Exception exc) {};
  		 } 
  	}
  	/**
  	 * Returns the user's reminder alerts from ALERT whose alert time has passed in GMT, joined to
  	 * their event for name and description, oldest first. Each alert row is deleted right after it
  	 * is read, so an alert is returned only once; the entries carry the alert time as their date,
  	 * hour and minute.
  	 */
  	public  ArrayList<EventsList> getSnoozeEvents(User u) {
  		ArrayList<EventsList> snooze = new ArrayList<EventsList>();
  		Connection con = null;
  		PreparedStatement stmt = null;
  		PreparedStatement stat = null;
  		ResultSet rset = null;
	    try {
	      con = wta.getMainConnection();
	      // Prepared once and reused for every row read below.
	      stat = con.prepareStatement("DELETE FROM ALERT " +
	    		  "WHERE ALERT_IDDOMAIN=? AND ALERT_TO   = ? " +
	    		  "AND   ALERT_TYPE = 'reminder' " +
	    		  "AND   ALERT_ID   = ?");
	      String query = "";
  	      query +=	"SELECT DISTINCT ALERT_ID, TEXT, ALERT_TIME,DESCRIPTION,EVENT,EVENT_ID,REPORT_ID,"+
		 			  "TO_CHAR(ALERT_TIME,'yyyy') AS YYYY, TO_CHAR(ALERT_TIME,'mm') AS MM, TO_CHAR(ALERT_TIME,'dd') as dd, "+
		 			  "TO_CHAR(ALERT_TIME,'HH24') AS HH, TO_CHAR(ALERT_TIME,'MI') AS MI " +
		 			  "FROM ALERT,EVENTS " +
		 			  "WHERE ALERT_IDDOMAIN=? AND ALERT_TO=? ";
	      // The time cut-off uses each database's own current-timestamp syntax. On a database
	      // reported as neither Oracle nor PostgreSQL no time filter is added, and every reminder
	      // alert of the user is returned.
	      if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle")) 
		  query += "AND ALERT_TIME < SYSTIMESTAMP AT TIME ZONE 'GMT' ";
		  else if (con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) 
		  query += "AND ALERT_TIME < CURRENT_TIMESTAMP AT TIME ZONE 'GMT' ";
		  query += "AND ALERT_TYPE = 'reminder' AND ALERT.ALERT_ID=EVENTS.EVENT_ID ";
		  query += "ORDER BY ALERT_TIME ";
		  stmt = con.prepareStatement(query);
		  stmt.setString(1, u.domain);
		  stmt.setString(2, u.user);
		  rset = stmt.executeQuery();
		  while(rset.next()) {
			  EventsList ev = new EventsList();
			  String event_id = rset.getString("ALERT_ID");
			  String description = rset.getString("description");
			  String event = rset.getString("event");
			  String report_id = rset.getString("report_id");
			  String dd = rset.getString("dd");
			  String mm = rset.getString("mm");
			  String yyyy = rset.getString("yyyy");
			  String hh = rset.getString("hh");
			  String mi = rset.getString("mi");
			  ev.dd=dd;
			  ev.mm=mm;
			  ev.yyyy=yyyy;
			  ev.hstart=hh;
			  ev.mstart=mi;
			  ev.description=description;
			  ev.event=event;
			  ev.report_id=report_id;
			  ev.by=u.user;
			  ev.iddomain=u.domain;
			  ev.email=getMail(u.user,u.domain);
			  snooze.add(ev);
			  // Deletes by domain, recipient and alert id, so all reminder rows with this id go at
			  // once.
			  stat.setString(1, u.domain);
			  stat.setString(2, u.user);
			  stat.setLong(3, Long.parseLong(event_id));
			  stat.executeUpdate();
		  }
	      // Closed here on success; the finally block closes them again, which JDBC treats as a
	      // no-op on an already closed object.
	      rset.close();
	      stmt.close();
	      stat.close();
		} catch (Exception exc) {
			logger.error("Exception",exc);
	  	} finally {
		  if (rset != null) try { rset.close(); } catch(Exception exc) {};
		  if (stmt != null) try { stmt.close(); } catch(Exception exc) {};
		  if (stat != null) try { stat.close(); } catch(Exception exc) {};
		  if (con != null) try { con.close(); } catch(Exception exc) {};
		}
	  	return snooze;	
  	}
  	/**
  	 * Looks up the owner's locale, renders the HTML body, and sends it with a subject made of the
  	 * localized reminder.subject text, a colon and the event name. The entry's email is passed as
  	 * both of the first two arguments of sendHtmlMessage, and a send failure is only logged.
  	 */
  	public void sendMailReminder(EventsList ev) {
		String email = ev.email;
		Locale local=getLocale(ev.by,ev.iddomain);
		String htmlmail=prepareHtmlPageReminder(ev,email,local);
		String text=lookupResource(local,"reminder.subject")+": "+ev.event+" ";
		try {
		  wta.sendHtmlMessage(email,email,text,htmlmail);
		} catch (Exception ex) {
			logger.error("Exception",ex);
	 	}
	}  	  
	/**
	 * Renders the reminder as an HTML table: a header with the localized subject, the event name,
	 * its description, the date line and, when report_id is set, a place line with a map link. It
	 * zero-pads ev.dd and ev.mm in place, so the entry itself changes; dd "5" becomes "05".
	 */
	public String prepareHtmlPageReminder(EventsList ev,String email,Locale local) {
		// ev.yyyy, ev.mm and ev.dd must be numeric text; snooze entries get them from TO_CHAR of
		// the alert time.
		int yyyy=Integer.parseInt(ev.yyyy);
		int mm=Integer.parseInt(ev.mm);
		int dd=Integer.parseInt(ev.dd);
		if (dd<10) ev.dd="0"+dd;
        if (mm<10) ev.mm="0"+mm;
        if (yyyy<10) ev.yyyy="0"+yyyy;
		// The date line reads dd/mm/yyyy hh:mi, with hstart and mstart used as they stand.
		String when=ev.dd+"/"+ev.mm+"/"+ev.yyyy+" "+ev.hstart+":"+ev.mstart;
		String htmlmail="<html><BODY>";
		htmlmail+="<DIV style='width:95%;'>";
		htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
		htmlmail+="<TR><TD>";
		htmlmail+="<DIV style='padding:2px'>";
		htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";
		String resp=lookupResource(local,"reminder.subject");
		String color="#ffc";
		htmlmail+="<BR></DIV><h4 style='padding:6px 10px;margin:0 0 4px 0;font-family:Arial,Sans-serif;font-size:13px;line-height:1.4;border:1px Solid #ccc;background:"+color+";color:#222;font-weight:bold;width:95%'>";
		htmlmail+=" "+resp+"</h4>";
		htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";
		htmlmail+="<BR></DIV><H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+ev.event+"</H3>";
		htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+ev.description+"</DIV>";
		htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli evento'>";
		htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
		htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(local,"reminder.date")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+when+"</TD></TR>";

		// report_id is shown as the place and, with spaces turned into '+', used as the search
		// query of the map link.
		if (ev.report_id!=null && !ev.report_id.equals("")){
		  htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'><DIV>";
		  htmlmail+="<I style='font-style:normal'>"+lookupResource(local,"reminder.wheremail")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+ev.report_id+"<SPAN dir='ltr'> (<A href='http://maps.google.it/maps?q="+ev.report_id.replace(" ", "+")+"&hl=it' style='color:#20c;white-space:nowrap' target='_new'>"+lookupResource(local,"planningmail.maps")+"</A>)</SPAN></TD></TR>";
		}
		htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
		htmlmail+="</TD>";
		htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>";
		htmlmail+="</TABLE></DIV>";
		htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>";
		// The footer lines come from the reminder.reminderfrom and reminder.receivemail resources
		// in the owner's locale.
		htmlmail+="<P>"+lookupResource(local,"reminder.reminderfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>WebTop Calendar</A></P>";
		htmlmail+="<P>"+lookupResource(local,"reminder.receivemail")+"</P>";
		htmlmail+="</TD></TR>";
		htmlmail+="</TABLE></DIV></BODY></html>";
		return htmlmail;
	}
	  
	}
}
