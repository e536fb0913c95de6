/*
 * Holds one timetable entry for a report: twelve strings and one boolean, all set by the
 * package-private constructor and read directly by classes in this package.
 */
package com.evvivio.webtop.drm;

public class ReportTimetable {
	String date;
	String login;
	String work_hours;
	String sickness;
	String overtime;
	String permit;
	String vacation;
	String note;	
	String causal;
	String hour;
	String company;
	/**
	 * Unlike the other fields, this one is a primitive and can never be null.
	 */
	boolean not_in_hour;
	String detail;
	
    ReportTimetable(String date,String login,String work_hours,String sickness,String overtime,String permit,String vacation,String note,String causal,String hour,String company,boolean not_in_hour,String detail) {
		this.date=date;
		this.login=login;
		this.work_hours=work_hours;
		this.sickness=sickness;			
		this.overtime=overtime;
		this.permit=permit;
		this.vacation=vacation;
		this.note=note;	
		this.causal=causal;
		this.hour=hour;
		this.company=company;
		this.not_in_hour=not_in_hour;
		this.detail=detail;
    }
		 	
}
