/*
 * Reads a user's timetable events from the domain database and returns them as JSON, with times
 * shown in each event's zone. It also builds an empty per-day map of report rows for a month and
 * deletes a user's stored hours. The methods share only the app, domain and session handles taken
 * at construction. Each method opens and closes its own connection, and none needs another to run
 * first.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

public class Timetable {
	private Environment env;
	/** Variabile di istanza di WebTopApp che punta alla sola Applicazione di riferimento */
	private WebTopApp wta = null;
	/** Variabile di istanza di WebTopDomain che punta al solo Dominio di riferimento */
	private WebTopDomain wtd = null;
	/** Variabile di istanza di WebTopSession che punta alla sola Sessione di riferimento */
	private WebTopSession wts = null;
	
    /**
     * env is kept as well because every call reads the user's domain id from its profile.
     */
    Timetable(Environment env){
        this.env=env;
        this.wta = env.getWebTopApp();
        this.wtd = env.getWebTopDomain();
        this.wts = env.getWebTopSession();
    }

	public JsonObject getEventsTimetable(String date,String login) {
		String wheredate="";
		// The date is expected as yyyy-mm-dd; for example "2024-03-05" splits into 2024, 03 and 05
		// and is rebuilt in the form java.sql.Date.valueOf accepts. A null or empty date drops the
		// date filter, so events of every day are returned.
		if(date!=null && !date.equals("")){
			String date_yyyy=date.substring(0, 4);
			String date_mm=date.substring(5, 7).replace("-", "");
			String date_dd=date.substring(8,10).replace("-", "");
			wheredate="event_date=? and ";
			date=date_yyyy+"-"+date_mm+"-"+date_dd;
		}
		
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rset=null;
		JsonArray array= new JsonArray();
		JsonObject sout=new JsonObject();
		
		// The five activity ids come from the domain's drm_timetable settings and are written
		// straight into the IN list below, so only those activity types match; rows with status
		// 'D' are skipped.
		String vacation = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable", "activities.vacation");
		String sickness = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable", "activities.sickness");
		String permit = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable", "activities.permit");
		String timetable = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable", "activities_check_timetable");
		String overtime = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable", "overtime");
		
		try{
			con=wtd.getConnection();
			
			String query="select * from events where "+wheredate;
			query+="iddomain=? and event_by=?  and (status is null or status!='D') and activity_id in" +
					 " ('"+vacation+"','"+sickness+"','"+permit+"','"+timetable+"','"+overtime+"')"; //Controllo se l'evento è una ferie/malattia/permesso o Timbrata
			stmt=con.prepareStatement(query);
			// Parameter positions shift with the optional date: with a date, domain and login are
			// parameters 2 and 3, and without it they are 1 and 2.
			int i=1;
			if(!wheredate.equals("")) stmt.setDate(i++, java.sql.Date.valueOf(date));
			stmt.setString(i++, env.getUserProfile().getIDDomain());
			stmt.setString(i, login);
			rset=stmt.executeQuery();
			while(rset.next()){
				JsonObject s = new JsonObject();
				String event_id=rset.getString("event_id");
				String event=rset.getString("event");
				String event_date=rset.getString("event_date");
				String event_date_yyyy=event_date.substring(0, 4);
				String event_date_mm=event_date.substring(5, 7);
				String event_date_dd=event_date.substring(8,10);
				
				String from=rset.getString("fromtime");
				String to=rset.getString("totime");
				rset.getString("report_id");
				String timezone=rset.getString("timezone");
				// A row with no zone falls back to the calendar service's default zone, and then
				// to Europe/Rome if that setting is absent too.
				if(timezone==null || timezone.equals("")){
					timezone = wts.getServiceSetting("calendar", "defaulttimezone", null);
					if(timezone==null) timezone="Europe/Rome";
				}
				
				
				//DEVO CONVERTIRE L'ORARIO DELLA TIMEZONE NELLA LOTALE
				String from_yyyy=from.substring(0, 4);
				String from_mm=from.substring(5, 7);
				String from_dd=from.substring(8,10);
				// fromtime and totime are read as text laid out as yyyy-mm-dd hh:mm; for example
				// "07" parses to 7 and is padded back to "07" before the call that converts from
				// GMT.
				int fh=Integer.parseInt(from.substring(11,13));
				String ffhh=(fh<10) ? "0"+fh : fh+"";
				
				int fm=Integer.parseInt(from.substring(14,16));
				String ffmm= (fm<10) ? "0"+fm : fm+"";

				Calendar fromTime=Timezone.convertTimeZone(from_yyyy, from_mm, from_dd, ffhh, ffmm,"GMT", timezone);
				
				
				//******************************TO********************************************** 
				String to_yyyy=to.substring(0, 4);
				String to_mm=to.substring(5, 7);
				String to_dd=to.substring(8,10);
				
				int th=Integer.parseInt(to.substring(11,13));
				String tthh=(th<10) ? "0"+th : th+"";
				
				int tm=Integer.parseInt(to.substring(14,16));
				String ttmm= (tm<10) ? "0"+tm : tm+"";

				Calendar toTime=Timezone.convertTimeZone(to_yyyy, to_mm, to_dd, tthh, ttmm,"GMT", timezone);
				
				// Only hour and minute are kept, padded to HH:mm; for example hour 9 and minute 5
				// give "09:05", while event_date still comes from the row.
				String fromh=(fromTime.get(Calendar.HOUR_OF_DAY)<10) ? "0"+fromTime.get(Calendar.HOUR_OF_DAY) : fromTime.get(Calendar.HOUR_OF_DAY)+"";
				String fromm=(fromTime.get(Calendar.MINUTE)<10) ? "0"+fromTime.get(Calendar.MINUTE) : fromTime.get(Calendar.MINUTE)+"";
				from=fromh+":"+fromm;
				
				String toh=(toTime.get(Calendar.HOUR_OF_DAY)<10) ? "0"+toTime.get(Calendar.HOUR_OF_DAY) : toTime.get(Calendar.HOUR_OF_DAY)+"";
				String tom=(toTime.get(Calendar.MINUTE)<10) ? "0"+toTime.get(Calendar.MINUTE) : toTime.get(Calendar.MINUTE)+"";
				to=toh+":"+tom;
				
				
				s.addProperty("event_id",event_id);
				s.addProperty("event",event);
				s.addProperty("event_date",event_date_yyyy+","+event_date_mm+","+event_date_dd);
				s.addProperty("from",from);
				s.addProperty("to",to);
				array.add(s);
			
		     }
			
		}catch(Exception ex){ex.printStackTrace();}
		finally{
			// Any exception is printed and the events read so far are still returned inside
			// get_events.
			if (rset!=null) try { rset.close();  } catch (Exception exc) {}
            if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
            if (con!=null)  try { con.close();  } catch (Exception exc) {}
		}
		sout.add("get_events",array);
		return sout;
	}

	
	/**
	 * Makes one entry per day of c's month, keyed dd-mm-yyyy; for example a February 2024 calendar
	 * gives 29 keys from "01-02-2024" to "29-02-2024". Each entry starts from the day, login and
	 * company.
	 */
	public HashMap<String,ReportTimetable> createHashTimetable(Calendar c,String login,String company) {
		int f=c.getActualMinimum(Calendar.DATE);
		int t=c.getActualMaximum(Calendar.DATE);
			
		HashMap<String,ReportTimetable> map = new HashMap<String,ReportTimetable>();
		for(;f<=t;f++){
			String m=(c.get(Calendar.MONTH)+1)+"";
			if(c.get(Calendar.MONTH)+1<10) m="0"+(c.get(Calendar.MONTH)+1);
			String d=f+"";
			if(f<10) d="0"+f;
			String date=d+"-"+m+"-"+c.get(Calendar.YEAR);
			ReportTimetable r=new ReportTimetable(date,login,"0","0","0","0","0","","","",company,false,"");
			map.put(date, r);
		}
		return map;
	}
	
	/**
	 * Deletes the user's hour rows and then the register row on one connection, and returns true
	 * only if both statements ran without an SQLException.
	 */
	public boolean deleteUserHours(String login) {
		String query="delete from drm_timetable_user_hours where login=? and iddomain=?";
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rset=null;
		boolean success=false;
		
		try{
			con=wtd.getConnection();
			stmt=con.prepareStatement(query);
			stmt.setString(1, login);
			stmt.setString(2, env.getUserProfile().getIDDomain());
			stmt.executeUpdate();
			// Closed here because stmt is reused for the second delete and the finally block
			// closes only the last one.
			stmt.close();
			
			//SVUOTO ANCHE L'ULTIMA DATA DI UPDATE DEL REGISTRO PRESENZE
			query="delete from drm_user_register where login=? and iddomain=?";
			stmt=con.prepareStatement(query);
			stmt.setString(1, login);
			stmt.setString(2, env.getUserProfile().getIDDomain());
			stmt.executeUpdate();
			
			success=true;
			
		}catch(SQLException exc){exc.printStackTrace();
		}finally{
			if (rset!=null) try { rset.close();  } catch (Exception exc) {}
            if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
            if (con!=null)  try { con.close();  } catch (Exception exc) {}
		}
			
		return success;
	}



}
