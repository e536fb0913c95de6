/*
 * Records and reports a user's daily clock-in and clock-out times over HTTP, writing JSON-like
 * text to the given PrintWriter. initialize must run first: it stores the Environment and its
 * WebTopApp, which the handlers use for the user profile and the main database connection.
 * processGetDate prints today's date with a localized month name. processGetTimetable lists
 * today's read-only events for the current user. processSetTimetable either opens a new event,
 * using getEventId for its key, or closes the open one.
 */
package com.evvivio.webtop.timetable;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopService;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimetableService extends WebTopService {
    private Environment env;
    /**
     * Set only by initialize; the handlers dereference it, so calling them before initialize
     * throws a NullPointerException that their SQLException handlers do not catch.
     */
    private WebTopApp wta=null;

    public void initialize(Environment env) {
        this.env=env;
        this.wta=env.getWebTopApp();
    }

    public void cleanup() {
    }

    public void updateServerEvents() {
    }

    /**
     * Replies with a single record, for example on the 5th of March {getdate:[{data:'5 <name>
     * <year>'}], totalRecords:1}, where the name is the localized text for the key
     * recurrence.month3.
     */
    public void processGetDate(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {

        String data="";
        try {  
           Locale locale = env.getUserProfile().getLocale();
           Calendar today=Calendar.getInstance();
           String day=""+today.get(Calendar.DAY_OF_MONTH);
           // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, the numbering used in the
           // resource keys; day and month are not zero-padded.
           String month=""+(today.get(Calendar.MONTH)+1);            
           month=lookupResource(locale,"recurrence.month"+month);            
           String year=""+today.get(Calendar.YEAR);
           data=day+" "+month+" "+year;

           out.println("{");
           out.println("getdate: [");

           out.print("{data:'"+data+"'"+"}");

           out.println("],");
           out.println("totalRecords: 1");
           out.println("}");
        } catch(Exception ex) {
            // Any failure, including a failed resource lookup, is only printed, so the client may
            // receive partial or empty output while the status stays unchanged.
            ex.printStackTrace();
        }
    }




    /**
     * Lists today's entries as {entrata, uscita} pairs in start-time order, limited to rows that
     * are read-only and not in status 'D'.
     */
    public void processGetTimetable(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {


        String fromtime;
        String totime;
        String query;

        Calendar today=Calendar.getInstance();
        String day=""+today.get(Calendar.DAY_OF_MONTH);     
        String month=""+(today.get(Calendar.MONTH)+1);
        String year=""+today.get(Calendar.YEAR);

        query="";
        query=query+"select fromtime,totime  ";
        query=query+"from   events           ";
        // The JDBC escape {d ...} is built from unpadded numbers, for example {d 'YYYY-3-5'} on
        // the 5th of March.
        query=query+"where  event_date = {d '"+year+"-"+month+"-"+day+"'} ";
        query=query+"and    event_by   = ? ";
        query=query+"and    status != 'D' and readonly   = 'Y' ";
        query=query+"order by fromtime ";
        java.sql.Connection con     = null;
        java.sql.PreparedStatement  stmt = null;
        java.sql.ResultSet  rset = null;

            try {
                  con=wta.getMainConnection();
                  stmt = con.prepareStatement(query);
                  stmt.setString(1, env.getUserProfile().getUser());
                  rset = stmt.executeQuery();
                  out.println("{");
                  out.println("viewtimetable: [");
                  boolean first=true;
                  while(rset.next()){
                         if(!first) {
                         out.print(",");
                         }
                         // substring(11,16) takes the HH:mm part of the timestamp text, so "…
                         // 08:30:00.0" gives "08:30"; a null column throws a NullPointerException
                         // that escapes the SQLException handler.
                         fromtime=rset.getString("fromtime").substring(11,16);
                         totime=rset.getString("totime").substring(11,16);  
                         // an entry still open has the same start and end time
                         if (fromtime.equals(totime)) { totime="== =="; }
                         // The first flag puts a comma before every record except the first.
                         out.print("{entrata:'"+fromtime+"',"+
                                     "uscita :'"+totime+"'"+"}");
                         first=false;
                  }               
                  out.println("]");
                  out.println("}");  
            }
            catch(SQLException exc) {
               exc.printStackTrace();
               // Some of the reply may already have been written when the error status is set.
               response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            finally {
                if (rset != null) try { rset.close(); } catch (Exception exc) { }
                if (stmt != null) try { stmt.close(); } catch (Exception exc) { }
                if (con != null)  try { con.close();  } catch (Exception exc) { }

            }


    }


    /**
     * Takes the next value of the SEQ_EVENTS sequence, choosing the SQL by database product name.
     * For any product other than Oracle or PostgreSQL, rset stays null and rset.next() throws a
     * NullPointerException.
     */
    String getEventId(Connection con) throws SQLException  {

        String event_id="";
        Statement stmt = con.createStatement();
        ResultSet rset = null;
        try {

        if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle")) {      
           rset = stmt.executeQuery("SELECT SEQ_EVENTS.nextval AS EVENT_ID from DUAL");
        }
        else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) {
           rset = stmt.executeQuery("SELECT nextval('SEQ_EVENTS') AS EVENT_ID");
        }
        rset.next();
        event_id=rset.getString("event_id");

        } finally {
        if (rset != null) rset.close();
        stmt.close();
        }

        return event_id;
    }

    /**
     * Toggles the user's open entry for today. Example: a call at 08:30 inserts a row with from
     * and to both 08:30; a later call at 12:45 sets totime to 12:45, which closes it, so the next
     * call opens a new entry. A second call within the same minute would set totime equal to
     * fromtime, and the entry would stay open.
     */
    public void processSetTimetable(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {


        String default_time;
        String event_id;
        int counter;
        String query;

        Calendar today=Calendar.getInstance();
        String day=""+today.get(Calendar.DAY_OF_MONTH);
        String month=""+(today.get(Calendar.MONTH)+1);
        String year=""+today.get(Calendar.YEAR);
        // Hour and minute are zero-padded, so 9:05 becomes "09:05"; seconds are always written as
        // :00.
        String hh=""+today.get(Calendar.HOUR_OF_DAY);
        if(hh.length()==1) {hh="0"+hh;}
        String mm=""+today.get(Calendar.MINUTE);
        if(mm.length()==1) {mm="0"+mm;}
        default_time=hh+":"+mm;

        query="";
        query=query+"select count(*) ";
        query=query+"from   events           ";
        query=query+"where  event_date = {d '"+year+"-"+month+"-"+day+"'} ";
        query=query+"and    event_by   = ? ";
        query=query+"and    event_by   = ? ";
        query=query+"and    status != 'D' and readonly = 'Y' ";
        // An open entry is one whose start and end times are still equal.
        query=query+"and    fromtime = totime ";
        java.sql.Connection con     = null;
        java.sql.PreparedStatement  stmt = null;
        java.sql.ResultSet  rset = null;

            try {
                  con=wta.getMainConnection();
                  stmt = con.prepareStatement(query);
                  // Both placeholders receive the same current user.
                  stmt.setString(1, env.getUserProfile().getUser());
                  stmt.setString(2, env.getUserProfile().getUser());
                  rset = stmt.executeQuery();
                  if(rset.next()) {
                      counter=rset.getInt(1);
                      // Closed here because the statement is closed and replaced by one of the
                      // branches below.
                      rset.close();

                      // no open entry today: start a new one, otherwise close the open one
                      boolean isnew=false;
                      if (counter==0) {
                         isnew=true;
                      }
                      
                      if(isnew) {
                            // The id is concatenated into the SQL unquoted, so it must be the
                            // numeric sequence value.
                            event_id=getEventId(con);
                            query="INSERT INTO EVENTS ";
                            query=query+" (event_id,event_by,event_date,fromtime,totime,event,readonly,iddomain) ";
                            query=query+" values ";
                            query=query+" ("+event_id+",?, ";
                            query=query+" {d '"+year+"-"+month+"-"+day+"'},";
                            query=query+"{ts '"+year+"-"+month+"-"+day+" "+default_time+":00'},";
                            query=query+"{ts '"+year+"-"+month+"-"+day+" "+default_time+":00'},";
                            // readonly 'Y' is what both the count query and processGetTimetable
                            // filter on.
                            query=query+"'Ufficio','Y',?) ";
                            // The count statement is closed before stmt is reassigned, because the
                            // finally block closes only the last one.
                            stmt.close();
                            stmt = con.prepareStatement(query);
                            stmt.setString(1, env.getUserProfile().getUser());
                            stmt.setString(2, env.getUserProfile().getIDDomain());
                            stmt.executeUpdate();

                      }
                      else {
                           // Every open read-only row of this user for today gets the current time
                           // as its end, whatever its status.
                           query="UPDATE EVENTS ";
                           query=query+"SET TOTIME = {ts '"+year+"-"+month+"-"+day+" "+default_time+":00'} ";
                           query=query+"WHERE EVENT_DATE = {d '"+year+"-"+month+"-"+day+"'} ";
                           query=query+"AND   EVENT_BY   = ? ";
                           query=query+"AND   READONLY   = 'Y'        ";
                           query=query+"AND   FROMTIME   = TOTIME     ";
                           stmt.close();
                           stmt = con.prepareStatement(query);
                           stmt.setString(1, env.getUserProfile().getUser());
                           stmt.executeUpdate();
                      }
                  }

                  out.println("{");
                  out.println("settimetable: [");

                  // The reply is the same whichever branch ran; if the count returns no row,
                  // nothing is written to the database, but this reply is still sent.
                  out.println("{ok:'?'}");                  
                  out.println("]");
                  out.println("}");
            }
            catch(SQLException exc) {
               exc.printStackTrace();
               response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            finally {
                if (rset != null) try { rset.close(); } catch (Exception exc) { }
                if (stmt != null) try { stmt.close(); } catch (Exception exc) { }
                if (con != null)  try { con.close();  } catch (Exception exc) { }

            }


    }


}
