/*
 * Produces one user's monthly report as a PDF held in memory. build turns the year and month into
 * the first and last day of that month and has Commesse.importEvents bring in that period's
 * events. It then picks the attendance-sheet report when printType is "timetable" and the
 * movements report otherwise. The chosen Report prepares its data and supplies the SELECT and the
 * parameter map, which go with its template and query names into the inherited generateReport. The
 * three overrides below take those same names, SQL and map and turn them into a Pentaho template,
 * an SQL data factory on the caller's connection, and the report parameters.
 */
package com.evvivio.webtop.drm_timetable.reports;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.DriverConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class BuildReport extends AbstractReportGenerator {
	
	
        /**
         * Returns the PDF for one user and month, held in memory. The result is null when any step
         * fails, because every exception is caught here.
         * Callers must check for null.
         */
        public static ByteArrayOutputStream build(WebTopApp wta, Environment env, int fyear,int fmonth, 
                String category_vacations,String category_sickness, String category_permits,
                String category_calls,String category_activities,String category_reports,
                String working_hours, Connection con, String user_id, 
                int tickets, String note, String ditta, String printType, String fixed_hours) 
                throws IOException, ReportProcessingException {
                
                Map param = new HashMap();
                Report rep = null;
                
                Date dt_inizio = null;
                Date dt_fine = null;
                ByteArrayOutputStream baos = null;
                
                try{
                    try {
                                SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
                                // The month is not zero-padded, which the MM field still parses:
                                // fyear 2024 and fmonth 2 give "2024-2-01", that is 1 February
                                // 2024.
                                dt_inizio = formatter.parse(fyear+"-"+fmonth+"-"+"01"); 
                                
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt_inizio);
                                // Adding one month to the first day and then taking one day off
                                // gives the month's last day, so 1 February 2024 yields 29
                                // February 2024 and dt_fine is inclusive.
                                cal.add(Calendar.MONTH, 1);
                                
                                dt_fine = cal.getTime();
                                cal.setTime(dt_fine);
                                cal.add(Calendar.DATE, -1);  
                                dt_fine = cal.getTime();
                                
                                //importo i dati delle commesse
                                Commesse.importEvents(wta, env, con, dt_inizio,dt_fine,tickets, note, category_vacations, category_sickness, category_permits, 
                                        category_calls, category_activities, category_reports, working_hours);
                                
                                //stampo il report
                                if(printType.equals("timetable"))
                                   rep = new ReportFoglioPresenze();
                                else
                                   rep = new ReportMovimenti();

                                // The order matters: events are imported first, generaReport then
                                // fills whatever table the SELECT reads, and only after that is
                                // the PDF rendered from it.
                                rep.generaReport(env, con,user_id,dt_inizio,dt_fine ,category_vacations, category_sickness, category_permits, 
                                        category_calls,category_activities,category_reports,working_hours, fixed_hours);

                                //preparo la sqlselect per i dati del report
                                String sql=rep.sqlSelect(user_id, dt_inizio, dt_fine);
                                // Formats the month with two digits and the year without grouping,
                                // so fmonth 3 and fyear 2024 give "03-2024".
                                String periodo = MessageFormat.format("{0,number,00}-{1,number,####}", fmonth,fyear);

                                //preparo i parametri per il report
                                param = rep.setParameters(periodo, tickets, note,ditta);

                                //genero di report in memoria
                                baos = new ByteArrayOutputStream();

                                // A new instance is needed because build is static; the PDF bytes
                                // are written into baos.
                                new BuildReport().generateReport(con,rep.getReportName(),AbstractReportGenerator.OutputType.PDF,baos,rep.getQueryName(),sql,param);
                } catch (Exception exc) {
                            System.out.println("error!");
                            exc.printStackTrace();
                            // The stream may already hold partial output, so it is dropped and the
                            // caller gets null.
                            baos = null;

                }
                }catch (Throwable e) {
                
            }
                // Throwables that are not Exceptions skip the inner handler and end in the outer
                // catch without logging; baos is then returned as it stands.
                return baos;
	}

	@Override
	public MasterReport getReportDefinition(String reportName) {
		
		try
        {
            // A name with no leading slash, such as "timetable.prpt", is looked up relative to
            // this class's package on the classpath.
            URL reportDefinitionURL = getClass().getResource(reportName);
            System.out.println("urll: "+reportDefinitionURL);
            System.out.println(reportDefinitionURL);
            
            ResourceManager resourceManager = new ResourceManager();
            // Registers the default loaders and factories so that createDirectly can parse the
            // bundle into a MasterReport.
            resourceManager.registerDefaults();

            Resource directly = resourceManager.createDirectly(reportDefinitionURL, MasterReport.class);
            return (MasterReport) directly.getResource();
        }
        catch (ResourceException e)
        {
            e.printStackTrace();
            // A load failure is printed and turned into null rather than thrown.
            return null;
        }
		
	}

	@Override
	public  DataFactory getDataFactory(Connection con, String _query_name,String _sql) {
		
		DriverConnectionProvider driverConnectionProvider = new DriverConnectionProvider();
		// Queries run on the caller's connection, the same one build used to prepare the data; the
		// SQL is registered under the name each Report returns from getQueryName.
		SQLReportDataFactory dataFactory = new SQLReportDataFactory(con);
		dataFactory.setQuery( _query_name, _sql, "", "");
		return dataFactory;
		
	}

	@Override
	public Map<String, Object> getReportParameters(Map params) {
		
		// The map built by Report.setParameters is passed on unchanged.
		return params;
	}

	
}
