/*
 * Builds a user's monthly attendance sheet. generaReport has Commesse.routineTabTampone fill the
 * working table drm_timetable_attendancesheet_temp and deletes the user's rows from
 * drm_timetable_attendancesheet. It then copies each working row there, with its hours rounded to
 * the half hour and split into whole hours and remainder. sqlSelect reads that table back for the
 * user alone, so generaReport must run before the SELECT is executed. Rounded hours use 0.3 for a
 * half hour, except for the overtime balance from calcolaStraordinari, which uses 0.5.
 */
package com.evvivio.webtop.drm_timetable.reports;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.drm_timetable.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReportFoglioPresenze implements Report{

	
	/**
	 * The name under which BuildReport.getDataFactory registers this report's SELECT; it is shared
	 * by all instances.
	 */
	private static String _query_name = "QFoglioPresenze";
	private static String _report_name = "timetable.prpt";
	
	@Override
	public String getQueryName() {
		return _query_name;
	}

	@Override
	public String getReportName() {
		return _report_name;
	}

	
	 /**
	  * The period dates are not used: the table holds only what generaReport last wrote for this
	  * user, so filtering by user_id is enough. Single quotes are doubled, so a'b becomes 'a''b'.
	  * A null user_id is concatenated as the text null, which gives user_id = 'null'.
	  */
	 @Override
	 public String sqlSelect(String user_id, Date dt_inizio, Date dt_fine){
    	
    	
    	//print summary
    	String sql="SELECT drm_timetable_attendancesheet.group_id, " +
                  "drm_timetable_attendancesheet.day, " +
                  "drm_timetable_attendancesheet.h_work, " +
                  "drm_timetable_attendancesheet.h_permits, " +
                  "drm_timetable_attendancesheet.h_extra_1, " +
                  "drm_timetable_attendancesheet.h_extra_2, " +
                  "drm_timetable_attendancesheet.h_extra_3, " +
                  "drm_timetable_attendancesheet.h_holidays, " +
                  "drm_timetable_attendancesheet.h_disease, " +
                  "drm_timetable_attendancesheet.h_total, " +
                  "drm_timetable_attendancesheet.no_load, " +
                  "drm_timetable_attendancesheet.h_reports, " +
                  "drm_timetable_attendancesheet.h_work_tot, " +
                  "drm_timetable_attendancesheet.h_work_h, " +
                  "drm_timetable_attendancesheet.h_work_min, " +
                  "drm_timetable_attendancesheet.h_permits_tot, " +
                  "drm_timetable_attendancesheet.h_permits_h, " +
                  "drm_timetable_attendancesheet.h_permits_min, " +
                  "drm_timetable_attendancesheet.h_extra_1_tot, " +
                  "drm_timetable_attendancesheet.h_extra_2_tot, " +
                  "drm_timetable_attendancesheet.h_extra_2_h , " +
                  "drm_timetable_attendancesheet.h_extra_2_min, " +
                  "drm_timetable_attendancesheet.h_extra_3_tot, " +
                  "drm_timetable_attendancesheet.h_extra_3_h , " +
                  "drm_timetable_attendancesheet.h_extra_3_min, " +
                  "drm_timetable_attendancesheet.h_holidays_tot, " +
                  "drm_timetable_attendancesheet.h_holidays_h, " +
                  "drm_timetable_attendancesheet.h_holidays_min, " +
                  "drm_timetable_attendancesheet.h_disease_tot, " +
                  "drm_timetable_attendancesheet.h_disease_h, " +
                  "drm_timetable_attendancesheet.h_disease_min, " +
                  "drm_timetable_attendancesheet.h_total_tot, " +
                  "drm_timetable_attendancesheet.h_total_h, " +
                  "drm_timetable_attendancesheet.h_total_min, " +
                  "drm_timetable_attendancesheet.h_reports_tot, " +
                  "drm_timetable_attendancesheet.h_reports_h, " +
                  "drm_timetable_attendancesheet.h_reports_min, " +
                  "drm_timetable_attendancesheet.user_id, " +
                  "drm_timetable_attendancesheet.username FROM drm_timetable_attendancesheet " +
                  "WHERE user_id = '" + (user_id == null ? null : user_id.replace("'", "''")) + "' " +
                  "ORDER BY drm_timetable_attendancesheet.user_id, drm_timetable_attendancesheet.group_id, " +
                  "drm_timetable_attendancesheet.day";
    	
        return sql;
    }
	
	  @Override
	  public void generaReport(Environment _env,Connection con,String user,Date dt_inizio, Date dt_fine, String category_vacations, 
	    		  String category_sickness,String category_permits,String category_calls,String category_activities,String category_reports, 
	    		  String working_hours, String fixed_hours) throws Exception {
	    
	    PreparedStatement stmt = null;
	    PreparedStatement stmtSel = null;
	    ResultSet rs = null;
	    int ret = 0;
	    Calendar cal = Calendar.getInstance();
	    
	    try {
	    		// dt_inizio is the first day of the month, so this local dt_fine becomes the first
	    		// day of the next month (1 March gives 1 April) for the working-table routine. The
	    		// caller's dt_fine is not changed.
	    		cal.setTime(dt_inizio);
               cal.add(Calendar.MONTH, 1);
              
               dt_fine = cal.getTime();
               
	    		//esegue la routine di Commesse che genera la tabella tampone di lavoro drm_timetable_attendancesheet_temp
	           Commesse.routineTabTampone(_env, con, dt_inizio,dt_fine, category_vacations, category_sickness, 
	    				 								  category_permits,category_reports, working_hours, fixed_hours);
	    	
	    	//cancello la tabella finale da cui prendere i dati del report
	    	String sql = "DELETE FROM drm_timetable_attendancesheet WHERE user_id = ?";
	        // Removes the user's earlier rows so that a rerun does not leave old or duplicate days
	        // beside the new ones.
	        stmt = con.prepareStatement(sql);
	        stmt.setString(1,user);
	    	ret = stmt.executeUpdate();
	   
	    	//copio i dati dalla tabellaa di lavoro a quella definitiva
			sql = "SELECT * FROM drm_timetable_attendancesheet_temp WHERE user_id=? ORDER BY user_id, day";
			stmtSel = con.prepareStatement(sql);
			stmtSel.setString(1,user);
	        
			rs = stmtSel.executeQuery();
	        while(rs.next()) {
	        	
		        // No column list is given, so the 39 placeholders must follow the table's own
		        // column order. That order is user_id, group_id and day, then the rounded hours,
		        // no_load and h_reports, then the raw, whole and remainder values, with username
		        // last.
		        sql="INSERT INTO drm_timetable_attendancesheet VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		        // Closes the previous statement (the DELETE on the first pass) before a new one is
		        // prepared for this row.
		        if(stmt!=null) stmt.close();
		        stmt = con.prepareStatement(sql);
	        	stmt.setString(1, rs.getString("user_id"));
	        	stmt.setInt(2, rs.getInt("group_id"));
	        	// A five-character day gets a leading zero to make six characters; other lengths
	        	// are stored unchanged.
	        	stmt.setString(3, (rs.getString("day").length()==5?"0"+rs.getString("day"):rs.getString("day")));
	        	
	        	double h_lavorate = oreLavorate(rs.getDouble("h_work"),rs.getDouble("h_disease"));
	        	
	        	stmt.setDouble(4,h_lavorate);
	        	
	        	// working_hours is parsed again for every row. A non-integer value throws
	        	// NumberFormatException, which the SQLException handler below does not print,
	        	// though the finally block still closes everything.
	        	double h_permits_calcolati=calcolaPermessi(Integer.parseInt(working_hours),h_lavorate);
	        	double h_permits=orePermessi(h_lavorate, h_permits_calcolati,rs.getDouble("h_permits"),Integer.parseInt(working_hours));
	        	
	        	stmt.setDouble(5,h_permits);
	        	
	        	double h_extra_1=oreStraordinario(rs.getDouble("h_extra_1"));
	        	stmt.setDouble(6,h_extra_1);
	        	
	        	double h_extra_2=oreStraordinario(rs.getDouble("h_extra_2"));
	        	stmt.setDouble(7,h_extra_2);
	        	
	        	double h_extra_3=oreStraordinario(rs.getDouble("h_extra_3"));
	        	stmt.setDouble(8,h_extra_3);
	        	
	        	
	        	double h_holidays=oreholidays(rs.getDouble("h_holidays"));
	        	stmt.setDouble(9,h_holidays);
	        	
	        	double h_disease=oreMalattia(rs.getDouble("h_disease"));
	        	stmt.setDouble(10,h_disease);
	        	
	        	double h_total=oreTotale(rs.getDouble("h_total"));
	        	stmt.setDouble(11,h_total);
	        	
	        	stmt.setInt(12,rs.getInt("no_load"));
	        	
	        	double h_reports=rs.getDouble("h_reports");
	        	stmt.setDouble(13,h_reports);
	        	
	        	// From here each quantity is stored three times: the raw value from the working
	        	// table, the whole hours of the rounded value, and its remainder. For example, a
	        	// rounded 7.3 gives 7 and about 0.3.
	        	stmt.setDouble(14,rs.getDouble("h_work"));
	        	stmt.setDouble(15,(int)h_lavorate);
	        	stmt.setDouble(16,h_lavorate-(int)h_lavorate);
	        	
	        	stmt.setDouble(17,rs.getDouble("h_permits"));
	        	stmt.setDouble(18,(int)h_permits);
	        	stmt.setDouble(19,h_permits-(int)h_permits);
	        	
	        	// Column 20 holds the signed overtime balance instead of a triple; raw h_extra_1
	        	// feeds only this column, and its rounded value goes to column 6.
	        	stmt.setDouble(20,calcolaStraordinari(rs.getString("day"),rs.getDouble("h_extra_1"),rs.getDouble("h_extra_2")));

	        	stmt.setDouble(21,rs.getDouble("h_extra_2"));
	        	stmt.setDouble(22,(int)h_extra_2);
	        	stmt.setDouble(23,h_extra_2-(int)h_extra_2);
	        	
	        	stmt.setDouble(24,rs.getDouble("h_extra_3"));
	        	stmt.setDouble(25,(int)h_extra_3);
	        	stmt.setDouble(26,h_extra_3-(int)h_extra_3);
	        	
	        	stmt.setDouble(27,rs.getDouble("h_holidays"));
	        	stmt.setDouble(28,(int)h_holidays);
	        	stmt.setDouble(29,h_holidays-(int)h_holidays);
	        	
	        	stmt.setDouble(30,rs.getDouble("h_disease"));
	        	stmt.setDouble(31,(int)h_disease);
	        	stmt.setDouble(32,h_disease-(int)h_disease);
	        	
	        	stmt.setDouble(33,rs.getDouble("h_total"));
	        	stmt.setDouble(34,(int)h_total);
	        	stmt.setDouble(35,h_total-(int)h_total);
	        	
	        	stmt.setDouble(36,rs.getDouble("h_reports"));
	        	stmt.setDouble(37,(int)h_reports);
	        	stmt.setDouble(38,h_reports-(int)h_reports);
	        	
	        	stmt.setString(39, rs.getString("username"));
	        	ret = stmt.executeUpdate();	        		        	
	        }  
	
	    } catch(SQLException ex) {
	        ex.printStackTrace(System.out);
	        // Rethrown after printing, so BuildReport.build catches it and returns null.
	        throw ex;
	    } finally {
	        if(rs!=null) try { rs.close(); } catch(SQLException ex2) { }
	        if(stmtSel!=null) try { stmtSel.close(); } catch(SQLException ex2) { }
	        if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) { }
	    }
	  }
   
    /**
     * Rounds work plus sickness time down to the half hour, or up when it is within three minutes
     * of the next one. The whole hours are summed apart from the fractions. The fraction becomes
     * whole minutes plus 3, and each 30 of those counts as half an hour. With a fraction of 0.45:
     * 27+3=30, so valore is 1 and 0.3 is added. With 0.95: 57+3=60, so valore is 2 and one whole
     * hour is added. With 0.25: 15+3=18, so valore is 0 and nothing is added.
     */
    private static double oreLavorate(double h_work, double h_disease){
    	double min=0.0;
    	double ore=0.0;
    	double valore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_work+(int)h_disease;
    	min=Utils.roundToDecimals(h_work+h_disease-ore, 2);
    	
    	// arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60)+3; //+3 ci permette di arrotondare
        valore=(int)(min/30);
        ore=ore+(int)(valore/2);
        if(valore/2-(int)(valore/2)>0){
        	ore=ore+0.3;
        }
        
        return ore;
    }
    
    /**
     * Returns the time still missing to reach the daily hours, in the notation where .3 is half an
     * hour. With 8 daily hours and 6.3 worked, 8-6 gives 2, and because a fraction is present 0.7
     * is taken off, giving 1.3, that is 1 h 30 min. When the whole hours worked meet or exceed the
     * daily hours, the difference (zero or negative) is returned without that step.
     */
    private static double calcolaPermessi(double h_work_parametro, double h_lavorate){
    	double min=0.0;
    	double ore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_work_parametro-(int)h_lavorate;
    	min=h_lavorate-(int)h_lavorate;
        if(ore>0)
        	if(min>0)
        		ore=ore-0.7;
        
        return ore;
    }
    
    /**
     * On a day with worked time, the computed shortfall is used. On a day with none, the recorded
     * permit hours are kept only when they equal the full daily hours, and otherwise the result is
     * 0. With 8 daily hours, 0 worked and 8 recorded gives 8, while 0 worked and 4 recorded gives
     * 0.
     */
    private static double orePermessi(double h_lavorate,double h_permits_calcolati, double h_permits,double h_work_parametro){
    	if(h_lavorate>0)
    		return h_permits_calcolati;
        else
        	if(h_permits==h_work_parametro)
        		return h_permits;
        	else
        		return 0;
    }
    
    /**
     * Applies the same half-hour rounding as oreLavorate to a single value: 2.5 gives 2.3, 2.2
     * gives 2, and 2.96 gives 3.
     */
    private static double oreStraordinario(double h_extrao){
    	double min=0.0;
    	double ore=0.0;
    	double valore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_extrao;
    	min=Utils.roundToDecimals(h_extrao-ore, 2);
        // arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60.0)+3.0; //+3 ci permette di arrotondare
        valore=(int)(min/30.0);
        ore=ore+(int)(valore/2.0);
        if((valore/2.0)-(int)(valore/2.0)>0){
        	ore=ore+0.3;
        }
        
        return ore;
    }
    
    /**
     * Applies the same rounding as oreStraordinario to holiday hours.
     */
    private static double oreholidays(double h_holidays){
    	double min=0.0;
    	double ore=0.0;
    	double valore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_holidays;
    	min=Utils.roundToDecimals(h_holidays-ore, 2);
        
    	// arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60.0)+3.0; //+3 ci permette di arrotondare
        valore=(int)(min/30.0);
        ore=ore+(int)(valore/2.0);
        if((valore/2.0)-(int)(valore/2.0)>0){
        	ore=ore+0.3;
        }
        
        return ore;
    }
    
    /**
     * Applies the same rounding as oreStraordinario to sickness hours.
     */
    private static double oreMalattia(double h_disease){
    	double min=0.0;
    	double ore=0.0;
    	double valore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_disease;
    	min=Utils.roundToDecimals(h_disease-ore, 2);
        
    	// arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60.0)+3; //+3 ci permette di arrotondare
        valore=(int)(min/30.0);
        ore=ore+(int)(valore/2.0);
        if((valore/2.0)-(int)(valore/2.0)>0){
        	ore=ore+0.3;
        }
        
        return ore;
    }
    /**
     * Applies the same rounding as oreStraordinario to the total hours.
     */
    private static double oreTotale(double h_total){
    	double min=0.0;
    	double ore=0.0;
    	double valore=0.0;
    	//faccio il troncamento delle ore
    	ore=(int)h_total;
    	min=Utils.roundToDecimals(h_total-ore, 2);
        // arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60)+3; //+3 ci permette di arrotondare
        valore=(int)(min/30);
        ore=ore+(int)(valore/2);
        if((valore/2-(int)(valore/2))>0){
        	ore=ore+0.3;
        }
        
        return ore;

    }
    
    /**
     * Takes h_extra_1 for a day without '>' and minus h_extra_2 for a day with it, then rounds to
     * half hours written as .5. For positive values, 2.5 gives 2.5 and 2.2 gives 2. For -1.5 the
     * fraction is -0.5, so the minutes are -30+3=-27 and valore is 0; min is not positive, so the
     * result is -1-0.5=-1.5. For -1.02 the minutes are -1+3=2, which is still positive, so the
     * result stays -1.
     */
    private static double calcolaStraordinari(String day, double h_extra_1, double h_extra_2){
    	//controllo se negativo
    	double valore=0.0;
    	double ore=0.0;
    	double min=0.0;
    	
    	if (day.indexOf(">")==-1)
    		valore=h_extra_1;
    	else
    		valore=h_extra_2*(-1);
    	//faccio il troncamento delle ore
    	ore=(int)valore;
    	min=Utils.roundToDecimals(valore-ore, 2);
        // arrotondo i minuti alla mezz'ora piu vicina
    	min=(int)(min*60)+3; //+3 ci permette di arrotondare
        valore=(int)(min/30);
        ore=ore+(int)(valore/2);
        // The first else belongs to the inner if, the second to if(min>0); min is at least 3 for
        // any non-negative value.
        if(min>0)
	        if((valore/2-(int)(valore/2))>0){
	        	return ore+0.5;
	        }
        else
	        	return ore;
        else
	        if((valore/2-(int)(valore/2))>0){
	        	return ore;
	        }
	        else
	        	return ore-0.5;
    }
    
    /**
     * tickets is boxed to Integer; the four keys reach the template unchanged through
     * BuildReport.getReportParameters.
     */
    @Override
    public Map setParameters(String periodo,int tickets, String note, String ditta){

    	Map param = new HashMap();
		
		param.put("periodo", periodo);
		param.put("tickets", tickets);
		param.put("note", note);
		param.put("ditta", ditta);

		return param;
    	
    }

}
