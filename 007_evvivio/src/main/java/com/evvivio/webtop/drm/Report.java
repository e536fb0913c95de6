/*
 * Loads one report from the DRM_REPORT table and holds its columns as strings. getReport takes a
 * connection from the given WebTopDomain and runs one SELECT keyed on the numeric report id. It
 * copies the first matching row into a new Report and closes the JDBC resources before returning.
 * Dates arrive as yyyy-mm-dd text, formatted by TO_CHAR in the query, and any failure is printed
 * and yields null.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.WebTopDomain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class Report {
    String id_doc;
    String year;
    String report_seq;
    String customer_id;
    String toth;
    String days;
    String date_start;
    String note;
    String signature; 		
    String description;
    String invoice;
    String confirm;
    String statistic_id;
    String company_id;
    String reference;
    String date_end;
    String login;
    String ddt;
    String dateddt;
    String assistance;
    String trasfert;
	
	
    /**
     * All twenty-one parameters are strings, so swapping two arguments still compiles. getReport
     * must pass them in exactly this order; for example, the customer comes before the hours, and
     * the statistic id before the company id.
     */
    Report(String id_doc,String year,String report_seq,String customer_id,String toth,String days,String date_start,String note,String signature,String description,String invoice,String confirm,String statistic_id,String company_id,String reference,String date_end,String login,String ddt,String dateddt,String assistance,String trasfert) {
	this.id_doc=id_doc;
	this.year=year;
	this.report_seq=report_seq;
	this.customer_id=customer_id;
	this.toth=toth;
	this.days=days;
	this.date_start=date_start;
	this.note=note;
	this.signature=signature;
        this.description=description;
	this.invoice=invoice;
	this.confirm=confirm;
	this.statistic_id=statistic_id;
	this.company_id=company_id;
	this.reference=reference;
	this.date_end=date_end;
			
	this.login=login;
	this.ddt=ddt;
	this.dateddt=dateddt;
	this.assistance=assistance;
	this.trasfert=trasfert;
		
    }
		 	
			/**
			 * Returns null when no row matches or on any exception. That includes the
			 * NumberFormatException that Long.parseLong throws for a null or non-numeric id, so
			 * callers must check for null.
			 */
			public static Report getReport(String id_doc,WebTopDomain wtd) {
				Connection con=null;
				Statement stmt=null;
				ResultSet rs=null;
				Report report=null;

				try {
						con = wtd.getConnection();
						stmt = con.createStatement();
						String query="";
						// the id is parsed as a number so it cannot alter the query
						query="SELECT DRM_REPORT.REPORT_ID AS IDDOCUMENTO, DRM_REPORT.CUSTOMER_ID AS IDCLIENTE,DRM_REPORT.REFERENCE AS RIFERIMENTI,DRM_REPORT.NOTE AS NOTE ,DRM_REPORT.CUSTOMER_STAT_ID AS IDCLISTAT,DRM_REPORT.DESCRIPTION AS DESCRIZIONE,TO_CHAR(DRM_REPORT.DATE_FROM,'yyyy-mm-dd') AS DATAINIZIO,TO_CHAR(DRM_REPORT.DATE_TO,'yyyy-mm-dd') AS DATAFINE,DRM_REPORT.TOTAL AS TOTH,DRM_REPORT.YEAR AS ANNO,DRM_REPORT.trasfert_tariff AS TRASF,DRM_REPORT.trasfert AS TRASFERT,DRM_REPORT.SIGNATURE AS SIGNATURE,DRM_REPORT.DAYS AS DAYS, DRM_REPORT.CONFIRM AS CONFIRM, DRM_REPORT.INVOICE AS INVOICE, DRM_REPORT.REPORT_SEQ AS REPORT_SEQ, DRM_REPORT.COMPANY_ID, DRM_REPORT.LOGIN, DRM_REPORT.DDT, DRM_REPORT.ASSISTANCE, TO_CHAR(DRM_REPORT.DATEDDT,'yyyy-mm-dd') AS DATEDDT FROM DRM_REPORT WHERE DRM_REPORT.REPORT_ID="+Long.parseLong(id_doc);

						rs=stmt.executeQuery(query);
			
						// Only the first row is read; any further rows are ignored.
						if (rs.next()) {
								String year,cli_real,note,firma,desc,totore,days,date_start,date_end,invoice,confirm,idclistat,company_id,reference,login,ddt,dateddt,assistance,trasfert,report_seq;	
								
								// Columns are read by their SELECT aliases in lower case, which
								// works because JDBC column label lookup ignores case.
								year=rs.getString("anno");
								report_seq=rs.getString("report_seq");
								cli_real=rs.getString("idcliente");
								note=rs.getString("note");
								
								firma=rs.getString("signature");
								desc=rs.getString("descrizione");
								totore=rs.getString("toth");
								
								days=rs.getString("days");

								date_start=rs.getString("datainizio");
								date_end=rs.getString("datafine");
		 	 					invoice=rs.getString("invoice");
								confirm=rs.getString("confirm");			
								idclistat=rs.getString("idclistat");
								company_id=rs.getString("company_id");
								reference=rs.getString("riferimenti");
								
								login=rs.getString("login");
								ddt=rs.getString("ddt");
								dateddt=rs.getString("dateddt");
								assistance=rs.getString("assistance");
								trasfert=rs.getString("trasfert");
				
								// The stored id is the caller's original string, not the parsed
								// number: for "042" the query filters on 42 but the Report keeps
								// "042".
								report=new Report(id_doc,year,report_seq,cli_real,totore,days,date_start,note,firma,desc,invoice,confirm,idclistat,company_id,reference,date_end,login,ddt,dateddt,assistance,trasfert);
				
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					} finally {
						// Each close sits in its own try, so a failure closing the result set
						// still lets the statement and then the connection close, in reverse order
						// of opening.
						if (rs != null ) try { rs.close(); } catch (Exception exc) {}
						if (stmt != null ) try { stmt.close(); } catch (Exception exc) {}
						if (con != null ) try { con.close(); } catch (Exception exc) {}
					}
					return report;

			}
}
