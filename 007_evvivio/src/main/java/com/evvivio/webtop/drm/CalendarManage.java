/*
 * Stores and reads calendar events for visits, actions and holiday or permit requests, keeps one
 * attendee row per invited contact, and mails iCalendar invitations, change notices and
 * cancellations to those attendees. On writes, the date and time entered in the session's default
 * calendar zone (Europe/Rome when the setting is absent) go to Timezone.convertTimeZone with GMT
 * as the target, and the converted fields are what lands in EVENTS. Readers such as getEvents,
 * getEventFromCalendar and getEditEvent pass the stored values back the other way. A typical write
 * runs existCreateCalendar, then inserts or updates the EVENTS row, replaces its PLANNING_EVENTS
 * rows and ends with sendMailInsert. Database methods open a domain connection and close it in
 * finally, except the two deletePlanningEvent overloads, which use and close the caller's
 * connection. Most methods print and swallow exceptions, so callers see an empty string, false,
 * null or partial JSON instead of an error.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.calendar.CalendarService;
import com.evvivio.webtop.mail.MailService;
import com.evvivio.webtop.mail.SimpleMessage;
import com.evvivio.webtop.util.HtmlToText;
import com.evvivio.webtop.util.Utils;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

/**
 * Has no fields, so the static methods share nothing between calls but the database and the
 * Environment, WebTopDomain and WebTopSession objects passed in.
 */
public class CalendarManage {
    
