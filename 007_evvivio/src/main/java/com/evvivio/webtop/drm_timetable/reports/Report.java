/*
 * Contract each printable report keeps: the template file and query name, a preparation step that
 * writes the rows its SELECT reads (which may do nothing), the SELECT itself, and the parameter
 * map handed to the template.
 */
package com.evvivio.webtop.drm_timetable.reports;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;

public interface Report {
    
	public String getQueryName();
	public String getReportName();
	public String sqlSelect(String user_id, Date dt_inizio, Date dt_fine);
	public void generaReport(Environment _env, Connection con, String user, Date dt_inizio, Date dt_fine,String category_vacations,String category_sickness, String category_permits, String category_calls,String category_activities,String category_reports, String working_hours, String fixed_hours) throws Exception; 
	public Map setParameters(String periodo,int tickets, String note, String ditta);
}
