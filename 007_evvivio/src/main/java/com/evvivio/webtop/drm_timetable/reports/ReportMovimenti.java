/*
 * Lists one user's movements for a month from drm_timetable_movements, ordered by user, start and
 * end. The rows are read directly, with no preparation step, and only the company name is passed
 * as a parameter.
 */
package com.evvivio.webtop.drm_timetable.reports;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReportMovimenti implements Report {
    
    private static String _query_name = "QMovimenti";
    private static String _report_name = "analytic.prpt";
    

    @Override
    public String getQueryName() {
        return _query_name;
    }

    @Override
    public String getReportName() {
        return _report_name;
    }

    
     @Override
     public String sqlSelect(String user_id, Date dt_inizio, Date dt_fine){
        
        
        Calendar cal = Calendar.getInstance();
        
        // build passes the month's last day. One day is added so that the exclusive bound,
        // date_from less than the first day of the next month, still takes in movements that start
        // on that last day. As a java.sql.Date, the bound concatenates in yyyy-mm-dd form. Quotes
        // in user_id are doubled, as in ReportFoglioPresenze.
        cal.setTime(dt_fine);
        cal.add(Calendar.DATE, 1); 
        dt_fine = new java.sql.Date(cal.getTimeInMillis());

        //print summary
        String sql ="SELECT drm_timetable_movements.type_movement, " +
                  "drm_timetable_movements.user_id, " +
                  "drm_timetable_movements.date_from, " +
                  "drm_timetable_movements.date_to, " +
                  "drm_timetable_movements.duration, " +
                  "drm_timetable_movements.description, " +
                  "drm_timetable_movements.reference, " +
                  "drm_timetable_movements.state, " +
                  "drm_timetable_movements.category, " +
                  "drm_timetable_movements.n_report, " +
                  "drm_timetable_movements.username " +  
                  "FROM drm_timetable_movements " +
                  "WHERE user_id = '" + (user_id == null ? null : user_id.replace("'", "''")) + "' "+
                  "AND (date_from >='"+ dt_inizio + "' "+
                  "AND date_from <'"+ dt_fine+"') "+
                  "ORDER BY drm_timetable_movements.user_id ASC, drm_timetable_movements.date_from ASC, "+
                  "drm_timetable_movements.date_to ASC";

        

        return sql;
    }
     
     //i movimenti sono gia stati importati da Commesse.importEvents(), qui non serve fare niente
	@Override
	public void generaReport(Environment _env, Connection con, String user, Date dt_inizio, Date dt_fine,
			String category_vacations, String category_sickness, String category_permits, String category_calls,
			String category_activities, String category_reports, String working_hours, String fixed_hours)  throws Exception {
		
	}

	@Override
	public Map setParameters(String periodo, int tickets, String note, String ditta) {
		
		Map param = new HashMap();

		// Only ditta is passed; periodo, tickets and note are ignored for this report.
		param.put("ditta", ditta);

		return param;
		
	}

	
}