    /**
     * Binds a numeric id as a long, or as a BIGINT-typed SQL NULL when the value is null. The text
     * is trimmed first, so " 42 " binds 42. A non-numeric or empty value ("abc" or "") makes
     * Long.parseLong throw, and that is rethrown as SQLException. Callers whose catch takes only
     * SQLException, such as deleteEventHolidayInCalendar and getEditEvent, therefore also absorb
     * bad ids.
     */
    private static void setNumber(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.BIGINT);
            return;
        }
        try {
            stmt.setLong(index, Long.parseLong(value.trim()));
        } catch (NumberFormatException ex) {
            throw new SQLException(ex);
        }
    }
    
    /**
     * Joins the parts into "year-month-day time:00". Callers pass unpadded parts, such as
     * ("2024","3","15","8:0") giving "2024-3-15 8:0:00". Timestamp.valueOf takes the date as
     * yyyy-[m]m-[d]d, so one-digit months and days are read. The time needs hour and minute
     * separated by a colon, and the seconds are added here.
     */
    private static Timestamp toTimestamp(String year, String month, String day, String time) {
        return Timestamp.valueOf(year+"-"+month+"-"+day+" "+time+":00");
    }
    
    /**
     * Inserts a new visit or action event owned by performedby_id and returns its new id, or ""
     * when any step before the row is written throws. The date and times are shifted to GMT, the
     * target calendar is created if missing, and the row is inserted with optional visit, action
     * and causal columns. Attendee rows are then added and invitations mailed. customer and the
     * unlisted fields of EVENTS get no value from the arguments. note becomes the description
     * column, description becomes the event title, and location goes into report_id.
     */
    public static String addEventInCalendar( String customer_id, String customer, String visitdate, String hfrom, String hto, String location, String performedby_id, String note, ArrayList<Contact> listInterlocutor, String description, String visit_id, String action_id, String activity_id, String causal_id, WebTopDomain wtd,WebTopSession wts,Environment env, String calendar ) { 
        
        PreparedStatement stmt = null; 
        Connection con = null;
        String event_id="";
        try {
            con = wtd.getConnection(); 
            // The id comes from the sequence before the insert, because it is written as a literal
            // into the VALUES list and is also needed for the planning rows, the invitation mail
            // and the return value.
            event_id=SequenceDb.getEventId(con);
            String user=performedby_id;
            String event=description;
            String desc_event=note;
            
            String fromyear="";
            String frommonth="";
            String fromday="";
            String toyear="";
            String tomonth="";
            String today=""; 
            
            // The session's calendar default zone is both the source zone for the conversion and
            // the value stored in the timezone column, so later reads can convert back with the
            // same zone.
            String timezone_id=wts.getServiceSetting("calendar", "defaulttimezone",null);
            if(timezone_id==null)
            {
                timezone_id="Europe/Rome";
            }
            // visitdate must be laid out as yyyy-mm-dd and hfrom and hto as HH:MM, because fixed
            // substring positions are used. For example, "2024-03-15" and "09:30" give year
            // "2024", month "03", day "15", hour "09" and minute "30". If visitdate is empty the
            // date parts stay "", Date.valueOf("--") throws at binding time, and the catch returns
            // "".
            if(visitdate!=null && !visitdate.equals(""))
            {
                fromyear=visitdate.substring(0,4);
                frommonth=visitdate.substring(5,7);
                fromday=visitdate.substring(8,10);
                toyear=fromyear;
                tomonth=frommonth;
                today=fromday;
            
                String fthh=hfrom.substring(0,2);
                String ftmi=hfrom.substring(3,5);
                String tthh=hto.substring(0,2);
                String ttmi=hto.substring(3,5);
                
                // Start and end share the visit day, and only the clock differs. No check keeps
                // the end after the start.
                Calendar startdate=Timezone.convertTimeZone(fromyear, frommonth, fromday, fthh,ftmi , timezone_id,"GMT");
                Calendar enddate=Timezone.convertTimeZone(toyear, tomonth, today, tthh,ttmi , timezone_id,"GMT");
                
                // Calendar.MONTH counts from zero, hence the +1. The rebuilt parts are not padded:
                // a converted 8:05 on March 3 becomes month "3", day "3" and time "8:5", which
                // Date.valueOf and toTimestamp both accept.
                fromyear=startdate.get(Calendar.YEAR)+"";
                frommonth=(startdate.get(Calendar.MONTH)+1)+"";
                fromday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                hfrom=startdate.get(Calendar.HOUR_OF_DAY)+":"+startdate.get(Calendar.MINUTE);
                
                toyear=enddate.get(Calendar.YEAR)+"";
                tomonth=(enddate.get(Calendar.MONTH)+1)+"";
                today=enddate.get(Calendar.DAY_OF_MONTH)+"";
                hto=enddate.get(Calendar.HOUR_OF_DAY)+":"+enddate.get(Calendar.MINUTE);
                
            }
            
            String query="";
            
            String col_visit_id="";
            String in_visit_id="";
            String col_action_id="";
            String in_action_id="";
            String col_causal_id="";
            String in_causal_id="";
            
            // Each non-empty id adds a column name and one placeholder. The visit, action and
            // causal order used here must match the binding order further down, or values land in
            // the wrong columns. The action value goes to the column named actions_id.
            if(visit_id!=null && !visit_id.equals(""))
            {
                col_visit_id=",visit_id";
                in_visit_id=",?";
            }
            if(action_id!=null && !action_id.equals(""))
            {
                col_action_id=",actions_id";
                in_action_id=",?";
            }
            if(causal_id!=null && !causal_id.equals(""))
            {
                col_causal_id=",causal_id";
                in_causal_id=",?";
            }
            
            // Runs on its own connection before the insert so that the calendar name stored in the
            // event has a matching row in calendars for the current user. A failure there is only
            // printed and does not stop the insert.
            existCreateCalendar(env,calendar,true);
                    
            query+="INSERT INTO EVENTS "; 
            query+=" (event_id,event_by,event_date,fromtime,totime,description,share_with,activity_flag,category_id,customer_id,statistic_id,report_id,event,private,iddomain,allday,calendar,uid_planning,busy,activity_id,timezone"+col_visit_id+col_action_id+col_causal_id+") "; 
            
            query+=" values "; 
            // Both branches produce the same text. Any other database product name leaves the
            // statement without a VALUES tuple, so preparing or running it fails and the method
            // returns "".
            if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle"))
            {
                // Literal slots hold the sequence id, the data domain, allday 'false' and busy
                // 'true'. Eleven placeholders remain, in column order: event_by, event_date,
                // fromtime, totime, description, customer_id, report_id, event, calendar,
                // activity_id, timezone.
                query+=" ("+event_id+",?,?,?,?,?,'','','',?,'',?,?,'','"+wtd.getDataIDDomain()+"','false',?,'','true',?,?"+in_visit_id+in_action_id+in_causal_id+") ";
            }
            else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql"))
            {
                query+=" ("+event_id+",?,?,?,?,?,'','','',?,'',?,?,'','"+wtd.getDataIDDomain()+"','false',?,'','true',?,?"+in_visit_id+in_action_id+in_causal_id+") ";
            }
            
            // Bindings 1 to 11 follow the placeholder order above. event_date gets only the
            // converted start day, while fromtime and totime carry full timestamps.
            stmt=con.prepareStatement(query);
            stmt.setString(1, user);
            stmt.setDate(2, Date.valueOf(fromyear+"-"+frommonth+"-"+fromday));
            stmt.setTimestamp(3, toTimestamp(fromyear, frommonth, fromday, hfrom));
            stmt.setTimestamp(4, toTimestamp(toyear, tomonth, today, hto));
            stmt.setString(5, desc_event);
            stmt.setString(6, customer_id);
            stmt.setString(7, location);
            stmt.setString(8, event);
            stmt.setString(9, calendar);
            stmt.setString(10, activity_id);
            stmt.setString(11, timezone_id);
            // Optional ids continue from position 12 in the same order their columns were added.
            // With only a visit and a causal id, the visit binds at 12 and the causal id at 13.
            int index=12;
            if(!col_visit_id.equals(""))
            {
                setNumber(stmt, index++, visit_id);
            }
            if(!col_action_id.equals(""))
            {
                setNumber(stmt, index++, action_id);
            }
            if(!col_causal_id.equals(""))
            {
                setNumber(stmt, index++, causal_id);
            }
            // Everything after this line runs only once the row exists. addPlanningEvents and
            // sendMailInsert catch their own errors, so a failure in them does not clear the
            // returned id.
            stmt.executeUpdate(); 
            
            // Attendee rows are written on a separate connection taken inside addPlanningEvents,
            // keyed by the new event id.
            addPlanningEvents(event_id,listInterlocutor,wtd,env);
            
            // The converted GMT date parts and unpadded times are what sendMailInsert receives,
            // and it formats them again for the mail body and the iCalendar part.
            sendMailInsert(event_id, listInterlocutor, user, event, desc_event, location, "I", fromday, frommonth, fromyear, today, tomonth, toyear, hfrom, hto,  env,  wts);
              
            stmt.close(); 
        } catch (Exception exc) { 
            exc.printStackTrace();
            event_id="";
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return event_id;
    }
    
    /**
     * Inserts one PLANNING_EVENTS row per contact for the given event and returns true only when
     * every row was written. An empty list writes nothing and returns true. On the first failure
     * the loop stops and false is returned, and rows inserted before it are not removed here.
     */
    public static boolean addPlanningEvents(String event_id, ArrayList<Contact> listInterlocutor,WebTopDomain wtd,Environment env){
        
        Connection con = null; 
        PreparedStatement stmt = null; 
        boolean success=false;
        
        try { 
            con = wtd.getConnection(); 
            
            for(Contact c:listInterlocutor)
            {
                String contact=c.contact;
                boolean mailflag=false;
                // Address-book entries arrive as "<name or address> - <localized address-book
                // label> : <book>". The label comes from the user's locale, so the check matches
                // only entries formatted in that locale. Such entries are cut at the first " - "
                // to keep the leading part.
                if(contact.contains(" - "+Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.addressbook")+" : "))
                { 
                        int x=contact.indexOf(" - ");
                        // The x > 0 guard keeps the value whole when " - " is at the very start,
                        // which would otherwise leave an empty email.
                        if(x>0)
                        {
                             contact=contact.substring(0,x).trim();
                        }
                }
                // The invitation choice is stored as the text 'true' or 'false'. getMailFlag and
                // the modify and cancel mails compare against that exact text.
                mailflag=c.invitation;
                String query="";
                query+="INSERT INTO PLANNING_EVENTS "; 
                query+="(event_id, mailflag, email, recipienttype, answare) ";  
                query+=" values ";  
                // Each new row starts with recipient type 'O' and answer 'none'. The modify and
                // cancel mails skip only rows whose answer is 'refused', so a fresh row is always
                // eligible.
                query+="(?,'"+mailflag+"',?,'O','none') "; 
                stmt=con.prepareStatement(query);
                // event_id must be numeric. An empty id, as produced by a failed lookup, throws
                // here on the first contact and the method returns false without inserting
                // anything.
                setNumber(stmt, 1, event_id);
                stmt.setString(2, contact.trim());
                stmt.executeUpdate();
                // Each statement is closed before the next iteration prepares a new one. The
                // finally block only covers the one left open by a failure.
                stmt.close();
  
            }
            success=true;
        }catch (Exception exc) { 
            exc.printStackTrace(System.out);
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return success;
    }
    /**
     * Removes every attendee row of one event. The connection belongs to the caller but is closed
     * in finally, so the caller must not run further statements on it afterwards.
     */
    public static void deletePlanningEvent(String event_id, Connection con){
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try { 
            stmt = con.prepareStatement("DELETE FROM PLANNING_EVENTS WHERE EVENT_ID = ?");
            setNumber(stmt, 1, event_id);
            stmt.execute();
            stmt.close();
        } catch (Exception ex) { 
            ex.printStackTrace(System.out);
        } finally { 
            if (rs != null) try { rs.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
    }
    // visit_id and action_id are ready-made " and ..." SQL conditions
    public static String deletePlanningEvent(String visit_id,String action_id, Connection con){
        Statement stmt = null; 
        ResultSet rs = null;
        String event_id="";
        try { 
            stmt = con.createStatement();
            String query="";
            query="select event_id from events where status!='D' "+visit_id+action_id;
            rs=stmt.executeQuery(query);
            // Only the last row read is kept. If several events match, the others keep their
            // attendee rows, and which one is last depends on the database's order, since no ORDER
            // BY is given.
            while(rs.next())
            {
                event_id=rs.getString("event_id");
            }
            // With no match, nothing is deleted and "" is returned, which makes the following
            // addPlanningEvents call in updateEventInCalendar fail on its first contact.
            if(!event_id.equals(""))
            {
                stmt.execute("DELETE FROM PLANNING_EVENTS WHERE EVENT_ID = "+event_id);
            }
            stmt.close();
        } catch (Exception ex) { 
            ex.printStackTrace(System.out);
        } finally { 
            if (rs != null) try { rs.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            // Closing here means updateEventInCalendar's own connection is already closed when
            // this returns, so the later calls there open their own connections.
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return event_id;
    }
    
    /**
     * Updates one live event chosen by event_id, marks it modified and refreshes its revision,
     * then replaces its attendee rows and sends invitations. Date and time handling is the same as
     * in addEventInCalendar, including the default zone and the GMT conversion. Any failure is
     * only printed, and the caller gets no result to check.
     */
    public static void updateEventInCalendarFromExternalService( String customer_id, String customer, String visitdate, String hfrom, String hto, String location, String performedby_id, String note, ArrayList<Contact> listInterlocutor, String description, String visit_id, String event_id, String activity_id, String causal, WebTopDomain wtd,WebTopSession wts,Environment env, String calendar ) { 
        
        PreparedStatement stmt = null; 
        Connection con = null;
        try {
            con = wtd.getConnection(); 

            String user=performedby_id;
            String event=description;
            String desc_event=note;
            
            String fromyear="";
            String frommonth="";
            String fromday="";
            String toyear="";
            String tomonth="";
            String today=""; 
            
            String timezone_id=wts.getServiceSetting("calendar", "defaulttimezone",null);
            if(timezone_id==null)
            {
                timezone_id="Europe/Rome";
            }
            // Same layout rules as on insert: yyyy-mm-dd and HH:MM. An empty visitdate leaves "--"
            // for Date.valueOf, which throws, so nothing is updated.
            if(visitdate!=null && !visitdate.equals(""))
            {
                fromyear=visitdate.substring(0,4);
                frommonth=visitdate.substring(5,7);
                fromday=visitdate.substring(8,10);
                toyear=fromyear;
                tomonth=frommonth;
                today=fromday;
            
                String fthh=hfrom.substring(0,2);
                String ftmi=hfrom.substring(3,5);
                String tthh=hto.substring(0,2);
                String ttmi=hto.substring(3,5);
                
                Calendar startdate=Timezone.convertTimeZone(fromyear, frommonth, fromday, fthh,ftmi , timezone_id,"GMT");
                Calendar enddate=Timezone.convertTimeZone(toyear, tomonth, today, tthh,ttmi , timezone_id,"GMT");
                
                fromyear=startdate.get(Calendar.YEAR)+"";
                frommonth=(startdate.get(Calendar.MONTH)+1)+"";
                fromday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                hfrom=startdate.get(Calendar.HOUR_OF_DAY)+":"+startdate.get(Calendar.MINUTE);
                
                toyear=enddate.get(Calendar.YEAR)+"";
                tomonth=(enddate.get(Calendar.MONTH)+1)+"";
                today=enddate.get(Calendar.DAY_OF_MONTH)+"";
                hto=enddate.get(Calendar.HOUR_OF_DAY)+":"+enddate.get(Calendar.MINUTE);
            }
            
            // Makes sure the target calendar exists for the current user before the event is moved
            // into it.
            existCreateCalendar(env,calendar,true);
            
            String query="";
            query+="UPDATE EVENTS SET ";  
            query+="event_by=?,"; 
            query+="event_date=?,"; 
            query+="fromtime=?,"; 
            query+="totime=?,"; 
            query+="description=?,"; 
            query+="customer_id=?,"; 
            query+="report_id=?,"; 
            query+="event=?,"; 
            // status 'M' marks the row as modified, and revision=now() records when. Neither needs
            // a binding, so the placeholder count is unchanged.
            query+="iddomain='"+wtd.getDataIDDomain()+"',"; 
            query+="timezone=?,"; 
            query+="status='M', ";
            // visit_id is always written. A null argument binds SQL NULL and clears an existing
            // visit link, while causal_id below is only touched when given.
            query+="visit_id=?,";
            query+="activity_id=?,";
            query+="calendar=?,";
            // Without a causal id the column is left out of the SET list, so an existing causal
            // value is kept rather than cleared.
            boolean hasCausal=causal!=null && !causal.equals("");
            if(hasCausal)
            {
                query+="causal_id=?,";
            }
            
            // revision is the last SET item because it carries no trailing comma. The optional
            // causal item is added before it with its own comma.
            query+="revision=now() ";
            // Soft-deleted rows (status 'D') are never updated. event_id binds last, at 13 without
            // a causal id or at 14 with one, after the causal id at 13.
            query+="where status!='D' and event_id=? ";
            
            stmt=con.prepareStatement(query);
            stmt.setString(1, user);
            stmt.setDate(2, Date.valueOf(fromyear+"-"+frommonth+"-"+fromday));
            stmt.setTimestamp(3, toTimestamp(fromyear, frommonth, fromday, hfrom));
            stmt.setTimestamp(4, toTimestamp(toyear, tomonth, today, hto));
            stmt.setString(5, desc_event);
            stmt.setString(6, customer_id);
            stmt.setString(7, location);
            stmt.setString(8, event);
            stmt.setString(9, timezone_id);
            // setNumber turns a non-numeric visit id into SQLException, so the update fails as a
            // whole instead of storing a partial row.
            setNumber(stmt, 10, visit_id);
            stmt.setString(11, activity_id);
            stmt.setString(12, calendar);
            int index=13;
            if(hasCausal)
            {
                setNumber(stmt, index++, causal);
            }
            setNumber(stmt, index, event_id);
            stmt.executeUpdate(); 
            stmt.close();
            
            // Old attendee rows must go before the new list is added, or both would remain. This
            // call also closes con, so nothing after it may use con, and the next two calls open
            // their own connections.
            deletePlanningEvent(event_id, con);
            addPlanningEvents(event_id,listInterlocutor,wtd,env);
            // Only contacts flagged newormodify and invitation are mailed, so unchanged attendees
            // are not invited again.
            sendMailInsert(event_id, listInterlocutor, user, event, desc_event, location, "I", fromday, frommonth, fromyear, today, tomonth, toyear, hfrom, hto,  env,  wts);  
        } catch (Exception exc) { 
            exc.printStackTrace();
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
    }
    
    /**
     * Updates the live events linked to a visit and/or action instead of to an event id. It then
     * reloads the matching event id to replace its attendee rows and send invitations. The
     * description is the note followed by a space and the actions text. It returns without writing
     * anything when neither a visit nor an action id is given.
     */
    public static void updateEventInCalendar( String customer_id, String customer, String visitdate, String hfrom, String hto, String location, String performedby_id, String note, String actions, ArrayList<Contact> listInterlocutor, String description, String visit_id, String action_id, String activity_id, String causal_id, WebTopDomain wtd,WebTopSession wts,Environment env, String calendar ) { 
        
        PreparedStatement stmt = null; 
        Connection con = null;
        try {
            con = wtd.getConnection(); 

            String user=performedby_id;
            String event=description;
            String desc_event=note+" "+actions;
            
            String fromyear="";
            String frommonth="";
            String fromday="";
            String toyear="";
            String tomonth="";
            String today="";
            
            // Same default-zone fallback as the other writers, and the zone is also stored in the
            // timezone column.
            String timezone_id=wts.getServiceSetting("calendar", "defaulttimezone",null);
            if(timezone_id==null)
            {
                timezone_id="Europe/Rome";
            }
            
            // Date and time layout and conversion match addEventInCalendar: yyyy-mm-dd and HH:MM
            // in, unpadded GMT parts out.
            if(visitdate!=null && !visitdate.equals(""))
            {
                fromyear=visitdate.substring(0,4);
                frommonth=visitdate.substring(5,7);
                fromday=visitdate.substring(8,10);
                toyear=fromyear; 
                tomonth=frommonth; 
                today=fromday;
            
                String fthh=hfrom.substring(0,2);
                String ftmi=hfrom.substring(3,5);
                String tthh=hto.substring(0,2);
                String ttmi=hto.substring(3,5);
                
                Calendar startdate=Timezone.convertTimeZone(fromyear, frommonth, fromday, fthh,ftmi , timezone_id,"GMT");
                Calendar enddate=Timezone.convertTimeZone(toyear, tomonth, today, tthh,ttmi , timezone_id,"GMT");
                fromyear=startdate.get(Calendar.YEAR)+"";
                frommonth=(startdate.get(Calendar.MONTH)+1)+"";
                fromday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                hfrom=startdate.get(Calendar.HOUR_OF_DAY)+":"+startdate.get(Calendar.MINUTE);
                
                toyear=enddate.get(Calendar.YEAR)+"";
                tomonth=(enddate.get(Calendar.MONTH)+1)+"";
                today=enddate.get(Calendar.DAY_OF_MONTH)+"";
                hto=enddate.get(Calendar.HOUR_OF_DAY)+":"+enddate.get(Calendar.MINUTE);
                
            }
            
            // The ids are parsed with Long.parseLong before being put into the text, so a
            // non-numeric id throws and the outer catch skips the update. For example, visit "42"
            // with no action gives " and visit_id=42 and actions_id is null".
            String query_visit_id="";
            String query_action_id="";
            if(visit_id!=null && !visit_id.equals(""))
            {
                query_visit_id=" and visit_id="+Long.parseLong(visit_id.trim());
            }
            if(action_id!=null && !action_id.equals(""))
            {
                query_action_id=" and actions_id="+Long.parseLong(action_id.trim());
            }
            else
            {
                // A missing action id narrows the match to events of the visit that have no
                // action. The same condition is reused later to find the event whose attendees are
                // replaced.
                query_action_id=" and actions_id is null";
            }
            // Without this return, a call with neither id would run with only "status!='D' and
            // actions_id is null" and update every such live event.
            if(query_visit_id.equals("") && (action_id==null || action_id.equals("")))
            {
                return;
            }
            
            // causal_id is always set. A given id writes that number, and an absent one writes
            // NULL and clears an earlier causal link.
            String query_causal="";
            if(causal_id!=null && !causal_id.equals(""))
            {
                query_causal=" causal_id="+Long.parseLong(causal_id.trim())+" "; 
            }
            else
            {
                query_causal=" causal_id=null ";
            }
            
            // Ensures the target calendar row exists before events are moved into it.
            existCreateCalendar(env,calendar,true);
            
            String query="";
            query+="UPDATE EVENTS SET ";  
            query+="event_by=?,"; 
            query+="event_date=?,"; 
            query+="fromtime=?,"; 
            query+="totime=?,"; 
            query+="description=?,"; 
            query+="customer_id=?,"; 
            query+="report_id=?,"; 
            query+="event=?,"; 
            query+="iddomain='"+wtd.getDataIDDomain()+"',"; 
            query+="timezone=?,"; 
            query+="status='M', ";
            query+="activity_id=?, ";
            query+="calendar=?, ";
            query+="revision=now(), ";
            // The causal item ends the SET list because it has no trailing comma, while the
            // revision item before it carries one. Both conditions are appended to the WHERE
            // clause right after it.
            query+=query_causal;
            query+="where status!='D'"+query_visit_id+query_action_id; 
            System.out.println("event update="+query);
            // Eleven placeholders, bound in the order of the SET items. The id conditions are
            // already literal text, so no further bindings are needed.
            stmt=con.prepareStatement(query);
            stmt.setString(1, user);
            stmt.setDate(2, Date.valueOf(fromyear+"-"+frommonth+"-"+fromday));
            stmt.setTimestamp(3, toTimestamp(fromyear, frommonth, fromday, hfrom));
            stmt.setTimestamp(4, toTimestamp(toyear, tomonth, today, hto));
            stmt.setString(5, desc_event);
            stmt.setString(6, customer_id);
            stmt.setString(7, location);
            stmt.setString(8, event);
            stmt.setString(9, timezone_id);
            stmt.setString(10, activity_id);
            stmt.setString(11, calendar);
            stmt.executeUpdate(); 
            stmt.close();
            // The same condition text finds the event id again, clears its attendee rows and
            // closes con. If several events were updated, only the one returned here gets the new
            // attendee rows and mail.
            String event_id=deletePlanningEvent(query_visit_id, query_action_id, con);
            // An empty id from a failed lookup makes addPlanningEvents return false at its first
            // contact, and sendMailInsert then builds its reply links from an empty id.
            addPlanningEvents(event_id,listInterlocutor,wtd,env);
            sendMailInsert(event_id, listInterlocutor, user, event, desc_event, location, "I", fromday, frommonth, fromyear, today, tomonth, toyear, hfrom, hto,  env,  wts);  
        } catch (Exception exc) { 
            exc.printStackTrace();
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
    }
    
    /**
     * Returns {"get_events": [...]} with the current user's live events in a date range, or on one
     * day when date is set. Each entry has its times converted from GMT to the event's zone and
     * carries customer data looked up per row. datefrom and dateto must be non-null when date is
     * empty, because they are cut before the try block and any exception there reaches the caller.
     */
    public static JsonObject getEvents(String datefrom, String dateto, String date, Environment env){
        
        // A non-empty date overrides both range bounds, so one call shape serves single-day and
        // range views.
        if(date!=null && !date.equals(""))
        {
            datefrom=date;
            dateto=date;
        }
        // Fixed positions expect yyyy-mm-dd. The replace removes a dash caught when the month has
        // one digit: "2024-3-..." yields "3-" at positions 5–7, which becomes "3".
        String f_yyyy=datefrom.substring(0,4);
        String f_mm=datefrom.substring(5,7).replace("-","");
        String f_dd=datefrom.substring(8,10).replace("-","");
        
        String t_yyyy=dateto.substring(0,4);
        String t_mm=dateto.substring(5,7).replace("-","");
        String t_dd=dateto.substring(8,10).replace("-","");
       
        String wheredate="";
        ArrayList<String> wheredates=new ArrayList<>();
        
        // A single date compares with equality. Otherwise the range is half-open: from
        // "2024-03-01" to "2024-04-01" returns all of March and nothing dated April 1.
        if(date!=null && !date.equals("")) 
        {
            String date_yyyy=dateto.substring(0,4);
            String date_mm=dateto.substring(5,7).replace("-","");
            String date_dd=dateto.substring(8,10).replace("-","");
            wheredate="event_date=?";
            wheredates.add(date_yyyy+"-"+date_mm+"-"+date_dd);
        }
        else
        {
            date="01";
            wheredate="event_date>=? and event_date<? ";
            wheredates.add(f_yyyy+"-"+f_mm+"-"+f_dd);
            wheredates.add(t_yyyy+"-"+t_mm+"-"+t_dd);
        }
        
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        
        JsonArray array=new JsonArray();
        JsonObject sout=new JsonObject();
        
        try { 
            con = env.getWebTopDomain().getConnection();       
            // Rows are limited to the logged-in user's domain and user, and soft-deleted rows are
            // left out.
            String query="select * from events where "+wheredate;
            query+=" and iddomain='"+env.getUserProfile().getIDDomain()+"' and event_by='"+env.getUserProfile().getUser()+"'  and status!='D'";
            
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            // Binds one date for the single-day filter or two for the range, in the order the
            // placeholders appear.
            for(int i=0;i<wheredates.size();i++)
            {
                pstmt.setDate(i+1, Date.valueOf(wheredates.get(i)));
            }
            rset = pstmt.executeQuery();   
            while(rset.next())
            {
                JsonObject s=new JsonObject();
                String event_id=rset.getString("event_id");
                String event=rset.getString("event");
                String event_date=rset.getString("event_date");
                // The stored event_date is reported as "yyyy,mm,dd" with no zone conversion, while
                // from and to below are converted. Near midnight the two can therefore refer to
                // different days.
                String event_date_yyyy=event_date.substring(0, 4); 
                String event_date_mm=event_date.substring(5, 7); 
                String event_date_dd=event_date.substring(8, 10); 
                String from=rset.getString("fromtime");
                String to=rset.getString("totime");
                String report_id=rset.getString("report_id");
                String timezone=rset.getString("timezone");
                // Rows without a stored zone fall back to the session default, and then to
                // Europe/Rome.
                if(timezone==null || timezone.equals(""))
                {
                    timezone=env.getWebTopSession().getServiceSetting("calendar", "defaulttimezone",null);
                    if(timezone==null)
                    {
                        timezone="Europe/Rome";
                    }
                }
                    
                // The stored timestamps are read by position as yyyy-mm-dd hh:mm. The hour and
                // minute are re-padded to two digits, so "2024-03-15 08:30:00" yields "08" and
                // "30" before conversion.
                String from_yyyy=from.substring(0,4);
                String from_mm=from.substring(5,7);
                String from_dd=from.substring(8,10);
                
                int fh=Integer.parseInt(from.substring(11, 13));
                String ffhh=fh<10?("0"+fh):(fh+"");
                int fm=Integer.parseInt(( from.substring(14, 16)));
                String ffmm=fm<10?("0"+fm):(fm+"");
                // Here GMT is the source and the row's zone the target, the reverse of the write
                // path.
                Calendar fromTime=Timezone.convertTimeZone(from_yyyy, from_mm, from_dd,ffhh,ffmm,"GMT",timezone);
                
                String to_yyyy=to.substring(0,4);
                String to_mm=to.substring(5,7);
                String to_dd=to.substring(8,10);
                
                int th=Integer.parseInt(to.substring(11, 13));
                String tthh=th<10?("0"+th):(th+"");
                int tm=Integer.parseInt(( to.substring(14, 16)));
                String ttmm=tm<10?("0"+tm):(tm+"");
                
                Calendar toTime=Timezone.convertTimeZone(to_yyyy, to_mm, to_dd,tthh,ttmm,"GMT",timezone);
                
                // The converted clock is re-padded, so a result of 9:05 is reported as "09:05".
                String fromh=fromTime.get(Calendar.HOUR_OF_DAY)<10?("0"+fromTime.get(Calendar.HOUR_OF_DAY)):(fromTime.get(Calendar.HOUR_OF_DAY)+"");
                String fromm=fromTime.get(Calendar.MINUTE)<10?("0"+fromTime.get(Calendar.MINUTE)):(fromTime.get(Calendar.MINUTE)+"");
                from=fromh+":"+fromm;
                String toh=toTime.get(Calendar.HOUR_OF_DAY)<10?("0"+toTime.get(Calendar.HOUR_OF_DAY)):(toTime.get(Calendar.HOUR_OF_DAY)+"");
                String tom=toTime.get(Calendar.MINUTE)<10?("0"+toTime.get(Calendar.MINUTE)):(toTime.get(Calendar.MINUTE)+"");
                to=toh+":"+tom;
                
                String customer_id=rset.getString("customer_id");
                // One customer lookup per event row. A missing customer leaves the customer name
                // and km as "".
                Customer c=Customer.getCustomerDetail(customer_id, env);
                String km="";
                String customer="";
                if(c!=null)
                {
                    customer=c.description;
                    km=c.km;
                }
                s.addProperty("event_id", event_id);
                s.addProperty("event", event);
                s.addProperty("event_date", event_date_yyyy+","+event_date_mm+","+event_date_dd);
                s.addProperty("from", from);
                s.addProperty("to", to);
                s.addProperty("report_id", report_id);
                s.addProperty("customer", customer);
                s.addProperty("customer_id", customer_id);
                s.addProperty("km", km);
                
                array.add(s);
            }
        }catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        sout.add("get_events", array);
        return sout;
    }
    
    /**
     * Inserts an all-day holiday event, or a timed permit ("P") or overtime ("E") event, for
     * login. If a holiday request id is given, the request is linked to the new event. The title
     * comes from the user's locale and the activity from the domain's drm_timetable settings. The
     * id is returned, and it is also returned when the insert then fails.
     */
    public static String addEventHolidayInCalendar(String type, String login, String iddomain, String date_from, String date_to, String hfrom, String hto, String holiday_id, Environment env, String calendar) {
        PreparedStatement stmt = null; 
        Connection con = null;
        String event_id="";
        try {
            con = env.getWebTopDomain().getConnection(); 
            // The id is assigned before any insert, and the catch below does not clear it, so a
            // non-empty return does not prove the event row exists.
            event_id=SequenceDb.getEventId(con);
            // Any type other than "P" or "E" is treated as a holiday: all-day, with the vacation
            // activity.
            String allday="true";
            String event=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.holidays");
            String activity=env.getWebTopApp().getDomainSetting(env.getUserProfile().getIDDomain(), "drm_timetable", "activities.vacation");
            if(type.equals("P"))
            {
                event=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.permit");
                allday="false";
                activity=env.getWebTopApp().getDomainSetting(env.getUserProfile().getIDDomain(), "drm_timetable", "activities.permit");
            }
            else if(type.equals("E"))
            {
                event=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.extra");
                allday="false";
                activity=env.getWebTopApp().getDomainSetting(env.getUserProfile().getIDDomain(), "drm_timetable", "overtime");
            }
            String fromyear="";
            String frommonth="";
            String fromday="";
            String toyear="";
            String tomonth="";
            String today="";
          
            String timezone_id=env.getWebTopSession().getServiceSetting("calendar", "defaulttimezone",null);
            if(timezone_id==null)
            {
                timezone_id="Europe/Rome";
            }
            
            // Both dates are required and laid out as dd/mm/yyyy. "15/03/2024" gives day "15",
            // month "03", year "2024". If either is missing, the parts stay "" and Date.valueOf
            // fails at binding time.
            if(date_from!=null && !date_from.equals("") && date_to!=null && !date_to.equals(""))
            {
                fromday=date_from.substring(0,2);
                frommonth=date_from.substring(3,5);
                fromyear=date_from.substring(6,10);
            
                toyear=date_to.substring(6,10);
                tomonth=date_to.substring(3,5);
                today=date_to.substring(0,2);
                
                // Without both hfrom and hto the event runs 09:00 to 18:00 in the default zone,
                // and those times are then converted like entered ones.
                String fthh="09";
                String ftmi="00";
                String tthh="18";
                String ttmi="00";
                
                if(hfrom!=null && !hfrom.equals("") && hto!=null && !hto.equals(""))
                {
                    fthh=hfrom.substring(0,2);
                    ftmi=hfrom.substring(3,5);
                    tthh=hto.substring(0,2);
                    ttmi=hto.substring(3,5);
                }
                // The start is taken on date_from and the end on date_to, so one event spans the
                // whole request period.
                Calendar startdate=Timezone.convertTimeZone(fromyear, frommonth, fromday, fthh,ftmi , timezone_id,"GMT");
                Calendar enddate=Timezone.convertTimeZone(toyear, tomonth, today, tthh,ttmi , timezone_id,"GMT");
                fromyear=startdate.get(Calendar.YEAR)+"";
                frommonth=(startdate.get(Calendar.MONTH)+1)+"";
                fromday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                hfrom=startdate.get(Calendar.HOUR_OF_DAY)+":"+startdate.get(Calendar.MINUTE);
                toyear=enddate.get(Calendar.YEAR)+"";
                tomonth=(enddate.get(Calendar.MONTH)+1)+"";
                today=enddate.get(Calendar.DAY_OF_MONTH)+"";
                hto=enddate.get(Calendar.HOUR_OF_DAY)+":"+enddate.get(Calendar.MINUTE);
                
            }
            
            // A missing or empty read_only_event setting counts as "true". Only the exact text
            // "true" maps to 'Y', and any other value stores 'N'. getEditEvent reads this column
            // to lock the event for lower security levels.
            String read_only_event=env.getWebTopApp().getDomainSetting(env.getUserProfile().getIDDomain(), "drm_timetable", "read_only_event");
            if(read_only_event==null || read_only_event.equals(""))
            {
                read_only_event="true";
            }
            
            if(read_only_event.equals("true")) {read_only_event="Y"; } else {read_only_event="N"; } 
            String query="";
                    
            query+="INSERT INTO EVENTS "; 
            query+=" (event_id,event_by,event_date,fromtime,totime,description,share_with,activity_id,activity_flag,category_id,customer_id,statistic_id,report_id,event,private,iddomain,allday,calendar,uid_planning,busy,timezone,readonly) "; 
            
            query+=" values "; 
            // The title and activity go in as literals. Seven placeholders remain: event_by,
            // event_date, fromtime, totime, iddomain, calendar and timezone.
            if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle"))
            {
                query+=" ("+event_id+",?,?,?,?,'','','"+activity+"','','','','','','"+event+"','',?,'"+allday+"',?,'','true',?,'"+read_only_event+"') ";
            }
            else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql"))
            {
                query+=" ("+event_id+",?,?,?,?,'','','"+activity+"','','','','','','"+event+"','',?,'"+allday+"',?,'','true',?,'"+read_only_event+"') ";
            }
            stmt=con.prepareStatement(query);
            stmt.setString(1, login);
            stmt.setDate(2, Date.valueOf(fromyear+"-"+frommonth+"-"+fromday));
            stmt.setTimestamp(3, toTimestamp(fromyear, frommonth, fromday, hfrom));
            stmt.setTimestamp(4, toTimestamp(toyear, tomonth, today, hto));
            // iddomain here is the argument passed in, unlike addEventInCalendar, which uses the
            // domain's data id.
            stmt.setString(5, iddomain);
            stmt.setString(6, calendar);
            stmt.setString(7, timezone_id);
            stmt.executeUpdate();
            stmt.close();
            
            // The request row is linked to the event by writing the new id into it. Without a
            // holiday_id, the event stays unlinked.
            if(holiday_id!=null && !holiday_id.equals(""))
            {
                query="update drm_timetable_requests_holiday set event_id="+event_id+" where holiday_id=?";
                stmt=con.prepareStatement(query);
                setNumber(stmt, 1, holiday_id);
                stmt.executeUpdate();
            }
            stmt.close();
        } catch (Exception exc) { 
            exc.printStackTrace();
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return event_id;
    }
    
    /**
     * Soft-deletes one event by setting status 'D' and refreshing revision, so readers that skip
     * 'D' rows no longer see it. Attendee rows are left in place.
     */
    public static void deleteEventHolidayInCalendar(String event_id, Environment env) {
        
        Connection con = null; 
        Statement stmt = null; 
        
        try {
            con = env.getWebTopDomain().getConnection(); 
            String query="";
            query="update events set status='D',revision=now() where event_id=?";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            // setNumber rethrows a non-numeric id as SQLException, which is the only type this
            // catch handles.
            setNumber(pstmt, 1, event_id);
            pstmt.executeUpdate();
            
        } catch (SQLException exc) { 
            exc.printStackTrace(); 
        } finally { 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
    }
    
    /**
     * Returns one event as JSON, with its date and times converted to the event's zone and its
     * matched attendees. The object always carries a "success" flag, which is true whenever no
     * exception was thrown, even if no row matched and the object holds nothing else.
     */
    public static JsonObject getEventFromCalendar(String event_id, Environment env) {
        
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        
        boolean success=false;
        
        JsonObject sout=new JsonObject();
        
        try { 
            con = env.getWebTopDomain().getConnection();       
            // to_char yields zero-padded hh24:mi text for the times. The raw fromtime and totime
            // columns are also read, for their date part.
            String query="select *,to_char(event_date,'yyyy-mm-dd') as eventdate ,to_char(fromtime,'hh24:mi') as fromt,to_char(totime,'hh24:mi') as tot,activity_id,event_by from events where event_id=?";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            setNumber(pstmt, 1, event_id);
            rset = pstmt.executeQuery();   
            if(rset.next())
            {    
                rset.getString("eventdate"); 
                String fromt=rset.getString("fromt");
                String fromtime=rset.getString("fromtime");
                String tot=rset.getString("tot");
                String totime=rset.getString("totime");
                String event=rset.getString("event");
                String customer_id=rset.getString("customer_id");
                String statistic_id=rset.getString("statistic_id");
                String location=rset.getString("report_id");
                String description=rset.getString("description");
                String timezone_id=rset.getString("timezone");
                String activity_id=rset.getString("activity_id");
                String event_by=rset.getString("event_by");
                
                // Only a null zone triggers the fallback. An empty stored zone is passed to the
                // conversion unchanged.
                if(timezone_id==null)
                {
                    timezone_id=env.getWebTopSession().getServiceSetting("calendar", "defaulttimezone",null);
                    if(timezone_id==null)
                    {    
                        timezone_id="Europe/Rome";
                    }
                }
                // Year, month and day come from fixed positions in the raw timestamp text, and
                // hour and minute from the formatted hh24:mi columns.
                String fromyear=fromtime.substring(0,4);
                String frommonth=fromtime.substring(5,7);
                String fromday=fromtime.substring(8,10);
                
                String toyear=totime.substring(0,4);
                String tomonth=totime.substring(5,7);
                String today=totime.substring(8,10);
                
                String fthh=fromt.substring(0,2);
                String ftmi=fromt.substring(3,5);
                String tthh=tot.substring(0,2);
                String ttmi=tot.substring(3,5);
                
                // Converts stored GMT values into the event's own zone, the reverse of what the
                // writers do.
                Calendar startdate=Timezone.convertTimeZone(fromyear, frommonth, fromday, fthh,ftmi , "GMT",timezone_id);
                Calendar enddate=Timezone.convertTimeZone(toyear, tomonth, today, tthh,ttmi , "GMT",timezone_id);
                
                // eventdate is reported unpadded as "year,month,day", such as "2024,3,15", while
                // from and to are padded "HH:MM".
                int m=startdate.get(Calendar.MONTH)+1;
                sout.addProperty("eventdate",startdate.get(Calendar.YEAR)+","+m+","+startdate.get(Calendar.DAY_OF_MONTH));
                
                String hf=startdate.get(Calendar.HOUR_OF_DAY)<10?("0"+startdate.get(Calendar.HOUR_OF_DAY)):(startdate.get(Calendar.HOUR_OF_DAY)+"");
                String mf=startdate.get(Calendar.MINUTE)<10?("0"+startdate.get(Calendar.MINUTE)):(startdate.get(Calendar.MINUTE)+"");
                sout.addProperty("from",hf+":"+mf);
                
                String ht=enddate.get(Calendar.HOUR_OF_DAY)<10?("0"+enddate.get(Calendar.HOUR_OF_DAY)):(enddate.get(Calendar.HOUR_OF_DAY)+"");
                String mt=enddate.get(Calendar.MINUTE)<10?("0"+enddate.get(Calendar.MINUTE)):(enddate.get(Calendar.MINUTE)+"");
                sout.addProperty("to",ht+":"+mt);
                
                sout.addProperty("event",event);
                sout.addProperty("customer_id",customer_id);
                sout.addProperty("statistic_id",statistic_id);
                sout.addProperty("location",location);
                sout.addProperty("description",description);
                sout.addProperty("activity_id",activity_id);
                sout.addProperty("event_by",event_by);
                
                // Only attendees whose address resolves to a contact are listed (see
                // getPlanningContact).
                JsonArray interlocutor=new JsonArray();
                ArrayList<Interlocutor> list=getPlanningContact(event_id, env);
                for(Interlocutor l:list)
                {
                    JsonObject il=new JsonObject();
                    il.addProperty("contact_id",l.contact_id);
                    il.addProperty("contact",l.contact);
                    il.addProperty("group",l.group);
                    interlocutor.add(il);
                }
                // An empty entry is always appended after the matched attendees, so the array
                // length is the number of matched attendees plus one.
                JsonObject il=new JsonObject();
                il.addProperty("contact_id","");
                il.addProperty("contact","");
                il.addProperty("group","");
                interlocutor.add(il);
                sout.add("interlocutor", interlocutor);
            }
            success=true;
        } catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        sout.addProperty("success",success);
        return sout;
    }
    
    /**
     * Lists the attendees of an event that resolve to a contact id, each labelled with the group
     * "privatedb: " followed by the current user. Rows with no matching contact are left out, and
     * any failure returns what was collected so far.
     */
    public static ArrayList<Interlocutor> getPlanningContact(String event_id, Environment env) {
        
        ArrayList<Interlocutor> list=new ArrayList<>();
        
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        
        try { 
            con = env.getWebTopDomain().getConnection();       
            String query="select * from planning_events where event_id=?";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            setNumber(pstmt, 1, event_id);
            rset = pstmt.executeQuery();   
            while(rset.next())
            {    
                String contact=rset.getString("email");
                // findContactId opens its own connection for each attendee row while this method's
                // result set is still open.
                String contact_id=findContactId(contact, env);
                if(contact_id!=null && !contact_id.equals(""))
                {
                    String group="privatedb: "+env.getUserProfile().getUser();
                    Interlocutor i=new Interlocutor(contact_id, contact, group);
                    list.add(i);
                }
            }
        } catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return list;
    }
    
    /**
     * Finds the id of a live contact in the user's domain whose email fields or name contain the
     * given text. It returns "" when none matches or the lookup fails.
     */
    public static String findContactId(String contact,  Environment env) {
        
        String contact_id="";
        
        Connection con = null; 
        PreparedStatement stmt = null; 
        ResultSet rset = null; 
        
        try { 
            con = env.getWebTopDomain().getConnection();       
            String email=contact;
            
            // A "Name <address>" value is split: the address inside the brackets is searched in
            // the email columns, and the text before "<" in the name columns.
            if(contact.contains("<") && contact.contains(">"))
            {    
                int s=contact.indexOf("<");
                if(s>0)
                {
                    int e=contact.indexOf(">");
                    if(e>0)
                    {
                        email=contact.substring(s+1, e);
                    }
                    // The character just before "<" is dropped along with it, on the assumption
                    // that it is the separating space. For "Desk <addr>", the name part is "Desk".
                    // A "<" at position 0 leaves the value unsplit.
                    contact=contact.substring(0, s-1);
                }
            }          
                        
            // ilike with % on both sides is a case-insensitive substring match, so a short value
            // can match several contacts. The full name is tested as first name, a space, then
            // last name.
            String query="select idcontact from contacts where (cemail ilike ? or hemail ilike ? or oemail ilike ? or firstname||' '||lastname ilike (?) or searchfield ilike (?)) and iddomain='"+env.getUserProfile().getIDDomain()+"' and status!='D'";
            stmt = con.prepareStatement(query);
            // An empty contact gives the pattern "%%", which matches every row, so the first
            // contact of the domain would be returned.
            stmt.setString(1, "%"+email+"%");
            stmt.setString(2, "%"+email+"%");
            stmt.setString(3, "%"+email+"%");
            stmt.setString(4, "%"+contact+"%");
            stmt.setString(5, "%"+contact+"%");
            rset = stmt.executeQuery();   
            // Only the first row is used. With several matches and no ORDER BY, which contact wins
            // is up to the database.
            if(rset.next())
            {    
                contact_id=rset.getString("idcontact");
            }
            
        } catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return contact_id;
    }
    
    /**
     * Makes sure the current user has a calendar with this name in their domain, creating one with
     * default settings if not. The sync argument is stored only when a new row is created. An
     * existing calendar is left unchanged.
     */
    public static void existCreateCalendar(Environment env, String calendar,boolean sync) {
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        try { 
            con = env.getWebTopDomain().getConnection();       
            boolean exist=false;
            String query="select * from calendars where user_calendar='"+env.getUserProfile().getUser()+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' and calendar=? ";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            pstmt.setString(1, calendar);
            rset = pstmt.executeQuery(); 
            if(rset.next())
            {
                exist=true;
            }
            if(!exist)
            {
                // The lookup's result set and statement are closed before the variables are
                // reused, so the finally block only has to close the insert statement.
                rset.close();
                pstmt.close();
                // A new id is drawn from the sequence only when a calendar must be created, so
                // lookups that find a row use no sequence value.
                String calendar_id=SequenceDb.getCalendarId(con);
                // New calendars are white, checked, public, busy, not the default, and store the
                // sync flag as the text 'true' or 'false'.
                query="insert into calendars (id,user_calendar,calendar,description,color,iddomain,checked,private,busy,\"default\",sync) values ("+ calendar_id +",'"+env.getUserProfile().getUser()+"',?,'','#FFFFFF','"+env.getUserProfile().getIDDomain()+"',true,'false','true','false','"+sync+"')";
                pstmt=con.prepareStatement(query);
                stmt=pstmt;
                pstmt.setString(1, calendar);
                pstmt.executeUpdate();
            }
        } catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
    }
    
    /**
     * Mails one invitation per selected attendee: an HTML body with reply links plus an iCalendar
     * REQUEST attachment. The times given are GMT; the mail shows them in the session's default
     * zone and writes them to the attachment as UTC. sendType is not read here. Any failure while
     * sending is printed and stops the remaining mails.
     */
    public static void sendMailInsert( String event_id,ArrayList<Contact> interlocutor, String user, String eventname, String description, String location, String sendType, String day, String month, String year, String endday, String endmonth, String endyear, String fromtime, String totime,  Environment env, WebTopSession wts) {
        
        // The organizer's address and display name are used as the sender, in the ORGANIZER line,
        // in the reply links, and, from the "@" on, as the UID suffix.
        String mailfrom=User.getUserMail(user, env.getUserProfile().getIDDomain(), env);
        String nameuser=User.getUsername(user, env);
        
        ArrayList<String> invitate=new ArrayList<>();
        for(Contact s:interlocutor)
        {
            // Only contacts marked as new or changed and flagged for invitation are mailed, so
            // re-saving an event does not re-invite unchanged attendees.
            if(s.newormodify)
            {
                if(s.invitation)
                {
                    // A contact id is resolved to that user's email and skipped if the user or
                    // email is missing. Free-text contacts are used as written, but only if
                    // checkMailAddress accepts them.
                    if(!s.contact_id.equals(""))
                    {
                        User u=User.getUser(s.contact_id,env);
                        if(u!=null && !u.email.equals(""))
                        {
                            invitate.add(u.email);
                        }
                    }
                    else
                    {
                        boolean checkmailaddress=checkMailAddress(s.contact);
                        if(checkmailaddress)
                        {
                            invitate.add(s.contact);
                        }
                    }
                }
            }
        }
            // The try wraps the whole loop, so an exception for one invitee stops mail to all
            // later invitees in the list.
            try { 
                
                WebTopApp wta=(WebTopApp)env.getWebTopApp();
                for(String email:invitate)
                {  
                    MailService ms=(MailService) wts.getServiceByName("mail");
                    SimpleMessage smsg = new SimpleMessage(999999); 
                    String text=Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.subject")+" "+eventname;
                    smsg.setSubject(text); 
                    smsg.setTo(email); 

                    // Calendar months count from zero, so "03" is set as 2 and read back as 2 + 1,
                    // then padded to "03".
                    Calendar datestart = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    datestart.set(Integer.parseInt(year),Integer.parseInt(month)-1, Integer.parseInt(day)); 
                    Calendar dateend = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    dateend.set(Integer.parseInt(endyear),Integer.parseInt(endmonth)-1, Integer.parseInt(endday)); 

                    String datestartday=datestart.get(Calendar.DAY_OF_MONTH)+"";
                    if(datestart.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        datestartday="0"+datestartday;
                    }
                    String datestartmonth=(datestart.get(Calendar.MONTH)+1)+"";
                    if(datestart.get(Calendar.MONTH)+1<10)
                    {
                        datestartmonth="0"+datestartmonth;
                    }
                    String dateendmonth=(dateend.get(Calendar.MONTH)+1)+"";
                    if(dateend.get(Calendar.MONTH)+1<10)
                    {
                        dateendmonth="0"+dateendmonth;
                    }
                    String dateendday=dateend.get(Calendar.DAY_OF_MONTH)+"";
                    if(dateend.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        dateendday="0"+dateendday;
                    }
                    
                    // The suffix keeps the "@" itself, because the substring starts at its index.
                    // A sender without "@" leaves it empty.
                    int ix=mailfrom.indexOf("@");
                    String domainmail="";
                    if(ix>0)
                    {
                        domainmail=mailfrom.substring(ix,mailfrom.length());
                    }
                    
                    // The UID is the encrypted event id, URL-encoded, plus the sender's domain.
                    // The modify and cancel mails build it the same way, so a calendar client can
                    // tie all three messages to one event.
                    String hash=WebTopApp.cipher(event_id, "calendar");
                    hash=URLEncoder.encode(hash, "ASCII");
                    
                    String defaulttimezone=wts.getServiceSetting("calendar", "defaulttimezone",null);
                    if(defaulttimezone==null)
                    {
                        defaulttimezone="Europe/Rome";
                    }
                    // The time is split at the colon, so "8:0" gives hour "8" and minute "0".
                    // Without a colon both parts are "", and the conversion receives empty
                    // strings.
                    int p=fromtime.indexOf(":");
                    String starthour=p>0?fromtime.substring(0,p):"";
                    String startmin=p>0?fromtime.substring(p+1):"";
                    // The GMT-to-GMT conversion only normalises the parts into a Calendar for
                    // padded output. The second conversion gives the default-zone clock shown in
                    // the mail.
                    Calendar startdate=Timezone.convertTimeZone(datestart.get(Calendar.YEAR)+"", datestartmonth, datestartday, starthour, startmin, "GMT", "GMT");
                    Calendar startdate_in_timezone=Timezone.convertTimeZone(datestart.get(Calendar.YEAR)+"", datestartmonth, datestartday, starthour, startmin, "GMT", defaulttimezone);
                    p=totime.indexOf(":");
                    String endhour=p>0?totime.substring(0,p):"";
                    String endmin=p>0?totime.substring(p+1):"";
                    Calendar edate=Timezone.convertTimeZone(endyear, endmonth, endday, endhour, endmin, "GMT", "GMT");
                    Calendar enddate_in_timezone=Timezone.convertTimeZone(endyear, endmonth, endday, endhour, endmin, "GMT", defaulttimezone);
                            
                    String convertday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                    if(startdate.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        convertday="0"+convertday;
                    }
                    String convertmonth=(startdate.get(Calendar.MONTH)+1)+"";
                    if((startdate.get(Calendar.MONTH)+1)<10)
                    {
                        convertmonth="0"+convertmonth;
                    }
                    String convertyear=startdate.get(Calendar.YEAR)+"";
                    
                    String convertfromhour=startdate.get(Calendar.HOUR_OF_DAY)+"";
                    if(startdate.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        convertfromhour="0"+startdate.get(Calendar.HOUR_OF_DAY);
                    }
                    String convertfrommin=startdate.get(Calendar.MINUTE)+"";
                    if(startdate.get(Calendar.MINUTE)<10)
                    {
                        convertfrommin="0"+startdate.get(Calendar.MINUTE);
                    }
                    
                    String timezone_convertfromhour=startdate_in_timezone.get(Calendar.HOUR_OF_DAY)+"";
                    if(startdate_in_timezone.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        timezone_convertfromhour="0"+startdate_in_timezone.get(Calendar.HOUR_OF_DAY);
                    }
                    String timezone_convertfrommin=startdate_in_timezone.get(Calendar.MINUTE)+"";
                    if(startdate_in_timezone.get(Calendar.MINUTE)<10)
                    {
                        timezone_convertfrommin="0"+startdate_in_timezone.get(Calendar.MINUTE);
                    }
                    // convertfromtime is the padded GMT clock used in DTSTART, and
                    // convertfromtime_timezone is the local clock shown in the body.
                    String convertfromtime=convertfromhour+":"+convertfrommin;
                    String convertfromtime_timezone=timezone_convertfromhour+":"+timezone_convertfrommin;
                    
                    String convertendday=edate.get(Calendar.DAY_OF_MONTH)+"";
                    if(edate.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        convertendday="0"+convertendday;
                    }
                    String convertendmonth=(edate.get(Calendar.MONTH)+1)+"";
                    if((edate.get(Calendar.MONTH)+1)<10)
                    {
                        convertendmonth="0"+convertendmonth;
                    }
                    String convertendyear=edate.get(Calendar.YEAR)+"";
                    String converttohour=edate.get(Calendar.HOUR_OF_DAY)+"";
                    if(edate.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        converttohour="0"+edate.get(Calendar.HOUR_OF_DAY);
                    }
                    String converttomin=edate.get(Calendar.MINUTE)+"";
                    if(edate.get(Calendar.MINUTE)<10)
                    {
                        converttomin="0"+edate.get(Calendar.MINUTE);
                    }
                    String converttotime=converttohour+":"+converttomin;
                    
                    String timezone_converttohour=enddate_in_timezone.get(Calendar.HOUR_OF_DAY)+"";
                    if(enddate_in_timezone.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        timezone_converttohour="0"+enddate_in_timezone.get(Calendar.HOUR_OF_DAY);
                    }
                    String timezone_converttomin=enddate_in_timezone.get(Calendar.MINUTE)+"";
                    if(enddate_in_timezone.get(Calendar.MINUTE)<10)
                    {
                        timezone_converttomin="0"+enddate_in_timezone.get(Calendar.MINUTE);
                    }
                    String converttotime_timezone=timezone_converttohour+":"+timezone_converttomin;
                    
                    String uid=hash+domainmail;
                    
                    // The day and month come from the GMT calendar and the clocks from the
                    // default-zone one, joined by an HTML en dash. The zone name is added after it
                    // in the body, as in "15/03/2024 09:00 – 15/03/2024 10:00 Europe/Rome".
                    String when=convertday+"/"+convertmonth+"/"+convertyear+" "+convertfromtime_timezone+" &#8211; "+convertendday+"/"+convertendmonth+"/"+convertendyear+" "+converttotime_timezone;

                    String htmlmail="<html><BODY>"; 
                    htmlmail+="<DIV style='width:95%;'>"; 
                        htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>"; 
                            htmlmail+="<TR><TD>"; 
                                htmlmail+="<DIV style='padding:2px'>"; 
                                    htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
                                        htmlmail+="<BR></DIV>"+"<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+eventname+"</H3>";
                                        htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+description+"</DIV>";
                                        htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli evento'>"; 
                                            htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>"; 
                                                htmlmail+="<DIV><I style='font-style:normal'>"+ Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.when")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+when+" "+defaulttimezone+"</TD></TR>";
                                            // The location row appears only when a location is
                                            // set, with a map search link in which spaces are
                                            // turned into "+".
                                            if(!location.equals(""))
                                            {
                                            htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'><DIV>"; 
                                                htmlmail+="<I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.location")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+location+"<SPAN dir='ltr'> (<A href='http://maps.google.it/maps?q="+location.replace(" ", "+")+"&hl=it' style='color:#20c;white-space:nowrap' target='_new'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maps")+"</A>)</SPAN></TD></TR>";
                                            }
                                            htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>"; 
                                                htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.participants")+"</I></DIV></TD>"; 
                                                htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"; 
                                                    htmlmail+="<TABLE cellspacing='0' cellpadding='0'><TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                        htmlmail+="<SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                            htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+nameuser+"<SPAN style='font-size:11px;color:#888'> - "+ Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.organizer")+"</SPAN></DIV></DIV></TD></TR>";
                                                            
                                                            // Every selected invitee is listed under the
                                                            // organizer, so each mail shows the whole list, not
                                                            // just its own recipient.
                                                            for(String m:invitate)
                                                            {
                                                            htmlmail+="<TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'><SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD>"; 
                                                                htmlmail+="<TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                                    htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+m+"</DIV></DIV></TD></TR>";
                                                            }
                                                    htmlmail+="</TABLE></TD></TR></TABLE></DIV>"; 
                                                    htmlmail+="<P style='color:#222;font-size:13px;margin:0'><SPAN style='color:#888'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.participate")+"&nbsp;&nbsp;&nbsp;</SPAN><WBR></WBR>"; 
                                                    
                                                        // The four links differ only in the reply value
                                                        // (accepted, refused, attempt, view). Each carries
                                                        // the UID, this invitee's address, the organizer and
                                                        // the domain, so the public endpoint can record
                                                        // whose answer it is.
                                                        String urlsettings=wta.getMainSetting("calendar.pub.url");
                                                        String urlyes=urlsettings+"/public/calendar/event?reply=accepted&uid="+uid+"&email="+email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                                                        String urlno=urlsettings+"/public/calendar/event?reply=refused&uid="+uid+"&email="+email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                                                        String urlmaybe=urlsettings+"/public/calendar/event?reply=attempt&uid="+uid+"&email="+email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                                                        String urlview=urlsettings+"/public/calendar/event?reply=view&uid="+uid+"&email="+email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                                                    
                                                        htmlmail+="<STRONG><A href='"+urlyes+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.yes")+"</A>"; 
                                                            htmlmail+="<SPAN style='margin:0 0.4em;font-weight:normal'> - </SPAN><A href='"+urlno+"' style='color:#20c;white-space:nowrap;text-decoration:none'' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.no")+"</A><SPAN style='margin:0 0.4em;font-weight:normal'> - </SPAN>";
                                                            htmlmail+="<A href='"+urlmaybe+"' style='color:#20c;white-space:nowrap;text-decoration:none'' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maybe")+"</A></STRONG>"; 
                                                            htmlmail+="<BR><BR><A href='"+urlview+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new >"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.viewreply")+"</A>";
                                        htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"; 
                                            htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.invitationfrom")+" <A href='https://www.evvivio.com' target='_new' style='text-decoration:none'>WebTop Calendar</A></P>";
                                            htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.receivemail")+"</P>";
                                        htmlmail+="</TD></TR>"; 
                                    htmlmail+="</TABLE></DIV></BODY></html>";
                    // The plain-text alternative is derived from the same HTML after entities are
                    // unescaped, so both parts show the same content.
                    String simpletext=HtmlToText.convert(Utils.htmlunescapesource(htmlmail));
                    smsg.setContent(htmlmail, simpletext, "text/html");
                    
                    Calendar today = Calendar.getInstance(); 
                    dateend.set(today.get(Calendar.YEAR),today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.HOUR_OF_DAY),today.get(Calendar.MINUTE)); 
                    
                    String todaymonth=(today.get(Calendar.MONTH)+1)+"";
                    if(today.get(Calendar.MONTH)+1<10)
                    {
                        todaymonth="0"+todaymonth;
                    }
                    
                    String todayday=today.get(Calendar.DAY_OF_MONTH)+"";
                    if(today.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        todayday="0"+todayday;
                    }
                    
                    String todayhour=today.get(Calendar.HOUR_OF_DAY)+"";
                    if(today.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        todayhour="0"+todayhour;
                    }
                    
                    MimeBodyPart part=new MimeBodyPart();
                    String content="BEGIN:VCALENDAR\n";
                    content+="PRODID:-//Evvivio S.r.l.//Webtop 2.0 MIMEDIR//EN\n";
                    content+="VERSION:2.0\n";
                    content+="CALSCALE:GREGORIAN\n";
                    // METHOD:REQUEST makes the attachment an invitation that calendar clients can
                    // accept or decline.
                    content+="METHOD:REQUEST\n";
                    content+="BEGIN:VEVENT\n";
                    // The year comes from the argument and month and day from the padded Calendar
                    // values. Year "2024", month "03", day "15" at "8:0" gives "20240315T080000Z".
                    content+="DTSTART:"+year+datestartmonth+datestartday+"T"+convertfromtime.replace(":", "")+"00Z"+"\n";
                    content+="DTEND:"+endyear+dateendmonth+dateendday+"T"+converttotime.replace(":", "")+"00Z"+"\n";
                    // DTSTAMP, CREATED and LAST-MODIFIED come from the server's local clock at
                    // send time, with no "Z" suffix.
                    content+="DTSTAMP:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+"00"+"\n";
                    
                    content+="ORGANIZER;CN="+nameuser+":mailto:"+mailfrom+"\n";
                    content+="UID:"+uid+"\n";
                    if(!location.equals(""))
                    {
                        content+="LOCATION:"+location+"\n";
                    }
                    if(invitate.isEmpty())
                    {
                        content+="ATTENDEE:ROLE=REQ-PARTICIPANT;RSVP=TRUE\n";
                    }
                    else
                    {
                        for(String m:invitate)
                        {
                            String cn=m;
                            String mailto=m;
                            // A "Name <addr>" entry is split into the CN and mailto parts, and a
                            // bare address is used for both.
                            if(m.contains("<")&&m.contains(">"))
                            {
                                int x=m.indexOf("<");
                                cn=m.substring(0,x);
                                int y=m.indexOf(">");
                                mailto=m.substring(x+1,y);
                            }
                            content+="ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN="+cn+";X-NUM-GUESTS=0:mailto:"+mailto+"\n";
                        }
                    }
                    content+="CREATED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+"00"+"\n";
                    // The pairs "\n\r" and "\r\n" are replaced before the single characters, so
                    // each line break becomes one "/N" marker instead of two.
                    content+="DESCRIPTION:"+description.replaceAll("\n\r", "/N").replaceAll("\r\n", "/N").replaceAll("\n", "/N").replaceAll("\r", "/N")+"\n";
                    content+="LAST-MODIFIED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+"00"+"\n";
                    // SEQUENCE is always 1 and STATUS always TENTATIVE, for invitations and change
                    // notices alike.
                    content+="SEQUENCE:1"+"\n";
                    content+="STATUS:TENTATIVE"+"\n";
                    content+="SUMMARY:"+eventname+"\n";
                    content+="TRANSP:OPAQUE"+"\n";
                    content+="END:VEVENT"+"\n";
                    content+="END:VCALENDAR";
                    // The body is sent as application/ics with a fixed file name, and the
                    // disposition header offers it as an attachment.
                    part.setText(content, "UTF8", "application/ics");
                    part.setHeader("Content-type","application/ics");
                    part.setHeader("Content-Disposition","attachments; filename=\"WebTopCalendar.ics\"");
                    part.setFileName("WebTopCalendar.ics");
                    System.out.println("INVIA MAIL");
                    smsg.setAttachments(new Part[] {part});
                    // Each invitee gets a separate message sent from the organizer's address.
                    ms.sendMsg(mailfrom, smsg, null);
                }
            } catch (Exception ex) { 
                ex.printStackTrace();
            }
    }
    
    /**
     * Accepts an address only when it has an "@", a "." somewhere after it, and
     * InternetAddress.setAddress does not throw. "name" fails on the first check and "a@b" on the
     * second.
     */
    public static boolean checkMailAddress(String email) {
        int at = email.indexOf( '@' );
        if ( at < 0 ) {
            return false;
        }
        int dot = email.indexOf( '.', at );
        if ( dot < 0 ) {
            return false;
        }
        InternetAddress ia = new InternetAddress();
        try {
            ia.setAddress(email);
            return true;
        } catch ( Exception ex ) {
            return false;
        }
    }
    
    /**
     * Returns the id of the first live event for a visit and action, or "" if none matches or the
     * lookup fails. A missing, empty or "-1" action id selects events whose actions_id is null.
     */
    public static String getEventId(String visit_id, String actions_id, Environment env) {
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        String event_id="";
        try {
            con = env.getWebTopDomain().getConnection();       
            String query="";
            String andaction_id="";
            // "-1" counts as "no action", so callers can pass that value to mean no action and get
            // the visit-only event.
            boolean hasAction=actions_id!=null && !actions_id.equals("") && !actions_id.equals("-1");
            if(hasAction)
            {
                andaction_id=" and actions_id=?";
            }
            else
            {
                andaction_id=" and actions_id is null";
            }
            query="select event_id from events where visit_id=? and (status is null or status!='D') "+andaction_id;
            System.out.println("get event id="+query);
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            // A null visit id binds SQL NULL, and "visit_id = NULL" never matches, so the result
            // is "".
            setNumber(pstmt, 1, visit_id);
            if(hasAction)
            {
                setNumber(pstmt, 2, actions_id);
            }
            rset=pstmt.executeQuery();
            // Only the first matching row is read, and no ORDER BY sets which one that is.
            if(rset.next())
            { 
                event_id=rset.getString("event_id");
            }
        }catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return event_id;
    }
    /**
     * Reports whether an attendee row for this event and address was stored with the invitation
     * flag. Only the exact text "true" counts. Empty arguments or a failed lookup give false.
     */
    public static boolean getMailFlag(String event_id,String contact, Environment env) {
        Connection con = null; 
        PreparedStatement stmt = null; 
        ResultSet rset = null; 
        boolean mailflag=false;
        try {
            con = env.getWebTopDomain().getConnection();       
            String query="";
            if(contact!=null && !contact.equals("") && event_id!=null && !event_id.equals(""))
            {
                query="select mailflag from planning_events where event_id=? and email=?";
                stmt=con.prepareStatement(query);
                setNumber(stmt, 1, event_id);
                stmt.setString(2, contact.trim());
                rset=stmt.executeQuery();
                if(rset.next())
                { 
                    String m=rset.getString("mailflag");
                    if(m!=null && m.equals("true"))
                    {
                        mailflag=true;
                    }
                }
            }
        }catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return mailflag;
    }
    
    /**
     * Mails a cancellation with an iCalendar CANCEL attachment to each attendee who has not
     * refused and was flagged for mail. The event's details are reloaded through getEditEvent, not
     * taken from the caller. Any failure is printed and ends the remaining mails.
     */
    public static void cancelPlanningEvent(String event_id,String visit_id, String actions_id, ArrayList<Contact> interlocutor, String user, Environment env) {
        
        ArrayList<String> mail=new ArrayList<>();
        
        try { 
            String mailfrom=User.getUserMail(user, env.getUserProfile().getIDDomain(), env);
            String nameuser=User.getUsername(user, env);

            ArrayList<Planning> planning=new ArrayList<>();
            ArrayList<String> invitate=new ArrayList<>();
            // getEditEvent picks the event by visit first, then action, then event id, and
            // converts its times to the event's zone. The date and time fields used in the mail
            // come from this object.
            EventsList el=getEditEvent(event_id,visit_id,actions_id,env);
            // For attendees with a contact id the mail goes to that user's address. Others are
            // kept only if their free-text contact passes checkMailAddress. Refused attendees and
            // those with no attendee row are dropped.
            for(Contact s:interlocutor)
            {
                Planning p=getPlanning(event_id,s.contact,s.contact_id,env);
                if(p!=null && !p.answare.equals("refused") && !s.contact_id.equals(""))
                {
                    User u=User.getUser(s.contact_id,env);
                    if(u!=null)
                    {
                        p.email=u.email;
                        planning.add(p);
                        invitate.add(p.email);
                    }
                }
                else
                {
                    if(p!=null && checkMailAddress(s.contact) && !p.answare.equals("refused"))
                    {
                        planning.add(p);
                        invitate.add(p.email);
                    }
                }
            }
            
            for(Planning s:planning)
            {
                
                String mailflag=s.mailflag; 
                String email=s.email; 
                String recipienttype=s.recipienttype; 
                String answare=s.answare;

                if(!email.equals(""))
                {
                // The list is cleared for each attendee and holds at most one address, so it only
                // decides whether this attendee gets a mail.
                mail.clear();
                // Mail goes only to rows stored with mailflag 'true' whose answer is not
                // 'refused', and only if the address is well-formed.
                if(mailflag.equals("true") && !answare.equals("refused"))
                {
                    boolean checkmailaddress=checkMailAddress(email);
                    if(checkmailaddress==true)
                    {
                        mail.add(email);
                    }
                }
                if(!mail.isEmpty())
                {
                                
                    MailService ms=(MailService) env.getWebTopSession().getServiceByName("mail");
                    SimpleMessage smsg = new SimpleMessage(999999); 
                    String text=Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.subjectcancel")+" "+el.event;

                    smsg.setSubject(text); 
                    smsg.setTo(email); 

                    Calendar datestart = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    datestart.set(Integer.parseInt(el.yyyy),Integer.parseInt(el.mm)-1, Integer.parseInt(el.dd)); 
                    Calendar dateend = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    dateend.set(Integer.parseInt(el.endyear),Integer.parseInt(el.endmonth)-1, Integer.parseInt(el.endday)); 

                    String datestartday=datestart.get(Calendar.DAY_OF_MONTH)+"";
                    if(datestart.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        datestartday="0"+datestartday;
                    }
                    String datestartmonth=(datestart.get(Calendar.MONTH)+1)+"";
                    if(datestart.get(Calendar.MONTH)+1<10)
                    {
                        datestartmonth="0"+datestartmonth;
                    }
                    String dateendmonth=(dateend.get(Calendar.MONTH)+1)+"";
                    if(dateend.get(Calendar.MONTH)+1<10)
                    {
                        dateendmonth="0"+dateendmonth;
                    }
                    String dateendday=dateend.get(Calendar.DAY_OF_MONTH)+"";
                    if(dateend.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        dateendday="0"+dateendday;
                    }
                    int ix=mailfrom.indexOf("@");
                    String domainmail="";
                    if(ix>0)
                    {
                        domainmail=mailfrom.substring(ix,mailfrom.length());
                    }
                     
                    String hash=WebTopApp.cipher(event_id, "calendar");
                    hash=URLEncoder.encode(hash, "ASCII");
                    String uid=hash+domainmail;
                    
                    // The date parts come from the reloaded event, re-padded through Calendar, and
                    // the clock is el's hour and minute as loaded.
                    String when=datestartday+"/"+datestartmonth+"/"+datestart.get(Calendar.YEAR)+" "+el.hstart+":"+el.mstart+" &#8211; "+dateendday+"/"+dateendmonth+"/"+dateend.get(Calendar.YEAR)+" "+el.hend+":"+el.mend;
                    
                    String htmlmail="<html><BODY>"; 
                    htmlmail+="<DIV style='width:95%'>"; 
                        htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>"; 
                            htmlmail+="<TR><TD>"; 
                            htmlmail+="<DIV style='padding:2px'>"; 
                                htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
                                    htmlmail+="<BR></DIV><h4 style='padding:6px 10px;margin:0 0 4px 0;font-family:Arial,Sans-serif;font-size:13px;line-height:1.4;border:1px Solid #F83A22;background:#F83A22;color:#222;font-weight:bold;width:95%'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.cancelevent")+"</h4>";
                                    htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
                                    htmlmail+="<BR></DIV>"+"<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+el.event+"</H3>";
                                    htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+el.description+"</DIV>";
                                    htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli evento'>"; 
                                        htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>"; 
                                            htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.when")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+when+"</TD></TR>";
                                        if(!el.report_id.equals(""))
                                        {
                                        htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'><DIV>"; 
                                            htmlmail+="<I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.location")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+el.report_id+"<SPAN dir='ltr'> (<A href='http://maps.google.it/maps?q="+el.report_id.replace(" ", "+")+"&hl=it' style='color:#20c;white-space:nowrap' target='_new'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maps")+"</A>)</SPAN></TD></TR>";
                                        }
                                        htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>"; 
                                            htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.participants")+"</I></DIV></TD>"; 
                                            htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"; 
                                                htmlmail+="<TABLE cellspacing='0' cellpadding='0'><TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                    htmlmail+="<SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                        htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+nameuser+"<SPAN style='font-size:11px;color:#888'> - "+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.organizer")+"</SPAN></DIV></DIV></TD></TR>";
                                                        for(String m:invitate)
                                                        {
                                                        htmlmail+="<TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'><SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD>"; 
                                                            htmlmail+="<TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                                                htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+m+"</DIV></DIV></TD></TR>";
                                                        }
                                                htmlmail+="</TABLE></TD></TR></TABLE></DIV>"; 
                                    htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"; 
                                    htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.invitationfrom")+" <A href='https://www.evvivio.com' target='_new' style='text-decoration:none'>WebTop Calendar</A></P>";
                                    htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.receivemail")+"</P>";
                                htmlmail+="</TD></TR>"; 
                            htmlmail+="</TABLE></DIV></BODY></html>";
                            
                    String simpletext=HtmlToText.convert(Utils.htmlunescapesource(htmlmail));
                    smsg.setContent(htmlmail, simpletext, "text/html");
                    
                    Calendar today = Calendar.getInstance(); 
                    dateend.set(today.get(Calendar.YEAR),today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.HOUR_OF_DAY),today.get(Calendar.MINUTE));
                    
                    String todaymonth=(today.get(Calendar.MONTH)+1)+"";
                    if(today.get(Calendar.MONTH)+1<10)
                    {
                        todaymonth="0"+todaymonth;
                    }
                    
                    String todayday=today.get(Calendar.DAY_OF_MONTH)+"";
                    if(today.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        todayday="0"+todayday;
                    }
                    
                    MimeBodyPart part=new MimeBodyPart();
                    String content="BEGIN:VCALENDAR\n";
                    content+="PRODID:-//Evvivio S.r.l.//Webtop 2.0 MIMEDIR//EN\n";
                    content+="VERSION:2.0\n";
                    content+="CALSCALE:GREGORIAN\n";
                    // METHOD:CANCEL with the same UID as the invitation tells calendar clients to
                    // remove the matching event.
                    content+="METHOD:CANCEL\n";
                    content+="BEGIN:VEVENT\n";
                    // DTSTART and DTEND are built from el's fields with a "Z" suffix.
                    content+="DTSTART:"+el.yyyy+el.mm+el.dd+"T"+el.hstart+el.mstart+"00Z"+"\n";
            
                    content+="DTEND:"+el.endyear+el.endmonth+el.endday+"T"+el.hend+el.mend+"00Z"+"\n";
                    // Unlike the invitation, DTSTAMP here includes seconds and ends in "Z".
                    content+="DTSTAMP:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+today.get(Calendar.HOUR_OF_DAY)+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"Z"+"\n";
                    
                    content+="ORGANIZER;CN="+nameuser+":mailto:"+mailfrom+"\n";
                    content+="UID:"+uid+"\n";
                    if(!el.report_id.equals(""))
                    {
                    content+="LOCATION:"+el.report_id+"\n";
                    }
                    if(invitate.isEmpty())
                    {
                        content+="ATTENDEE:ROLE=REQ-PARTICIPANT;RSVP=TRUE\n";
                    }
                    else
                    {
                        for(String m:invitate)
                        {
                        String cn=m;
                        String mailto=m;
                        if(m.contains("<")&&m.contains(">"))
                        {
                            int x=m.indexOf("<");
                            cn=m.substring(0,x);
                            
                            int y=m.indexOf(">");
                            mailto=m.substring(x+1,y);
                        }
                        content+="ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN="+cn+";X-NUM-GUESTS=0:mailto:"+mailto+"\n";
                        }
                    }
                    content+="CREATED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+today.get(Calendar.HOUR_OF_DAY)+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"Z"+"\n";
                    content+="DESCRIPTION:"+el.description.replaceAll("\n\r", "/N").replaceAll("\r\n", "/N").replaceAll("\n", "/N").replaceAll("\r", "/N")+"\n";
                    content+="LAST-MODIFIED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+today.get(Calendar.HOUR_OF_DAY)+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"Z"+"\n";
                    content+="SEQUENCE:1"+"\n";
                    content+="STATUS:TENTATIVE"+"\n";
                    content+="SUMMARY:"+el.event+"\n";
                    content+="TRANSP:OPAQUE"+"\n";
                    content+="END:VEVENT"+"\n";
                    content+="END:VCALENDAR";
                    part.setText(content, "UTF8", "application/ics");
                    part.setHeader("Content-type","application/ics");
                    part.setFileName("WebTopCalendar.ics");
                    smsg.setAttachments(new Part[] {part});
                    ms.sendMsg(mailfrom, smsg, null);
                    
                }
                }
            }
         } catch (Exception ex) { 
            ex.printStackTrace(System.out);
        }
    }
    
    
    /**
     * Finds the attendee row of an event for a contact, matching the contact text or, when
     * contact_id resolves to a user, that user's email too. It returns null when no row matches,
     * when contact is blank, or when the lookup fails.
     */
    public static Planning getPlanning(String event_id, String contact, String contact_id, Environment env) {
        
        Connection con = null; 
        PreparedStatement stmt = null; 
        ResultSet rset = null; 
        
        Planning p=null;
        
        try { 
            con = env.getWebTopDomain().getConnection();       
            String or_contact="";
            String or_email=null;
            // The extra email condition and its third binding are added together, only when the
            // user lookup succeeds.
            if(contact_id!=null && !contact_id.equals(""))
            {
                User u=User.getUser(contact_id, env);
                if(u!=null)
                {
                    or_contact=" or email=? ";
                    or_email=u.email;
                }
            }
            // A blank contact skips the query even if contact_id resolves, so such attendees
            // always yield null.
            if(contact!=null && !contact.trim().equals(""))
            {
                String query="select * from planning_events where event_id=? and (email=? "+or_contact+")";
                System.out.println("query="+query);
                stmt = con.prepareStatement(query);
                setNumber(stmt, 1, event_id);
                stmt.setString(2, contact.trim());
                if(!or_contact.equals(""))
                {
                    stmt.setString(3, or_email);
                }
                rset = stmt.executeQuery();   
                // Only the first matching row becomes the result.
                if(rset.next())
                {    
                    String answare=rset.getString("answare");
                    String email=rset.getString("email");
                    String recipienttype=rset.getString("recipienttype");
                    String mailflag=rset.getString("mailflag"); 

                    p=new Planning(mailflag, email, recipienttype, answare);
                }
            }
        } catch (Exception ex) { 
            ex.printStackTrace();
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return p;
    }
    
    /**
     * Holds one event as text fields for the edit and cancel paths. Fields default to "" or "N" so
     * that matchEventList can compare them with equals without null checks, unless a loader stores
     * null in them.
     */
    static public class EventsList {
        
        public String id="";
        public String by="";
        public String event="";
        public String report_id="";
        
        public String yyyy="";
        public String mm="";
        public String dd="";
        public String hstart="";
        public String mstart="";
        public String hend="";
        public String mend="";
        public String description="";
        public String private_value="";
        public String reminder="";
        public String share_with="";
        public String activity_id="";
        public String activity_flag="";
        public String category_id="";
        public String customer_id="";
        public String statistic_id="";
        
        public String recurr_id="";
        /**
         * The is* flags hold "Y" or "N", not booleans.
         */
        public String hasDescription="N";
        public String isRecurrence="N";
        public String isReminder="N";
        public String isReadonly="N";
        public String isPlanning="N";
        public String allday="";
        public String endday="";
        public String endmonth="";
        public String endyear="";    
        /**
         * getEditEvent does not fill the start* fields. They stay "" unless the caller sets them,
         * and matchEventList compares them for the start date.
         */
        public String startday="";
        public String startmonth="";
        public String startyear="";
        public String calendar="";
        public String uid_planning="";
        
        /**
         * Not filled by getEditEvent, so it stays null.
         */
        public CalendarService.Recurrence recurrence=null;
        public String busy="";
        
        public String flag_reminder_dd="";
        public String flag_reminder_mm="";
        public String flag_reminder_yyyy="";
                
        public String timezone="";
        public String fromRecurrence="false";
        
        public String visit_id="";
        public String action_id="";
        public String causal_id="";
    }
    
    /**
     * Loads one live, non-task event into an EventsList, chosen by visit id (only events with no
     * action), else by action id, else by event id. It applies read-only and private masking for
     * the current user and converts times to the event's own zone. When no row matches it returns
     * an object with all defaults.
     */
    public static EventsList getEditEvent(String event_id, String visit_id, String actions_id, Environment env) {
        
        EventsList el=new EventsList();
        
        Connection con = null; 
        Statement stmt = null; 
        ResultSet rset = null; 
        
        try { 
                
            con = env.getWebTopDomain().getConnection();       
            // Precedence is visit, then action, then event id. Whichever wins supplies the single
            // bound value, so a visit id causes the event id to be ignored.
            String where="  event_id=? ";
            String whereid=event_id;
            if(visit_id!=null && !visit_id.equals(""))
            {
                where="  visit_id=? and actions_id is null ";
                whereid=visit_id;
            }
            else if(actions_id!=null && !actions_id.equals(""))
            {
                where="  actions_id=? ";
                whereid=actions_id;
            }
            
            // to_char gives zero-padded year, month and day. Rows linked to a task and
            // soft-deleted rows are excluded.
            PreparedStatement pstmt=con.prepareStatement("SELECT TO_CHAR(EVENT_DATE,'yyyy') AS YYYY, TO_CHAR(EVENT_DATE,'mm') AS MM, TO_CHAR(EVENT_DATE,'dd') AS DD,"+
        		"        EVENT_ID, EVENT_BY, EVENT, REPORT_ID, FROMTIME, TOTIME, PRIVATE, READONLY, RECURR_ID, REMINDER,"+
                "            DESCRIPTION , SHARE_WITH, ACTIVITY_ID, ACTIVITY_FLAG, CATEGORY_ID, CUSTOMER_ID, STATISTIC_ID,ALLDAY,CALENDAR,UID_PLANNING,BUSY,TIMEZONE,VISIT_ID,ACTIONS_ID,CAUSAL_ID"+
                " FROM EVENTS WHERE  "+where+" and task_id is null and (status is null or status!='D')");
            stmt=pstmt;
            setNumber(pstmt, 1, whereid);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                el=new EventsList();
                el.id=rset.getString("event_id");
                
                el.by=rset.getString("event_by");
                
                el.event=rset.getString("event");
                
                el.report_id=rset.getString("report_id");
                if(el.report_id==null) el.report_id="";
                
                el.yyyy=rset.getString("yyyy");
                
                el.mm=rset.getString("mm");
                
                el.dd=rset.getString("dd");
                
                // Hour and minute are cut from fixed positions in the raw timestamp text, laid out
                // as yyyy-mm-dd hh:mm.
                el.hstart=rset.getString("fromtime").substring(11,13);
                
                el.mstart=rset.getString("fromtime").substring(14,16);
                
                el.endyear=rset.getString("totime").substring(0,4);
                
                el.endmonth=rset.getString("totime").substring(5,7);
                
                el.endday=rset.getString("totime").substring(8,10);
                
                el.hend=rset.getString("totime").substring(11,13);
                
                el.mend=rset.getString("totime").substring(14,16);  
                
                el.description=rset.getString("description");
                if(el.description==null) el.description="";
                
                el.private_value=rset.getString("private");
                if(el.private_value==null) el.private_value="";
                
                el.recurr_id=rset.getString("recurr_id");
                if(el.recurr_id==null) el.recurr_id="";
                
                el.reminder=rset.getString("reminder");
                if(el.reminder==null) el.reminder="";
                
                el.share_with=rset.getString("share_with");
                if(el.share_with==null) el.share_with="";
                
                el.activity_id=rset.getString("activity_id");
                if(el.activity_id==null) el.activity_id="";
                
                el.activity_flag=rset.getString("activity_flag");
                if(el.activity_flag==null) el.activity_flag="";
                
                el.category_id=rset.getString("category_id");
                if(el.category_id==null) el.category_id="";
                
                el.customer_id=rset.getString("customer_id");
                if(el.customer_id==null) el.customer_id="";
                
                el.statistic_id=rset.getString("statistic_id");
                if(el.statistic_id==null) el.statistic_id="";
                
                el.calendar=rset.getString("calendar");
                if(el.calendar==null) el.calendar="";
                
                el.uid_planning=rset.getString("uid_planning");
                if(el.uid_planning==null) el.uid_planning="";

                el.busy=rset.getString("busy");
                
                if(rset.getString("recurr_id")!=null) el.isRecurrence="Y";
                

                if(rset.getString("reminder")!=null ) el.isReminder="Y";
                

                // Events stored read-only lock only users whose security level is below 15, and
                // others can still edit them.
                if( rset.getString("readonly")!=null && rset.getString("readonly").equals("Y")) {
                        int securityLevel=env.getUserProfile().getSecurityLevel();
                        if( securityLevel < 15) el.isReadonly="Y"; 
                }

                // A private event of another user becomes read-only and its title is replaced with
                // "***".
                if(rset.getString("private")!=null && rset.getString("private").equals("Y") && ! el.by.equals(env.getUserProfile().getUser())) {
                    el.isReadonly="Y";
                    el.event="***";
                }

                // A missing or empty allday value is normalised to "false".
                el.allday=rset.getString("allday");
                if(el.allday==null || el.allday.equals("")) el.allday="false";
                
                el.timezone=rset.getString("timezone");
                
                String defaulttimezone=env.getWebTopSession().getServiceSetting("calendar", "defaulttimezone",null);
                if(defaulttimezone==null)
                {
                    defaulttimezone="Europe/Rome";
                }
                // Without a stored zone, the times stay exactly as stored and only the zone field
                // is filled with the default.
                if(el.timezone==null || el.timezone.equals(""))
                {
                    el.timezone=defaulttimezone;
                }
                else
                {
                    // With a stored zone, the GMT values are converted into it. After this, dd, mm
                    // and yyyy are unpadded (March gives "3"), while the end date and both clocks
                    // are padded to two digits.
                    Calendar from=Timezone.convertTimeZone(el.yyyy, el.mm, el.dd, el.hstart, el.mstart, "GMT", el.timezone);
                    Calendar to=Timezone.convertTimeZone(el.endyear, el.endmonth, el.endday, el.hend, el.mend, "GMT", el.timezone);
                    el.dd=from.get(Calendar.DAY_OF_MONTH)+"";
                    el.mm=(from.get(Calendar.MONTH)+1)+"";
                    el.yyyy=from.get(Calendar.YEAR)+"";
                    el.hstart=from.get(Calendar.HOUR_OF_DAY)+"";
                    if(from.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        el.hstart="0"+from.get(Calendar.HOUR_OF_DAY);
                    }
                    el.mstart=from.get(Calendar.MINUTE)+"";
                    if(from.get(Calendar.MINUTE)<10)
                    {
                        el.mstart="0"+from.get(Calendar.MINUTE);
                    }
                    el.endday=to.get(Calendar.DAY_OF_MONTH)+"";
                    if(to.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        el.endday="0"+to.get(Calendar.DAY_OF_MONTH);
                    }
                    el.endmonth=(to.get(Calendar.MONTH)+1)+"";
                    if((to.get(Calendar.MONTH)+1)<10)
                    {
                        el.endmonth="0"+(to.get(Calendar.MONTH)+1);
                    }
                    el.endyear=to.get(Calendar.YEAR)+"";
                    el.hend=to.get(Calendar.HOUR_OF_DAY)+"";
                    if(to.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        el.hend="0"+to.get(Calendar.HOUR_OF_DAY);
                    }
                    el.mend=to.get(Calendar.MINUTE)+"";
                    if(to.get(Calendar.MINUTE)<10)
                    {
                        el.mend="0"+to.get(Calendar.MINUTE);
                    }
                }
                
                // The ids are copied only when set, so absent ones keep the "" default.
                if(rset.getString("visit_id")!=null)
                {  
                    el.visit_id=rset.getString("visit_id");
                }
                
                if(rset.getString("actions_id")!=null)
                {  
                    el.action_id=rset.getString("actions_id");
                }
                
                
                if(rset.getString("causal_id")!=null)
                {  
                    el.causal_id=rset.getString("causal_id");
                }
                
            }
        } catch (SQLException exc) { 
            exc.printStackTrace(); 
        } finally { 
            if (rset != null) try { rset.close(); } catch (Exception exc) {} 
            if (stmt != null) try { stmt.close(); } catch (Exception exc) {} 
            if (con != null) try { con.close(); } catch (Exception exc) {} 
        }
        return el;
    }
    
    /**
     * Compares an event before and after editing and returns per-field change flags as
     * "true"/"false" text for sendMailModify. mod_event_request is set by a change in title,
     * location, end date, start time or end time. A change only to the start date sets
     * mod_fromdate but not mod_event_request. The description is not compared, so mod_description
     * is always "false".
     */
    public static EventsListMod matchEventList(EventsList orig, EventsList mod) {
        String mod_event="false";
        String mod_report_id="false";
        String mod_fromdate="false";
        String mod_todate="false";
        String mod_description="false";
        String mod_fthh="false";
        String mod_tthh="false";
        boolean mod_event_request=false; 
        
        // If either side is null, every flag stays "false".
        if(orig!=null && mod!=null)
        {
            // All compared fields must be non-null on orig, or equals throws.
            if(!orig.event.equals(mod.event))
            {
                mod_event="true";
                mod_event_request=true;
            }
            if(!orig.report_id.equals(mod.report_id))
            {
                mod_report_id="true";
                mod_event_request=true;
            }
            if(!orig.startday.equals(mod.startday) || !orig.startmonth.equals(mod.startmonth) || !orig.startyear.equals(mod.startyear))
            {
                mod_fromdate="true";
            }
            
            if(!orig.endday.equals(mod.endday) || !orig.endmonth.equals(mod.endmonth) || !orig.endyear.equals(mod.endyear))
            {
                mod_todate="true";
                mod_event_request=true;
            }
            if(!orig.hstart.equals(mod.hstart) || !orig.mstart.equals(mod.mstart))
            {
                mod_fthh="true";
                mod_event_request=true;
            }
            if(!orig.hend.equals(mod.hend) || !orig.mend.equals(mod.mend))
            {
                mod_tthh="true";
                mod_event_request=true;
            }
        }
        EventsListMod m=new EventsListMod(mod_event_request, mod_event, mod_report_id, mod_fromdate, mod_todate, mod_description, mod_fthh, mod_tthh);
        return m;
    }
    
    /**
     * Carries the change flags built by matchEventList. The fields are package-private, so only
     * code in this package reads them.
     */
    static public class EventsListMod {
        boolean mod_event_request;
        String mod_event;
        String mod_report_id; 
        String mod_fromdate;
        String mod_todate;
        String mod_description;
        String mod_fthh;
        String mod_tthh;
        /**
         * The last parameter is stored in mod_tthh.
         */
        EventsListMod(boolean mod_event_request, String mod_event, String mod_report_id, String mod_fromdate, String mod_todate, String mod_description, String mod_fthh, String tthh ) {
            this.mod_event_request=mod_event_request;
            this.mod_event=mod_event;
            this.mod_report_id=mod_report_id;
            this.mod_fromdate=mod_fromdate;
            this.mod_todate=mod_todate;
            this.mod_description=mod_description;
            this.mod_fthh=mod_fthh;
            this.mod_tthh=tthh;
        }
    } 
    
    /**
     * Mails a change notice to each attendee who has not refused and was flagged for mail. Items
     * marked "true" in the mod_* flags are highlighted, and the attachment is an iCalendar REQUEST
     * with the same UID as the invitation. fromtime and totime must be two-digit HH:MM here, and
     * the date and time arguments are taken as GMT. Any failure is printed and stops the remaining
     * mails.
     */
    public static void sendMailModify( String event_id, ArrayList<Contact> interlocutor, String user, String eventname, String description, String location, String sendType, String day, String month, String year, String endday, String endmonth, String endyear, String fromtime, String totime, String mod_event, String mod_report_id, String mod_fromdate, String mod_todate, String mod_description, String mod_fthh, String mod_tthh, Environment env) {
        
        ArrayList<String> mail=new ArrayList<>();
        String mailfrom=User.getUserMail(user, env.getUserProfile().getIDDomain(), env);
        String nameuser=User.getUsername(user, env);
        
        ArrayList<Planning> planning=new ArrayList<>();
        ArrayList<String> invitate=new ArrayList<>();
        for(Contact s:interlocutor)
        {
            Planning p=getPlanning(event_id,s.contact,s.contact_id,env);
            // The first branch also requires a non-null answer before comparing it. Contact-id
            // attendees get their user's address, and others need a well-formed free-text contact.
            if(p!=null && p.answare!=null && !p.answare.equals("refused") && !s.contact_id.equals(""))
            {
                User u=User.getUser(s.contact_id,env);
                if(u!=null)
                {
                    p.email=u.email;
                    planning.add(p);
                    invitate.add(p.email);
                }
            }
            else
            {
                if(p!=null && checkMailAddress(s.contact) && !p.answare.equals("refused"))
                {
                    planning.add(p);
                    invitate.add(p.email);
                }
            }
        }
        
        try { 
            for(Planning s:planning)
            {
                
                String mailflag=s.mailflag; 
                String email=s.email; 
                String recipienttype=s.recipienttype; 
                String answare=s.answare;  
                
                // The one-address list gates each attendee: mail goes only when mailflag is
                // 'true', the answer is not 'refused' and the address is well-formed.
                mail.clear();
                if(!s.email.equals("") && mailflag.equals("true") && !answare.equals("refused"))
                {
                    boolean checkmailaddress=checkMailAddress(s.email);
                    if(checkmailaddress==true)
                    {
                        mail.add(s.email);
                    }
                }
                
                if(!mail.isEmpty())
                {
                    MailService ms=(MailService) env.getWebTopSession().getServiceByName("mail");
                    
                    SimpleMessage smsg = new SimpleMessage(999999); 
                    // The subject uses the localized "modified" prefix followed by the event name.
                    String text=Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.subjectmodify")+" "+eventname;
                    smsg.setSubject(text);  
                    smsg.setTo(email); 

                    Calendar datestart = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    datestart.set(Integer.parseInt(year),Integer.parseInt(month)-1, Integer.parseInt(day)); 
                    Calendar dateend = Calendar.getInstance(env.getUserProfile().getLocale()); 
                    dateend.set(Integer.parseInt(endyear),Integer.parseInt(endmonth)-1, Integer.parseInt(endday)); 

                    String datestartday=datestart.get(Calendar.DAY_OF_MONTH)+"";
                    if(datestart.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        datestartday="0"+datestartday;
                    }
                    String datestartmonth=(datestart.get(Calendar.MONTH)+1)+"";
                    if(datestart.get(Calendar.MONTH)+1<10)
                    {
                        datestartmonth="0"+datestartmonth;
                    }
                    String dateendmonth=(dateend.get(Calendar.MONTH)+1)+"";
                    if(dateend.get(Calendar.MONTH)+1<10)
                    {
                        dateendmonth="0"+dateendmonth;
                    }
                    String dateendday=dateend.get(Calendar.DAY_OF_MONTH)+"";
                    if(dateend.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        dateendday="0"+dateendday;
                    }
                    int ix=mailfrom.indexOf("@");
                    String domainmail="";
                    if(ix>0)
                    {
                        domainmail=mailfrom.substring(ix,mailfrom.length());
                    }
                    
                    String hash=WebTopApp.cipher(event_id, "calendar");
                    hash=URLEncoder.encode(hash, "ASCII");
                    String uid=hash+domainmail;
                    
                    String defaulttimezone=env.getWebTopSession().getServiceSetting("calendar", "defaulttimezone",null);
                    if(defaulttimezone==null)
                    {
                        defaulttimezone="Europe/Rome";
                    }
                    
                    // Fixed positions require "HH:MM": "09:30" gives "09" and "30". This differs
                    // from sendMailInsert, which splits at the colon and also accepts "9:30".
                    String starthour=fromtime.substring(0,2);
                    String startmin=fromtime.substring(3,5);
                    Calendar startdate=Timezone.convertTimeZone(datestart.get(Calendar.YEAR)+"", datestartmonth, datestartday, starthour, startmin, "GMT", "GMT");
                    Calendar startdate_in_timezone=Timezone.convertTimeZone(datestart.get(Calendar.YEAR)+"", datestartmonth, datestartday, starthour, startmin, "GMT", defaulttimezone);
                    
                    String endhour=totime.substring(0,2);
                    String endmin=totime.substring(3,5);
                    Calendar edate=Timezone.convertTimeZone(endyear, endmonth, endday, endhour, endmin, "GMT", "GMT");
                    Calendar enddate_in_timezone=Timezone.convertTimeZone(endyear, endmonth, endday, endhour, endmin, "GMT", defaulttimezone);
                           
                    String convertday=startdate.get(Calendar.DAY_OF_MONTH)+"";
                    if(startdate.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        convertday="0"+convertday;
                    }
                    String convertmonth=(startdate.get(Calendar.MONTH)+1)+"";
                    if((startdate.get(Calendar.MONTH)+1)<10)
                    {
                        convertmonth="0"+convertmonth;
                    }
                    String convertyear=startdate.get(Calendar.YEAR)+"";
                    
                    String convertfromhour=startdate.get(Calendar.HOUR_OF_DAY)+"";
                    if(startdate.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        convertfromhour="0"+startdate.get(Calendar.HOUR_OF_DAY);
                    }
                    String convertfrommin=startdate.get(Calendar.MINUTE)+"";
                    if(startdate.get(Calendar.MINUTE)<10)
                    {
                        convertfrommin="0"+startdate.get(Calendar.MINUTE);
                    }
                    String convertfromtime=convertfromhour+":"+convertfrommin;
                    
                    String timezone_convertfromhour=startdate_in_timezone.get(Calendar.HOUR_OF_DAY)+"";
                    if(startdate_in_timezone.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        timezone_convertfromhour="0"+startdate_in_timezone.get(Calendar.HOUR_OF_DAY);
                    }
                    String timezone_convertfrommin=startdate_in_timezone.get(Calendar.MINUTE)+"";
                    if(startdate_in_timezone.get(Calendar.MINUTE)<10)
                    {
                        timezone_convertfrommin="0"+startdate_in_timezone.get(Calendar.MINUTE);
                    }
                    String convertfromtime_timezone=timezone_convertfromhour+":"+timezone_convertfrommin;
                    
                    
                    
                    String convertendday=edate.get(Calendar.DAY_OF_MONTH)+"";
                    if(startdate.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        convertendday="0"+convertendday;
                    }
                    String convertendmonth=(edate.get(Calendar.MONTH)+1)+"";
                    if((startdate.get(Calendar.MONTH)+1)<10)
                    {
                        convertendmonth="0"+convertendmonth;
                    }
                    String convertendyear=edate.get(Calendar.YEAR)+"";
                    
                    String converttohour=edate.get(Calendar.HOUR_OF_DAY)+"";
                    if(edate.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        converttohour="0"+edate.get(Calendar.HOUR_OF_DAY);
                    }
                    String converttomin=edate.get(Calendar.MINUTE)+"";
                    if(edate.get(Calendar.MINUTE)<10)
                    {
                        converttomin="0"+edate.get(Calendar.MINUTE);
                    }
                    String converttotime=converttohour+":"+converttomin;
                    
                    String timezone_converttohour=enddate_in_timezone.get(Calendar.HOUR_OF_DAY)+"";
                    if(enddate_in_timezone.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        timezone_converttohour="0"+enddate_in_timezone.get(Calendar.HOUR_OF_DAY);
                    }
                    String timezone_converttomin=enddate_in_timezone.get(Calendar.MINUTE)+"";
                    if(enddate_in_timezone.get(Calendar.MINUTE)<10)
                    {
                        timezone_converttomin="0"+enddate_in_timezone.get(Calendar.MINUTE);
                    }
                    String converttotime_timezone=timezone_converttohour+":"+timezone_converttomin;
                    
                    // The layout matches the invitation: GMT day and month with clocks in the
                    // default zone, as in "15/03/2024 09:00 – 15/03/2024 10:00".
                    String when=convertday+"/"+convertmonth+"/"+convertyear+" "+convertfromtime_timezone+" &#8211; "+convertendday+"/"+convertendmonth+"/"+convertendyear+" "+converttotime_timezone;
                    
                    // The links match the invitation's but are passed through Utils.jsEscape
                    // before being placed in the HTML.
                    String urlsettings=env.getWebTopApp().getMainSetting("calendar.pub.url");
                    String urlyes=urlsettings+"/public/calendar/event?reply=accepted&uid="+uid+"&email="+s.email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                    String urlno=urlsettings+"/public/calendar/event?reply=refused&uid="+uid+"&email="+s.email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                    String urlmaybe=urlsettings+"/public/calendar/event?reply=attempt&uid="+uid+"&email="+s.email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                    String urlview=urlsettings+"/public/calendar/event?reply=view&uid="+uid+"&email="+s.email+"&organizer="+mailfrom+"&iddomain="+env.getUserProfile().getIDDomain();
                    
                    urlyes=Utils.jsEscape(urlyes);
                    urlno=Utils.jsEscape(urlno);
                    urlmaybe=Utils.jsEscape(urlmaybe);
                    urlview=Utils.jsEscape(urlview);
                    
                    String htmlmail="<html><BODY>";  
                    htmlmail+="<DIV style='width:95%;'>"; 
                    htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>"; 
                    htmlmail+="<TR><TD>"; 
                        htmlmail+="<DIV style='padding:2px'>"; 
                            htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
                            htmlmail+="<BR></DIV><h4 style='padding:6px 10px;margin:0 0 4px 0;font-family:Arial,Sans-serif;font-size:13px;line-height:1.4;border:1px Solid #d9f2db;background:#d9f2db;color:#222;font-weight:bold;width:95%;'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.modifiedevent")+"</h4>";
                            htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
                            // Each changed item gets the localized "modified" label in front: the
                            // title, then the description, the time line and the location.
                            if(mod_event.equals("true"))
                            {
                                htmlmail+="<BR></DIV>"+"<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'><strong style='color:#080'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.modified")+"</strong>"+" "+eventname+"</H3>";
                            }
                            else
                            {
                                htmlmail+="<BR></DIV>"+"<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+eventname+"</H3>";
                            }
                            if(mod_description.equals("true"))
                            {
                                htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'><strong style='color:#080'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.modified")+"</strong>"+" "+description+"</DIV>";
                            }
                            else
                            {
                                htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+description+"</DIV>";
                            }
                            htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli evento'>";

                                htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";   
                                // A change in the start date, end date, start time or end time
                                // marks the whole time line.
                                if(mod_fromdate.equals("true") || mod_todate.equals("true") || mod_fthh.equals("true") || mod_tthh.equals("true"))
                                {   
                                    htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.when")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'><strong style='color:#080'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.modified")+"</strong>"+" "+when+" "+defaulttimezone+"</TD></TR>";

                                }
                                else
                                {   
                                    htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.when")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+when+" "+defaulttimezone+"</TD></TR>";
                                }
                                // The location row appears only when a location is set, and it is
                                // marked when the location changed.
                                if(!location.equals(""))
                                {
                                htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'><DIV>"; 
                                    if(mod_report_id.equals("true"))
                                    {
                                        htmlmail+="<I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.location")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'><strong style='color:#080'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.modified")+"</strong>"+" "+location+"<SPAN dir='ltr'> (<A href='http://maps.google.it/maps?q="+location.replace(" ", "+")+"&hl=it' style='color:#20c;white-space:nowrap' target='_new'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maps")+"</A>)</SPAN></TD></TR>";
                                    }
                                    else
                                    {
                                        htmlmail+="<I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.location")+"</I></DIV></TD><TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+location+"<SPAN dir='ltr'> (<A href='http://maps.google.it/maps?q="+location.replace(" ", "+")+"&hl=it' style='color:#20c;white-space:nowrap' target='_new'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maps")+"</A>)</SPAN></TD></TR>";                                
                                    }
                                }
                                htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>"; 
                                    htmlmail+="<DIV><I style='font-style:normal'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.participants")+"</I></DIV></TD>";  
                                    htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"; 
                                        htmlmail+="<TABLE cellspacing='0' cellpadding='0'><TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                            htmlmail+="<SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>"; 
                                            htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+nameuser+"<SPAN style='font-size:11px;color:#888'> - "+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.organizer")+"</SPAN></DIV></DIV></TD></TR>";

                                        for(String m:invitate)
                                        {
                                        htmlmail+="<TR><TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'><SPAN style='font-family:Courier New,monospace'>&#8226;</SPAN></TD>";
                                        htmlmail+="<TD style='padding-right:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222'>";
                                        htmlmail+="<DIV><DIV style='margin:0 0 0.3em 0'>"+m+"<SPAN style='font-size:11px;color:#080'></SPAN></DIV></DIV></TD></TR>";
                                        }
                                htmlmail+="</TABLE></TD></TR></TABLE></DIV>";
                                htmlmail+="<P style='color:#222;font-size:13px;margin:0'><SPAN style='color:#888'>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.participate")+"&nbsp;&nbsp;&nbsp;</SPAN><WBR></WBR>";

                                htmlmail+="<STRONG><A href='"+urlyes+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.yes")+"</A>";
                                htmlmail+="<SPAN style='margin:0 0.4em;font-weight:normal'> - </SPAN><A href='"+urlno+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.no")+"</A><SPAN style='margin:0 0.4em;font-weight:normal'> - </SPAN>";
                                htmlmail+="<A href='"+urlmaybe+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.maybe")+"</A></STRONG>"; 
                                htmlmail+="<BR><BR><A href='"+urlview+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new >"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.viewreply")+"</A>";
                    htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"; 
                        htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.invitationfrom")+" <A href='https://www.evvivio.com' target='_new' style='text-decoration:none'>WebTop Calendar</A></P>";
                        htmlmail+="<P>"+Lookup.lookupResource(env.getUserProfile().getLocale(), "planningmail.receivemail")+"</P>";
                    htmlmail+="</TD></TR>";   

                    htmlmail+="</TABLE></DIV></BODY></html>";
                        
                    String simpletext=HtmlToText.convert(Utils.htmlunescapesource(htmlmail));  
                    smsg.setContent(htmlmail, simpletext, "text/html");
                    
                    Calendar today = Calendar.getInstance(); 
                    dateend.set(today.get(Calendar.YEAR),today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.HOUR_OF_DAY),today.get(Calendar.MINUTE)); 
                    
                    String todaymonth=(today.get(Calendar.MONTH)+1)+"";
                    if(today.get(Calendar.MONTH)+1<10)
                    {
                        todaymonth="0"+todaymonth;
                    }
                    
                    String todayday=today.get(Calendar.DAY_OF_MONTH)+"";
                    if(today.get(Calendar.DAY_OF_MONTH)<10)
                    {
                        todayday="0"+todayday;
                    }
                    
                    String todayhour=today.get(Calendar.HOUR_OF_DAY)+"";
                    if(today.get(Calendar.HOUR_OF_DAY)<10)
                    {
                        todayhour="0"+todayhour;
                    }
                    
                    MimeBodyPart part=new MimeBodyPart();
                    String content="BEGIN:VCALENDAR\n";
                    content+="PRODID:-//Evvivio S.r.l.//Webtop 2.0 MIMEDIR//EN\n";
                    content+="VERSION:2.0\n";
                    content+="CALSCALE:GREGORIAN\n";
                    content+="METHOD:REQUEST\n";
                    content+="BEGIN:VEVENT\n";
                    // Same UTC layout as the invitation: the year argument plus padded month and
                    // day, then the padded GMT clock and "00Z".
                    content+="DTSTART:"+year+datestartmonth+datestartday+"T"+convertfromtime.replace(":", "")+"00Z"+"\n";
                    content+="DTEND:"+endyear+dateendmonth+dateendday+"T"+converttotime.replace(":", "")+"00Z"+"\n";
                    // DTSTAMP, CREATED and LAST-MODIFIED here append the current seconds and end
                    // without "Z".
                    content+="DTSTAMP:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"\n";
                    content+="ORGANIZER;CN="+nameuser+":mailto:"+mailfrom+"\n";
                    content+="UID:"+uid+"\n";
                    if(!location.equals(""))
                    {
                        content+="LOCATION:"+location+"\n";
                    }
                    if(invitate.isEmpty())
                    {
                        content+="ATTENDEE:ROLE=REQ-PARTICIPANT;RSVP=TRUE\n";
                    }
                    else
                    {
                        for(String m:invitate)
                        {
                        String cn=m;
                        String mailto=m;
                        if(m.contains("<")&&m.contains(">"))
                        {
                            int x=m.indexOf("<");
                            cn=m.substring(0,x);
                            int y=m.indexOf(">");
                            mailto=m.substring(x+1,y);
                        }
                        content+="ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN="+cn+";X-NUM-GUESTS=0:mailto:"+mailto+"\n";
                        }
                    }
                    content+="CREATED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"\n";
                    content+="DESCRIPTION:"+description.replaceAll("\n\r", "/N").replaceAll("\r\n", "/N").replaceAll("\n", "/N").replaceAll("\r", "/N")+"\n";
                    content+="LAST-MODIFIED:"+today.get(Calendar.YEAR)+todaymonth+todayday+"T"+todayhour+today.get(Calendar.MINUTE)+today.get(Calendar.SECOND)+"\n";
                    content+="SEQUENCE:1"+"\n";
                    content+="STATUS:TENTATIVE"+"\n";
                    content+="SUMMARY:"+eventname+"\n";
                    content+="TRANSP:OPAQUE"+"\n";
                    content+="END:VEVENT"+"\n";
                    content+="END:VCALENDAR";
                    part.setText(content, "UTF8", "application/ics");
                    part.setHeader("Content-type","application/ics");
                    part.setFileName("WebTopCalendar.ics");
                    smsg.setAttachments(new Part[] {part});
                    // One message per attendee, sent from the organizer's address.
                    ms.sendMsg(mailfrom, smsg, null);
                }
            }
            // Printed once after the loop, whether or not any mail was sent.
            System.out.println("SEND MAIL MOD");
        } catch (Exception ex) { 
            ex.printStackTrace();
        }
    }
    
}
