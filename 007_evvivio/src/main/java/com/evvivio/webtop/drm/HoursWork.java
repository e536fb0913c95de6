/*
 * Holds one work-hours record as four Strings and computes a formatted duration between two
 * "HH:MM" times.
 */
package com.evvivio.webtop.drm;

import java.text.DecimalFormat;
import java.util.Calendar;

public class HoursWork {

	String date;
	String login;
	String activity_id;
	String hours;


	HoursWork(String date, String login,String activity_id,String hours) {
		this.date = date;
		this.login = login;
		this.activity_id = activity_id;
		this.hours = hours;

		
	}
	
	/**
	 * Returns "0" unless both times are non-empty and have text before a colon. Both times are set
	 * on the current date with seconds cleared, the difference is integer-divided into minutes,
	 * passed to UtilHours.convertiInOre and formatted with two decimals in the default locale.
	 * "08:30" to "12:45" gives 255 minutes; non-numeric parts throw NumberFormatException.
	 */
	public static String hoursWork(String from,String to) {
		String hours="0";
		
		if(from!=null && !from.equals("") && to!=null && !to.equals("")) {

			int p=from.indexOf(":");
			int x=to.indexOf(":");
			if(p>0 && x>0) {
				String hh_from = from.substring(0,p);
				String mm_from = from.substring(p+1);
				String hh_to = to.substring(0,x);
				String mm_to = to.substring(x+1);
	
		
				Calendar c_from = Calendar.getInstance();
				Calendar c_to = Calendar.getInstance();

				c_from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hh_from));
				c_from.set(Calendar.MINUTE, Integer.parseInt(mm_from));
				c_from.set(Calendar.SECOND, 0);

	
				c_to.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hh_to));
				c_to.set(Calendar.MINUTE, Integer.parseInt(mm_to));
				c_to.set(Calendar.SECOND, 0);			



				long diff = c_to.getTimeInMillis()- c_from.getTimeInMillis();

				int minutes = (int) (diff/(1000*60));

				double h=UtilHours.convertiInOre(minutes);

				DecimalFormat df = new DecimalFormat("0.00");

				hours=df.format(h)+"";				
			}
		}
		
		return hours;
	}
	
	
}
