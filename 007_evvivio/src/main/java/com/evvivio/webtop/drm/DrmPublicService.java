/*
 * Serves the public, link-driven pages of a document-request workflow and the file downloads those
 * pages point to. Answer links in task e-mails reach processDefaultAction, which shows a
 * confirmation page, and the yes link reaches processConfirmAnswer. That method calls
 * updateStatusTask to move the request's current task along drm_workflow_links, then mails the
 * next recipients or closes the source documents, depending on the target task's action code. The
 * download handlers use the database's lo_export to write stored files into per-request folders
 * under drm.tmpdir, then stream one file or a zip of all of them. initialize must run first
 * because it sets every field the handlers read, and each query helper opens and closes its own
 * connection.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopPublicService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.mail.MailService;
import com.evvivio.webtop.mail.SimpleMessage;
import com.evvivio.webtop.util.HtmlToText;
import com.evvivio.webtop.util.IOUtils;
import com.evvivio.webtop.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Public (link-reachable) service whose process* methods are the entry points; the public helpers
 * in between each run one query or update against the main connection and return an empty value or
 * null when nothing matches.
 */
public class DrmPublicService extends WebTopPublicService {
	/**
	 * Application handle set by initialize; the source of every JDBC connection and of the two
	 * main settings read here.
	 */
	private WebTopApp wta=null;
	/**
	 * Gives access to the current user's profile, whose locale selects the text for every
	 * lookupResource call on the generated pages.
	 */
	private Environment environment=null;		
	private Properties props;
	/**
	 * Session from which sendMail looks up the "mail" service for every recipient.
	 */
	private WebTopSession wts;
	/**
	 * Base URL from drm.pub.url, prefixed to every ServiceRequest and public workflow link written
	 * into pages and e-mails.
	 */
	private String urlsettings;
	/**
	 * Root folder from drm.tmpdir under which the download handlers create their per-request
	 * export folders.
	 */
	private String drmTempDir;
	
	// Document type codes
	public static final String GENERIC_DOCUMENT = "D";
	/**
	 * These codes are the type values getRequestType can assign to a request, and getFileList
	 * picks the attachment table from them.
	 */
	public static final String REPORT_VISIT = "V";
	public static final String REPORT = "R";
	public static final String EXPENSE_NOTE = "E";
	public static final String TIMETABLE = "T";
	public static final String WORKORDER = "O";
	/**
	 * getRequestType also gives C to a request with no source document, and its document id is
	 * then the request id itself.
	 */
	public static final String TRACKING = "C";
                
	public DrmPublicService() {
		super();
	}
		
	/**
	 * Copies the app, session and the two settings into fields. The handlers and helpers below
	 * depend on these fields, so this must run before any of them is called.
	 */
	@Override
	public void initialize(Environment env) {
		this.environment = env;
		this.wta = environment.getWebTopApp();
		this.wts = environment.getWebTopSession();
		this.urlsettings = wta.getMainSetting("drm.pub.url");
		this.drmTempDir=wta.getMainSetting("drm.tmpdir");
	}
	
	/**
	 * There is nothing to release here because every method closes its own connection before it
	 * returns.
	 */
	@Override
	public void cleanup() {
		
	}
	
	/**
	 * This service pushes no server events.
	 */
	@Override
	public void updateServerEvents() {
		
	}
	
	/**
	 * Dispatches the public workflow link on its type parameter. "viewdocs" comes from the
	 * document-list link and "answer" comes from the answer links that createMessageMailTask
	 * writes. Any other type writes nothing. A missing type throws a NullPointerException, which
	 * the catch prints, so the response stays empty.
	 */
	public void processDefaultAction(String pathinfo, HttpServletRequest request, HttpServletResponse response){
		String task_id = request.getParameter("task_id");
		String answer = request.getParameter("answer");			
		String workflow_id = request.getParameter("workflow_id");
		String request_id = request.getParameter("request_id");
		String type = request.getParameter("type");
		String iddomain = request.getParameter("iddomain");
		String link_id = request.getParameter("link_id");
		String task_seq_id=request.getParameter("task_seq_id");
		request.getHeader("User-Agent");
		String html = "";			
		try {			
			PrintWriter out = response.getWriter();
					
			// Only the type parameter is compared here, and the other parameters are passed
			// through unchecked to the page builders.
			if(type.equals("viewdocs")){
				html=getHtmlViewDocs(request_id,workflow_id,task_id);					
				response.setContentType("text/html");						
				out.print(html);
			}else if(type.equals("answer")){
				html=getHtmlConfirmAnswer(answer,task_id,request_id,workflow_id,link_id,iddomain,task_seq_id);					
				response.setContentType("text/html");						
				out.print(html);
			}											
		} catch (Exception ex) {					
			ex.printStackTrace();				
		}  		
	}
	
	/**
	 * Returns the request's current task_id from drm_workflow_tasks_status. It returns "" when no
	 * row matches or the query fails. The value "end" marks a finished workflow for
	 * getHtmlConfirmAnswer.
	 */
	public String checkStatus(String request_id,String workflow_id, String iddomain){			
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;	    
	    String status="";
	    try {
	        con=wta.getMainConnection();
            String query="select task_id from drm_workflow_tasks_status where workflow_id=? and iddomain=? and request_id=?";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            pstmt.setString(1, workflow_id);
            pstmt.setString(2, iddomain);
            pstmt.setString(3, request_id);
            rset=pstmt.executeQuery();
	        if(rset.next())
	        	status=rset.getString("task_id");	 		
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }	    
	    return status;
	}
	
	
	/**
	 * Looks up the stored description text of one task. It returns "" when the task is not found
	 * or the query throws.
	 */
	public String getTaskDescription(String task_id,
									 String workflow_id,
									 String iddomain){
		String description="";
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;
	    
	    try {
	        con=wta.getMainConnection();
	        String query="select description ";
            query+="from drm_workflow_tasks ";
            query+="where task_id=? and workflow_id=? and iddomain=?";
            PreparedStatement pstmt=con.prepareStatement(query);
            stmt=pstmt;
            pstmt.setString(1, task_id);
            pstmt.setString(2, workflow_id);
            pstmt.setString(3, iddomain);
            rset=pstmt.executeQuery();
	        
	        if(rset.next())
	        	description=rset.getString("description");	               
	    }  catch(Exception ex) {
	        ex.printStackTrace(System.out);  
	    } finally { 
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	    }	    		
		return description;
	}
	
	
	/**
	 * Builds the confirmation page for an answer link. If the request still has a current task
	 * that is not "end", the page shows the task description, the chosen answer and yes/no links
	 * to the ConfirmAnswer action. Otherwise it shows only the already-ended message. The page
	 * does not check whether task_id is still the current task; updateStatusTask detects that
	 * later through its update count.
	 */
	public String getHtmlConfirmAnswer(String answer,
									   String task_id,
									   String request_id,
									   String workflow_id,
                                       String link_id,
                                       String iddomain,
									   String task_seq_id){
		
		String status=checkStatus(request_id,workflow_id,iddomain);
		String urlconfirm_yes;
		String urlconfirm_no;
		String htmlmail="<html><BODY>";
		// checkStatus never returns null, but it returns "" both for a request without a status
		// row and for a failed query, so both cases get the ended page.
		if(status!=null && !(status.equals("")) && !(status.equals("end"))){
			htmlmail += "<head><title>"+ Utils.htmlescape(workflow_id) +"</title></head>";
			htmlmail+="<DIV style='width:95%;'>";
			htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
			htmlmail+="<TR><TD>";
			  htmlmail+="<DIV style='padding:2px'>";
			    htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
			      htmlmail+="<BR>";
			    htmlmail+="</DIV>";
			    htmlmail+="<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+Utils.htmlescape(workflow_id)+"</H3>";
			      
			      // This costs one extra connection, opened and closed inside getTaskDescription,
			      // while the page is being built.
			      String description=getTaskDescription(task_id,workflow_id,iddomain);
			      htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+description+"</DIV>";			      
			      htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+Utils.htmlescape(answer)+"</DIV>";
			      htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";
			      
			        htmlmail+="<P style='color:#222;font-size:13px;margin:0'>";
			          htmlmail+="<SPAN style='color:#888'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.confirmchoose")+"?";			          
			            htmlmail+="&nbsp;&nbsp;&nbsp;</SPAN>";
			        htmlmail+="<WBR></WBR>";
			                        
			        // Each value goes through encodeParam, so a missing parameter appears in the
			        // link as the text "null". confirm=yes appears twice in this link.
			        urlconfirm_yes=urlsettings+"/ServiceRequest?service=drm&action=ConfirmAnswer&confirm=yes&nowriter=true&confirm=yes&request_id="+encodeParam(request_id)+
			        		"&workflow_id="+encodeParam(workflow_id)+"&task_id="+encodeParam(task_id)+"&answer="+encodeParam(answer)+"&link_id="+encodeParam(link_id)+"&iddomain="+encodeParam(iddomain)+"&task_seq_id="+encodeParam(task_seq_id)+
			        		"&style='color:#20c;white-space:nowrap;text-decoration:none'";
			        // This link carries confirm=no and then confirm=yes. The servlet getParameter
			        // call in processConfirmAnswer returns the first value of a repeated
			        // parameter, so it reads "no".
			        urlconfirm_no=urlsettings+"/ServiceRequest?service=drm&action=ConfirmAnswer&confirm=no&nowriter=true&confirm=yes&request_id="+encodeParam(request_id)+
			        		"&workflow_id="+encodeParam(workflow_id)+"&task_id="+encodeParam(task_id)+"&answer="+encodeParam(answer)+"&link_id="+encodeParam(link_id)+"&iddomain="+encodeParam(iddomain)+"&task_seq_id="+encodeParam(task_seq_id)+
			        		"&style='color:#20c;white-space:nowrap;text-decoration:none'";
			        
			        // The link texts come from the drm.yes and drm.no resources in the user's
			        // locale, and target=_new opens the confirmation in a new window.
			        htmlmail+="<STRONG>"+
			        		"<A href='"+urlconfirm_yes+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+
			        		lookupResource(environment.getUserProfile().getLocale(), "drm.yes")+"</A>";
			          htmlmail+="<SPAN style='margin:0 0.4em;font-weight:normal'> - </SPAN>"+
			          		"<A href='"+urlconfirm_no+"' style='color:#20c;white-space:nowrap;text-decoration:none'' target=_new>"+
			          		lookupResource(environment.getUserProfile().getLocale(), "drm.no")+"</A>";										  			
			        htmlmail+="</TD>"+				  
			      "</TR>"+
			    "</TABLE>"+
			  "</DIV>";
			htmlmail+="<TR>"+
			  "<TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"+
			    "<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.drm")+"</A></P>";			   
			  htmlmail+="</TD>";
			htmlmail+="</TR>";
		}else{
			// This branch covers a finished workflow, an unknown request and a failed status query
			// alike, and it offers no links.
			htmlmail += "<head><title>"+ Utils.htmlescape(workflow_id) +"</title></head>";
			htmlmail+="<DIV style='width:95%;'>";
			htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
			htmlmail+="<TR><TD>";
			  htmlmail+="<DIV style='padding:2px'>";
			    htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
			      htmlmail+="<BR>";
			    htmlmail+="</DIV>";
			    htmlmail+="<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.worflow_alreadyend")+"</H3>";			      
			htmlmail+="<TR>"+
					  "<TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"+
					    "<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.drm")+"</A></P>";			   
					  htmlmail+="</TD>";
					htmlmail+="</TR>";			      
		}
		htmlmail+="</TABLE>"+  
			"</DIV>";
		htmlmail+="</BODY></html>";
					
		return htmlmail;
	}
	
	/**
	 * Handles the yes/no links from the confirmation page. Only confirm "yes" changes data: it
	 * moves the request forward and then follows tasks that have a single link. Any other value
	 * only renders the refusal text. A null confirm, or a RuntimeException from updateStatusTask,
	 * jumps to the catch before anything is printed, so the response body stays empty.
	 */
	public void processConfirmAnswer(HttpServletRequest request, HttpServletResponse response){
		String confirm = request.getParameter("confirm");
		String answer = request.getParameter("answer");			
		String workflow_id = request.getParameter("workflow_id");
		String task_id = request.getParameter("task_id");
		String request_id = request.getParameter("request_id");
		String iddomain=request.getParameter("iddomain");
		request.getParameter("link_id");		
		String task_seq_id=request.getParameter("task_seq_id");
		
		String html="<html><BODY>";
        try {            	
        	PrintWriter out = response.getWriter();	                		
        	
        	html += "<head><title>"+ Utils.htmlescape(workflow_id) +"</title></head>";
            html+="<DIV style='width:95%;'>";
            html+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
            html+="<TR><TD>";
              html+="<DIV style='padding:2px'>";
                html+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";            	  
                  html+="<BR>";
                html+="</DIV>";
                html+="<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+Utils.htmlescape(workflow_id)+"</H3>";                  
                  String description=getTaskDescription(task_id,workflow_id,iddomain);
                  html+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+description+"</DIV>";
                  html+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+Utils.htmlescape(answer)+"</DIV>";
                  html+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";
                  
                    // This equals call throws when the confirm parameter is missing, which is why
                    // a bare call without it produces no page.
                    if(confirm.equals("yes")){
                    	html+="<P style='color:#222;font-size:13px;margin:0'>";
                    	html+="<STRONG>"+
                    			"<SPAN style='color:#888'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.confirm_yes")+"&nbsp;&nbsp;&nbsp;" +
                    			"</SPAN>"+                                    
                    			"</STRONG>"+
                                "<WBR></WBR>";
                    			                    		                    	
                    	// This first step matches the link row by both the chosen answer and the
                    	// task_seq_id carried in the link. It returns the task the request now
                    	// points at, or null when no link matched.
                    	String link_to=updateStatusTask(workflow_id,task_id,request_id,iddomain,answer,task_seq_id);
                    	// Follow the chain of tasks that have a single answer
                    	ArrayList<Link> listAnswers=getAnswers(link_to,workflow_id,iddomain);
                    	// Each later step passes an empty answer, so updateStatusTask takes the
                    	// task's one link without filtering and ignores task_seq_id. Example: A
                    	// links by "yes" to B, B has one link to C, and C has two links.
                    	// Confirming "yes" moves A to B and then B to C, and stops at C. A null
                    	// link_to yields an empty list from getAnswers, so the loop ends.
                    	while(listAnswers.size()==1){
                    		answer="";                    		
                    		link_to=updateStatusTask(workflow_id,link_to,request_id,iddomain,answer,task_seq_id);
                    		listAnswers=getAnswers(link_to,workflow_id,iddomain);
                    	}
                    }else
                    	html+="<P style='color:#222;font-size:13px;margin:0'>"+                    			
                    			"<STRONG><SPAN style='color:#888'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.confirm_no")+"&nbsp;&nbsp;&nbsp;" +
                    			"</SPAN></STRONG>"+                                    
                                "<WBR></WBR>";
                	
                      html+="</TD>"+
                  "</TR>"+
                "</TABLE>"+
              "</DIV>";
              
                	
                html+="<TR>"+
                          "<TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"+
                            "<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.drm")+"</A></P>";			   
                      html+="</TD>";
                    html+="</TR>";                                
            html+="</TABLE>"+  
            	"</DIV>";
            html+="</BODY></html>";
			response.setContentType("text/html");
	  	    out.print(html);            	
        } catch(Exception ex) {
           ex.printStackTrace();               
        }
	}
	
	/**
	 * Returns the action code of a task. Only M, T, S and C trigger anything in updateStatusTask,
	 * and the default "N" is returned when the task row is missing or the query fails.
	 */
	public String getAction(String workflow_id,
			 				String task_id,
							String request_id,
							String iddomain){		    
	    Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    String action="N";
	    try {
	    	
	        con=wta.getMainConnection();
	        String query="select action from drm_workflow_tasks where task_id=? and workflow_id=? and iddomain=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, task_id);
	        pstmt.setString(2, workflow_id);
	        pstmt.setString(3, iddomain);
	        rset=pstmt.executeQuery();
	        if(rset.next()){
	        	action=rset.getString("action");
	        }
	        	        
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }
		return action;
	}
	
	/**
	 * Returns true only when the task has exactly one outgoing link. getAnswers reports its own
	 * errors as an empty list, so a failed query reads as zero links and gives false.
	 */
	public boolean checkIsOnlyAnswer(String task_id,
			 						 String workflow_id,
			 						 String iddomain){
	    Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    boolean only=true;
	    try {	    	
	        // The connection variables declared above stay null because getAnswers manages its own
	        // connection, so the finally block closes nothing.
	        ArrayList<Link> answers=getAnswers(task_id,workflow_id,iddomain);
	        if(answers.size()!=1)
	        	only=false;	        
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }
		return only;
	}

	/**
	 * Maps a task_id within a workflow and domain to its task_seq_id. The result keys group
	 * membership in getMail and is placed into answer links. It returns "" when the task is not
	 * found.
	 */
	public String getTaskSeqId(String task_id,String workflow_id,String iddomain){		
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;
	    String task_seq_id="";
	    try {
	        con=wta.getMainConnection();
	        String query="select task_seq_id from drm_workflow_tasks where task_id=? ";
	        query+="and workflow_id=? and iddomain=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, task_id);
	        pstmt.setString(2, workflow_id);
	        pstmt.setString(3, iddomain);
	        rset=pstmt.executeQuery();
	        if(rset.next())
	        	task_seq_id=rset.getString("task_seq_id");	 		       
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	    }	    	    
	    return task_seq_id;
	}
	
	/**
	 * Moves one request from task_id to the task its matching link points at, then runs the target
	 * task's action. It returns the target task id, or null when no link matched. Every exception,
	 * including a null answer, is rethrown as a RuntimeException, which aborts the confirmation
	 * page that called it.
	 */
	public String updateStatusTask(String workflow_id,String task_id,String request_id,
								 String iddomain,String answer,String task_seq_id){		
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;	    
	    String link_to=null;    
	    String where="";
	    try {
	        con=wta.getMainConnection();	        
	        // An empty answer drops the answer and sequence filters. With no ORDER BY, the first
	        // link row in database order is then taken, which is why only single-link tasks are
	        // followed this way.
	        if(!answer.equals(""))
	        	where="and answers_id=? and task_seq_id=?";
	        	        
	        String query= "select link_to from drm_workflow_links " +
	        			  "where workflow_id=? and task_id=? and iddomain=? "+where;
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, workflow_id);
	        pstmt.setString(2, task_id);
	        pstmt.setString(3, iddomain);
	        // The extra parameters are bound only when the matching clause was appended, so the
	        // placeholder count always equals the number of bound values.
	        if(!answer.equals("")){
	        	pstmt.setString(4, answer);
	        	pstmt.setString(5, task_seq_id);
	        }
	        rset=pstmt.executeQuery();
	        
	        if(rset.next()){	        
		        link_to=rset.getString("link_to");
	        }  
	        
	        // When no link matched, or the link target is empty, the status row is left as it was
	        // and no mail is sent.
	        if(link_to!=null && !link_to.equals("")){	        	
		        query="update drm_workflow_tasks_status set ";
		        query+="task_id=? "; 
		        query+="where workflow_id=? and request_id=? and task_id=? and iddomain=?";
		        // The WHERE clause includes the old task_id, so this update works as a
		        // compare-and-set. A repeated click, or a request already moved elsewhere, changes
		        // no row, and then no second round of mails goes out.
		        try (PreparedStatement update=con.prepareStatement(query)) {
		        	update.setString(1, link_to);
		        	update.setString(2, workflow_id);
		        	update.setString(3, request_id);
		        	update.setString(4, task_id);
		        	update.setString(5, iddomain);
		        	if(update.executeUpdate()==0) return link_to; // task_id is not the request's current task: answered already
		        }
		        
		        // The action belongs to the target task, so the notice describes the step the
		        // request has just entered.
		        String action=getAction(workflow_id,link_to,request_id,iddomain);		               		        
		        
		        // M mails every distinct user in the groups assigned to the target task,
		        // identified by its task_seq_id. The e-mail's answer links then carry that
		        // sequence id.
		        if(action.equals("M")){
		        	String task_seq_id_link_to=getTaskSeqId(link_to,workflow_id,iddomain);
		        	ArrayList<String> mail=getMail(task_seq_id_link_to);	
		        	sendMail(request_id,mail,workflow_id,link_to,iddomain,task_seq_id_link_to);		    		
		    	}else if(action.equals("T")){
	        		String task_seq_id_link_to=getTaskSeqId(link_to,workflow_id,iddomain);
	        		String mail=getMailContact(request_id);	
	        		if(mail!=null && !mail.equals("")){
		        		ArrayList<String> m=new ArrayList<>();		        		
			    	    m.add(mail);
			    	    sendMail(request_id,m,workflow_id,link_to,iddomain,task_seq_id_link_to);		    		
			    	} 		    			    			    
	        	}else if(action.equals("S")){
	        		// S mails the user the request is assigned to, resolved within the same
	        		// domain, and it skips sending when no address was found.
	        		String task_seq_id_link_to=getTaskSeqId(link_to,workflow_id,iddomain);
	        		String mail=getMailSenderRecipient(request_id,iddomain);	
	        		if(mail!=null && !mail.equals("")){
		        		ArrayList<String> m=new ArrayList<>();
			    	    m.add(mail);
			    	    sendMail(request_id,m,workflow_id,link_to,iddomain,task_seq_id_link_to);		    		
			    	}		    			    			    
	        	}else if(action.equals("C")){
		    		// C closes the request and its source documents, and no mail is sent.
		    		closeDocumentFromWorkflow(request_id);
		    	}
	        }
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	        throw new RuntimeException(ex);
	    } finally {
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}
	    	if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }	    
	    return link_to;
	}
	
	/**
	 * Finds the e-mail address of the user named in the request's ASSIGN_TO column, matching that
	 * login within the given domain. It returns "" when request_id is null or empty, no row
	 * matches, or the query fails. JDBC column labels are case-insensitive, so "email" reads the
	 * EMAIL column.
	 */
	public String getMailSenderRecipient(String request_id,String iddomain){
		String email="";
	    Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    
	    try {
	    	if(request_id!=null && !request_id.equals("")){	
	    	    con=wta.getMainConnection();
	    	    String query="SELECT EMAIL FROM USERS,DRM_REQUESTS WHERE REQUEST_ID=? AND DRM_REQUESTS.ASSIGN_TO=USERS.LOGIN AND USERS.IDDOMAIN=?";
	    	    PreparedStatement pstmt=con.prepareStatement(query);
	    	    stmt=pstmt;
	    	    pstmt.setString(1, request_id);
	    	    pstmt.setString(2, iddomain);
	    	    rset=pstmt.executeQuery();
	    	    if(rset.next())
	    	    	email=rset.getString("email");	 		        	    	  
	    	}
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	    }	    
	    return email;
	}
	
	/**
	 * Returns the cemail of the contact whose idcontact equals the request's contact_id. It
	 * returns "" when there is no contact or on error, and the query does not filter by domain.
	 */
	public String getMailContact (String request_id){
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;
	    String mail_contact="";
	    
	    try {
	        con=wta.getMainConnection();
	        String query="select cemail from drm_requests,contacts where request_id=? and contacts.idcontact=drm_requests.contact_id";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, request_id);
	        rset=pstmt.executeQuery();
	        
	        if(rset.next())
	        	mail_contact=rset.getString("cemail");
	        
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}
	    	if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }	    	    	    	 
	    return mail_contact;
	}
	
	/**
	 * Builds the HTML body once and sends one message per address, so recipients never see each
	 * other. The mail service is looked up from the session on each pass, and an empty list sends
	 * nothing. The subject is "Workflow: <workflow> - <task>".
	 */
	public void sendMail(String request_id,ArrayList<String> mail,
						 String workflow_id,String task_id,String iddomain,
						 String task_seq_id){		
		MailService ms;		
		String subject="Workflow: "+workflow_id+" - "+task_id;
		// The body is built from the target task, so its answer links refer to that task and to
		// its task_seq_id.
		String message=createMessageMailTask(request_id,workflow_id,task_id,iddomain,task_seq_id);		
		
	    for(String emailuser:mail){	    	
		    ms=(MailService)wts.getServiceByName("mail");
		    SimpleMessage smsg = new SimpleMessage(999999);
		    smsg.setSubject(subject);
	
			smsg.setTo(emailuser);			
			// The plain-text alternative is derived from the same HTML after unescaping, so both
			// parts carry the same wording.
			String simpletext=HtmlToText.convert(Utils.htmlunescapesource(message));
			smsg.setContent(message,simpletext, "text/html");
	   	    ms.sendMsg("workflow@vendor.example", smsg, null);
	    }    
	}
	
	/**
	 * Builds the task notice e-mail: the task description, one link per outgoing answer pointing
	 * to the public workflow_task_answer page with type=answer, and a link to the request's
	 * document list with type=viewdocs. The answer link leads back through processDefaultAction to
	 * the confirmation page.
	 */
	public String createMessageMailTask(String request_id,
										String workflow_id,
										String task_id,
										String iddomain,
										String task_seq_id){
		String htmlmail="<html><BODY>";		
		htmlmail += "<head><title>"+ workflow_id+" - "+task_id+" " +"</title></head>";
		htmlmail+="<DIV style='width:95%;'>";
		  htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
		    htmlmail+="<TR>";
		      htmlmail+="<TD>";
		        htmlmail+="<DIV style='padding:2px'>";
		          htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
		            htmlmail+="<BR>";
		          htmlmail+="</DIV>";
		          htmlmail+="<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+workflow_id+"</H3>";
		            
		            String description=getTaskDescription(task_id,workflow_id,iddomain);
		            htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+description+"</DIV>";            
		            htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";
		              
		              // The same list drives both the prompt check and the links below, and it is
		              // empty if the task has no links or the query failed.
		              ArrayList<Link> listAnswers=getAnswers(task_id,workflow_id,iddomain);
		              String answermail="";
		              
		              // The drm.answermail prompt is shown only if at least one link has a
		              // non-blank answer id. Otherwise the prompt span stays empty.
		              for(Link a:listAnswers){
		            	  if(a.answer_id!=null && !a.answer_id.trim().equals("")){ 
		            		  answermail=lookupResource(environment.getUserProfile().getLocale(), "drm.answermail");
		            		  break;		            		  
		            	  }
		              }
		              
		              htmlmail+="<P style='color:#222;font-size:13px;margin:0'><SPAN style='color:#888'>"+answermail+"&nbsp;&nbsp;&nbsp;</SPAN><WBR></WBR>";            
		              
		              // i counts the links rendered so far, so the loop can tell when it has
		              // reached the last one and drop the separator.
		              int i=0;
		              for(Link a:listAnswers){
		            	  ++i;
		            	  
		            	  String answer=a.answer_id!=null?a.answer_id:"";
		            	  // Only the visible label is shortened. "Approved by manager" becomes
		            	  // "Approved...", while the URL below still carries the full answer id.
		            	  if(answer.length()>8){
		            		  answer=answer.substring(0,8);
		            		  answer=answer+"...";
		            	  }
		            	  
		            	  // Each link carries its own answer_id and link_id together with the
		            	  // announced task's task_seq_id. updateStatusTask later uses the
		            	  // answer_id and task_seq_id to pick the matching link row.
		            	  String urlanswer=urlsettings+"/public/drm/workflow_task_answer?type=answer&request_id="+encodeParam(request_id)+"&workflow_id="+encodeParam(workflow_id)+"&task_id="+encodeParam(task_id)+"&answer="+encodeParam(a.answer_id)+"&link_id="+encodeParam(a.link_id)+"&iddomain="+encodeParam(iddomain)
			        			+"&task_seq_id="+task_seq_id;		 
		            	  
		            	  String href="<A href='" +urlanswer+"' style='color:#20c;white-space:nowrap;text-decoration:none' target=_new>"+
			        			  answer+"</A>";
		            	  
		            	  // A task with exactly one link gets its label as plain text with no URL.
		            	  // Those are the tasks the loop in processConfirmAnswer moves past
		            	  // without waiting for an answer.
		            	  if(listAnswers.size()==1)
		            		  href=answer;
		            		
		            	  htmlmail+="<STRONG>"+href;
		            	  
		            	  // The labels are joined with " - " separators and the last one gets
		            	  // none. Three answers render as "Yes - No - Maybe".
		            	  String t="-";
				            	  if(listAnswers.size()==i)
				            		  t="";
				            	  htmlmail+="<SPAN style='margin:0 0.4em;font-weight:normal'> "+t+" </SPAN>"+
				            	  				"</STRONG>";		            		  		            		  			            		   			              					             			  
		            	} 			        			        			              		              
		              htmlmail+="</TD>"+
		            "</TR>"+
		          "</TABLE>"+
		        "</DIV>";
		        
		        // This URL joins the raw ids without encoding and leads to getHtmlViewDocs through
		        // processDefaultAction.
		        String urlviewdocs=urlsettings+"/public/drm/workflow_task_answer?type=viewdocs&request_id="+request_id+"&workflow_id="+workflow_id+"&task_id="+task_id+"&iddomain="+iddomain;		        		        		        		        		        	                        		                     
		        	htmlmail+="<BR><A href='"+urlviewdocs+"' style='color:#20c;white-space:nowrap;text-decoration:none;font-family:Arial,Sans-serif;font-size:12px' target=_new >"
		        			+lookupResource(environment.getUserProfile().getLocale(), "drm.listdocs")+"</A>";
		        		            	        	
		      htmlmail+="<TR>"+
		        		     "<TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"+
		                        "<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.drm")+"</A></P>";
		                        		                       
				                // The drm.receivemail note is added to the footer of the e-mail
				                // only, and the web pages do not have it.
				                htmlmail+="<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.receivemail")+"</P>";
		                     htmlmail+="</TD>"+
		            "</TR>";
		        htmlmail+="</TABLE>"+  
		      "</DIV>";
		   htmlmail+="</BODY></html>";					
			   				
		return htmlmail;
	}	
	
	/**
	 * Returns every outgoing link of a task in database order, as Link objects. The list is empty
	 * when there are none or the query fails. The confirmation loop and the e-mail builder both
	 * depend on its size.
	 */
	public ArrayList<Link> getAnswers(String task_id,String workflow_id,String iddomain){	
	    Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    
	    ArrayList<Link> listAnswers=new ArrayList<Link>();
	    try {
	        con=wta.getMainConnection();	        
	        String query="select answers_id,link_id,link_to from drm_workflow_links where iddomain=?"+
	        		" and task_id=? and workflow_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, iddomain);
	        pstmt.setString(2, task_id);
	        pstmt.setString(3, workflow_id);
	        rset=pstmt.executeQuery();
	        	        
	        while(rset.next()){
	        	String answer_id=rset.getString("answers_id");
	        	String link_id=rset.getString("link_id");
	        	String link_to=rset.getString("link_to");
	        	Link link=new Link(link_id,answer_id,link_to);
	        	listAnswers.add(link);
	        }
	        
	    }  catch(Exception ex) {
	        ex.printStackTrace(System.out);  
	    } finally {
	    	if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}
	    }	    	    	
	    return listAnswers;
	}
	
	/**
	 * Collects the distinct, non-empty e-mail addresses of users in any group attached to the task
	 * sequence. The join with drm_workflow_tasks only requires that sequence id to exist as a
	 * task, and the list is empty on error.
	 */
	public ArrayList<String> getMail(String task_seq_id){
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;
	    ArrayList<String> mail=new ArrayList<>();
	    
	    try {
	        con=wta.getMainConnection();	        
	        
	        String query="select distinct users.email as email ";
	              query+="from drm_workflow_tasks_groups,drm_groups_users,users,drm_workflow_tasks ";
	              query+="where drm_workflow_tasks_groups.task_seq_id=? "; 
	              query+="and drm_groups_users.iddomain=users.iddomain ";
	              query+="and drm_groups_users.login=users.login ";
	              query+="and drm_groups_users.group_id=drm_workflow_tasks_groups.group_id "; 
	              query+="and drm_workflow_tasks.task_seq_id=drm_workflow_tasks_groups.task_seq_id ";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, task_seq_id);
	        rset=pstmt.executeQuery();
	        
	        while(rset.next()){
		        String email=rset.getString("email");
		        if(email!=null && !email.equals(""))
		        	mail.add(email);
		    }
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	    }	    
	    return mail;
	}
	
	/**
	 * Renders the document list of a request. Each file links to the DownloadFile action with its
	 * name and link id, and a "download all" link to DownloadAllFile appears once any file is
	 * listed. The drm.nodocs text shows when getFileList returns nothing, including when it
	 * failed.
	 */
	public String getHtmlViewDocs(String request_id,String workflow_id,String task_id){
		String htmlmail="<html><BODY>";		
		htmlmail += "<head><title>"+ lookupResource(environment.getUserProfile().getLocale(), "drm.listdocs") +"</title></head>";
		htmlmail+="<DIV style='width:95%;'>";
		  htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
		    htmlmail+="<TR>";
		      htmlmail+="<TD>";
		        htmlmail+="<DIV style='padding:2px'>";
		          htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> "; 
		            htmlmail+="<BR>";
		          htmlmail+="</DIV>";
		          htmlmail+="<H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+Utils.htmlescape(workflow_id)+"</H3>";
		          htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+Utils.htmlescape(task_id)+"</DIV>";            
		          htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";     
		              
		          htmlmail+="<P style='color:#222;font-size:13px;margin:0'><SPAN style='color:#888'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.listdocs")+"&nbsp;&nbsp;&nbsp;</SPAN><WBR></WBR><br><br>";
		          int i=0;		                  
		          // Entries with an empty document_id_link are resolved by processDownloadFile
		          // through the request id and the latest revision. The others are resolved by
		          // their document id.
		          ArrayList<FileDocument> listFile=getFileList(request_id); 
		          if(!listFile.isEmpty()){
			          for(FileDocument f:listFile){
			        	  htmlmail+= "<STRONG><A href='"+urlsettings+"/ServiceRequest?service=drm&action=DownloadFile&nowriter=true&request_id="+request_id+"&filename="+f.filename+"&link="+f.document_id_link+
				        	  			"&style='color:#20c;white-space:nowrap;text-decoration:none' target=_blank>"+
				        	  			f.filename+"</a></STRONG><br>";
			        	 i++;
			          }
			          
				          if(i>0){
				        	  htmlmail+= "<br><STRONG><a href="+urlsettings+"/ServiceRequest?service=drm&action=DownloadAllFile&nowriter=true&request_id="+request_id+
			        	  			"&style='color:#20c;white-space:nowrap;text-decoration:none' target=_blank>"
			        	  			+lookupResource(environment.getUserProfile().getLocale(), "drm.downloadall")+"</a></STRONG><br>";
				          }
		          }else{
		        	  htmlmail+= "<STRONG>"+lookupResource(environment.getUserProfile().getLocale(), "drm.nodocs")+"</STRONG>";		        	  
		          }		                                  
		          htmlmail+="</TD>"+
		        		  "</TR>"+
		          		  "</TABLE>"+
		        		  "</DIV>";
		    htmlmail+="<TR>"+
		    		"<TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>"+
                        "<P>"+lookupResource(environment.getUserProfile().getLocale(), "drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(environment.getUserProfile().getLocale(), "drm.drm")+"</A></P>";
                         htmlmail+="</TD>"+
		            "</TR>";
		        htmlmail+="</TABLE>"+  
		        	  "</DIV>";
		   htmlmail+="</BODY></html>";					
			   				
		return htmlmail;
	} 
	
	/**
	 * Sets the status of one drm_report row, and closeDocumentFromWorkflow passes "C". Errors are
	 * printed and not reported to the caller.
	 */
	public void updateStatusReport(String document_id,String status){
		Connection con=null;		
	    Statement stmt=null;	    	    
	    
	    try {
	        con=wta.getMainConnection();
	        String query="update drm_report set status=? where report_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, status);
	        pstmt.setString(2, document_id);
	        pstmt.execute();
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	    	
	    }	    
	}
	
	/**
	 * This is the same status update as updateStatusReport, applied to drm_generic_documents by
	 * generic_document_id.
	 */
	public void updateStatusGenericDocument(String document_id,String status){
		Connection con=null;		
	    Statement stmt=null;	    	    
	    
	    try {
	        con=wta.getMainConnection();
	        String query="update drm_generic_documents set status=? where generic_document_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, status);
	        pstmt.setString(2, document_id);
	        pstmt.execute();
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	    	
	    }	    
	}
	
	/**
	 * This is the same status update, applied to drm_report_visit by visit_id.
	 */
	public void updateStatusReportVisit(String document_id,String status){
		Connection con=null;		
	    Statement stmt=null;	    	    
	    
	    try {
	        con=wta.getMainConnection();
	        String query="update drm_report_visit set status=? where visit_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, status);
	        pstmt.setString(2, document_id);
	        pstmt.execute();
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	    	
	    }	    
	}

	/**
	 * This is the same status update, applied to the request itself in drm_requests by request_id.
	 */
	public void updateStatusRequest(String document_id,String status){
		Connection con=null;		
	    Statement stmt=null;	    	    
	    
	    try {
	        con=wta.getMainConnection();
	        String query="update drm_requests set status=? where request_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, status);
	        pstmt.setString(2, document_id);
	        pstmt.execute();
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	    	
	    }	    
	}
	
	/**
	 * This is the same status update, applied to drm_expense_note by expense_id.
	 */
	public void updateStatusExpenceNote(String document_id,String status){
		Connection con=null;		
	    Statement stmt=null;	    	    
	    
	    try {
	        con=wta.getMainConnection();
	        String query="update drm_expense_note set status=? where expense_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, status);
	        pstmt.setString(2, document_id);
	        pstmt.execute();
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	    	
	    }	    
	}
	
	/**
	 * Sets status "C" on each source document named in the request's fromreport, fromvisit,
	 * fromexpense and fromgenericdocuments columns, and then on the request itself. Each update
	 * helper opens its own connection while this one holds its result set open, so two connections
	 * are in use at once.
	 */
	public void closeDocumentFromWorkflow(String request_id){
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rset=null;
	    
	    try {
	        con=wta.getMainConnection();	        
	        String query="select fromreport,fromvisit,fromexpense,fromgenericdocuments from drm_requests where request_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, request_id);
	        rset=pstmt.executeQuery();
	        // Empty or null source columns are skipped, so a request made directly, with no source
	        // document, gets only its own status changed.
	        while(rset.next()){
	        	String fromreport=rset.getString("fromreport");
	        	String fromvisit=rset.getString("fromvisit");
	        	String fromexpense=rset.getString("fromexpense");
	        	String fromgenericdocuments=rset.getString("fromgenericdocuments");
	        	
	        	if(fromreport!=null && !fromreport.equals(""))	        	
	        		updateStatusReport(fromreport,"C");
	        	if(fromvisit!=null && !fromvisit.equals(""))	        		
	        		updateStatusReportVisit(fromvisit,"C");	        	
	        	if(fromexpense!=null && !fromexpense.equals(""))	        		
	        		updateStatusExpenceNote(fromexpense,"C");
	        	if(fromgenericdocuments!=null && !fromgenericdocuments.equals(""))	        		
	        		updateStatusGenericDocument(fromgenericdocuments,"C");
	        	
	        }
	        // This runs even when no request row was found. In that case the update matches
	        // nothing.
	        updateStatusRequest(request_id,"C");
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally {
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}
	    	if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }	    	    	    		
	}	

	/**
	 * One outgoing link of a task: its id, the answer that selects it, and in task_to the task it
	 * leads to.
	 */
	class Link{		
		String link_id;
		String answer_id;
		String task_to;
		
		Link(String link_id,String answer_id,String task_to){		
			this.link_id=link_id;
			this.answer_id=answer_id;
			this.task_to=task_to;		
		}
	}
	/**
	 * One downloadable file. An empty document_id_link means the file belongs directly to the
	 * request. A non-empty one holds a document_id taken from a link table, which the download
	 * handlers use instead of the request id.
	 */
	class FileDocument{
		String filename;
		String document_id_link;
		FileDocument(String filename,String document_id_link){
			this.filename=filename;
			this.document_id_link=document_id_link;
			
		}	
		
	}
	/**
	 * Builds the file list in two passes. The first takes the distinct file names stored under the
	 * request, with empty link ids. The second takes the files attached to the request's source
	 * document, chosen by getRequestType, with their document ids. A name present in both passes
	 * appears twice. An error in either pass returns whatever was collected before it.
	 */
	public ArrayList<FileDocument> getFileList(String request_id){	
	    Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;	    
	    
	    ArrayList<FileDocument> listFile=new ArrayList<FileDocument>();
	    
	    try {
	        con=wta.getMainConnection();	
	        
	        // The max(revision) column is computed but not read here, and the download handlers
	        // pick the latest revision themselves.
	        PreparedStatement pstmt=con.prepareStatement("select distinct filename,max(revision)  from drm_documents where request_id=? group by filename");
	        stmt=pstmt;
	        pstmt.setString(1, request_id);
	        rset=pstmt.executeQuery();
	        
	        while(rset.next()){
	        	String filename=rset.getString("filename");	        	
	        	FileDocument f=new FileDocument(filename, "");
	        	listFile.add(f);	        	
	        }	
	        
	        RequestType rt=getRequestType(request_id);
	        
			if(rt!=null){								
				
				String sql="select drm_documents.document_id,filename from drm_documents,drm_documents_link where drm_documents_link.request_id=? and drm_documents.document_id=drm_documents_link.document_id";
				String sqlParam=rt.request_id;
				// The default query above reads drm_documents_link by request id and covers type
				// C. Each other type swaps in its source document's attachment table and that
				// document's id.
				if(rt.type.equals("D")){
			    	sql=" select drm_documents.document_id,filename from drm_documents,drm_generic_documents_attachments_link where generic_document_id=? and drm_generic_documents_attachments_link.document_id=drm_documents.document_id";
			    	sqlParam=rt.document_id;
			    }else if(rt.type.equals("V")){
			    	sql=" select drm_documents.document_id,filename from drm_documents,drm_report_visit_adddocuments_link where visit_id=? and drm_report_visit_adddocuments_link.document_id=drm_documents.document_id";
			    	sqlParam=rt.document_id;
			    }else if(rt.type.equals("O")){
			    	sql=" select drm_documents.document_id,filename from drm_documents,drm_workorder_adddocuments_link where workorder_id=? and drm_workorder_adddocuments_link.document_id=drm_documents.document_id";
			    	sqlParam=rt.document_id;
			    }else if(rt.type.equals("R")){
			    	sql=" select drm_documents.document_id,filename from drm_documents,drm_report_adddocuments_link where report_id=? and drm_report_adddocuments_link.document_id=drm_documents.document_id";
			    	sqlParam=rt.document_id;
			    }else if(rt.type.equals("E")){	    		    
			    	sql=" select drm_documents.document_id,filename from drm_documents,drm_expense_note_row_documents_link where expense_id=? and drm_expense_note_row_documents_link.document_id=drm_documents.document_id";
			    	sqlParam=rt.document_id;
			    }
				
				// The first result set and statement are closed before the variables are reused,
				// because the finally block can only close the last ones assigned.
				rset.close();
				stmt.close();
				pstmt=con.prepareStatement(sql);
				stmt=pstmt;
				pstmt.setString(1, sqlParam);
				rset=pstmt.executeQuery();
			        
		        while(rset.next()){
		        	String filename=rset.getString("filename");
		        	String document_id=rset.getString("document_id");
		        	FileDocument f=new FileDocument(filename, document_id);
		        	listFile.add(f);
		        }
			}
		        	        
	        
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	        if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	    }	    	    	
	    return listFile;
	}
	
	/**
	 * Streams one stored file as an attachment. The file is exported with lo_export into
	 * drmTempDir/download_<request_id>/<filename>, read back, copied to the response, and the
	 * folder is then deleted. Reading it back relies on the database server and this process
	 * seeing the same path.
	 */
	public void processDownloadFile(HttpServletRequest request, HttpServletResponse response){
		Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    String filename =request.getParameter("filename");
		String request_id = request.getParameter("request_id");
		String link=request.getParameter("link");
		
		FileInputStream in=null;
		OutputStream out=null;
		File tempDirDownload=null;		
		
		try {
			out = response.getOutputStream();
			con=wta.getMainConnection();        
	        
			// The folder name is built from the request_id parameter, so each request gets its own
			// export folder.
			String dir=drmTempDir+"/"+"download_"+request_id;
			tempDirDownload=new File(dir);		
			// deleteOnExit is only a fallback at JVM exit, and it removes the folder only if it is
			// empty by then. The delete call below removes it in normal use.
			tempDirDownload.deleteOnExit();
			if(!tempDirDownload.exists())
				tempDirDownload.mkdir();
			tempDirDownload.setWritable(true, false); // lo_export writes here as the database server's user
			
			String export=dir+"/"+filename;			
		    // Without a link id, the file is picked by name within the request, and the correlated
		    // subquery keeps only its highest revision.
		    String query="select lo_export(file, ?) from drm_documents where filename=? and request_id=? and revision=(select max(revision) from drm_documents d where d.filename=drm_documents.filename and d.request_id=drm_documents.request_id)";
		    String key=request_id;
		    if(link!=null && !(link.equals(""))){
		    	// With a link id, the request id is ignored, and the third placeholder takes the
		    	// document id instead.
		    	query="select lo_export(file, ?) from drm_documents where filename=? and document_id=?";
		    	key=link;
		    }
		    PreparedStatement pstmt=con.prepareStatement(query);
		    stmt=pstmt;
		    pstmt.setString(1, export);
		    pstmt.setString(2, filename);
		    pstmt.setString(3, key);
		    rset=pstmt.executeQuery();
		    
		    // A returned row means the export ran. No row leaves in null, so nothing readable is
		    // opened.
		    if(rset.next()){
		    	in=new FileInputStream(export);			    	
		    }
		    response.setContentType("application/octet-stream");    	
			// The Content-Disposition header puts the requested file name into the browser's save
			// dialog.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			
			IOUtils.fastStreamCopy(in, out);
			if (in != null) in.close();
			// The export folder is removed after each download, so a repeated download exports the
			// file again.
			delete(tempDirDownload);
		}catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			if (in != null) try { in.close(); } catch (Exception exc) {}
			if (rset != null) try { rset.close(); } catch (Exception exc) {}
			if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
			if (con != null) try { con.close(); } catch (Exception exc) {}
		}
	       
	}
	
	/**
	 * Exports every file from getFileList into drmTempDir/downloadall_<request_id>, zips the
	 * folder in memory, deletes the folder and sends the zip. The archive is named drm_ followed
	 * by a yyyyMMddHHmmss timestamp, fourteen digits, plus .zip.
	 */
	public void processDownloadAllFile(HttpServletRequest request, HttpServletResponse response){
		String request_id = request.getParameter("request_id");
		
		Connection con=null;
	    Statement stmt=null;
	    ResultSet rset=null;
	    OutputStream out=null;
	    // A request id that contains / or \ ends the call before any folder is created, and the
	    // response stays empty.
	    if(request_id!=null && (request_id.indexOf('/')>=0 || request_id.indexOf('\\')>=0))
	    	return;
	    
	    String dirt=drmTempDir+"/"+"downloadall_"+request_id;			
		File directory=new File(dirt);
		if(!directory.exists())
			directory.mkdir();
		directory.setWritable(true, false); // lo_export writes here as the database server's user
	    
	    try {	    		    	
	    	ArrayList<FileDocument> listFile=getFileList(request_id);	    			    	
	    					
			out = response.getOutputStream();
			con=wta.getMainConnection();
			
			// Entries with equal file names map to the same path in the folder.
			for(FileDocument f:listFile){
				String path=dirt+"/"+f.filename;
		        String query="select lo_export(file, ?) from drm_documents where request_id=? and filename=? and revision=(select max(revision) from drm_documents d where d.filename=drm_documents.filename and d.request_id=drm_documents.request_id)";
		        // This uses the same two modes as processDownloadFile: the latest revision by
		        // request and name, or a direct document id from a link table.
		        boolean linked=f.document_id_link!=null && !f.document_id_link.equals("");
		        if(linked)
		        	query="select lo_export(file, ?) from drm_documents where filename=? and document_id=?";
		        PreparedStatement pstmt=con.prepareStatement(query);
		        stmt=pstmt;
		        pstmt.setString(1, path);
		        // The placeholder order differs between the two queries, filename and document_id
		        // versus request_id and filename, so each branch binds to match its own SQL.
		        if(linked){
		        	pstmt.setString(2, f.filename);
		        	pstmt.setString(3, f.document_id_link);
		        }else{
		        	pstmt.setString(2, request_id);
		        	pstmt.setString(3, f.filename);
		        }
		        // Only the side effect of lo_export matters here, so the result is closed unread.
		        rset=pstmt.executeQuery();
		        rset.close();
		        pstmt.close();
			}		        	        
	    	
			// The zip is built from whatever the folder actually holds, not from listFile, so only
			// files that were exported end up in the archive.
			byte[] zip=zipFiles(directory,directory.list());
			delete(directory);
			
			String dateformart = "yyyyMMddHHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(dateformart); 
			Calendar date = Calendar.getInstance(); 
			
			String drm_archive="drm_"+sdf.format(date.getTime())+".zip";
			
			response.setContentType("application/zip");    	
			response.setHeader("Content-Disposition", "attachment; filename=\"" + drm_archive + "\"");
			
			out.write(zip);
			out.flush();			
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	        if (rset != null) try { rset.close(); } catch (Exception exc) {}
	        if (con != null) try { con.close(); } catch (Exception exc) {}
	    }
	}
	
	/**
	 * Classifies a request by its first non-empty source column, in the order report (R), visit
	 * (V), expense (E), generic document (D), work order (O). If none is set, it uses C with the
	 * request id itself. It returns null when the request is not found or the query fails.
	 */
	public RequestType getRequestType(String request_id){
		RequestType rt=null;
		Connection con=null;		
	    Statement stmt=null;
	    ResultSet rs=null;
	    try {
	        con=wta.getMainConnection();
	        String query="select * from drm_requests where request_id=?";
	        PreparedStatement pstmt=con.prepareStatement(query);
	        stmt=pstmt;
	        pstmt.setString(1, request_id);
	        rs=pstmt.executeQuery();
	        
	        // If several rows matched, each one overwrites rt, so the last row read is the one
	        // returned.
	        while(rs.next()){
	        	String document_id="";
	        	String type="";
	        	String request_id_r=rs.getString("request_id");	        	
	        	String fromreport=rs.getString("fromreport");
				String fromvisit=rs.getString("fromvisit");
				String fromexpense=rs.getString("fromexpense");
				String fromgenericdocuments=rs.getString("fromgenericdocuments");
				String fromworkorder=rs.getString("fromworkorder");
				
				if(fromreport!=null && !fromreport.equals("")){
					type="R";				
					document_id=fromreport;				
				}				 
				else if(fromvisit!=null && !fromvisit.equals("")){				
					type="V";				
					document_id=fromvisit;
				}else if(fromexpense!=null && !fromexpense.equals("")){				
					type="E";				
					document_id=fromexpense;				
				}else if(fromgenericdocuments!=null && !fromgenericdocuments.equals("")){				
					type="D";				
					document_id=fromgenericdocuments;				
				}else if(fromworkorder!=null && !fromworkorder.equals("")){				
					type="O";				
					document_id=fromworkorder;				
				}
				else{
					// C uses the request_id argument as the document id, so getFileList then reads
					// drm_documents_link by that id.
					type="C";
					document_id=request_id;				
				}
					
				rt=new RequestType(type,document_id,request_id_r);
	        }   
	    }  catch(Exception ex) {
	        ex.printStackTrace();  
	    } finally { 
	    	if (rs != null) try { rs.close(); } catch (Exception exc) {}
	    	if (stmt != null) try { stmt.close(); } catch (Exception exc) {}
	    	if (con != null) try { con.close(); } catch (Exception exc) {}	        
	    }	    
		return rt;
	}
	/**
	 * The classification result: type code, the id of the source document or of the request, and
	 * the request id as stored in the row.
	 */
	class RequestType{		
		String type;
		String document_id;
		String request_id;
		
		RequestType(String type,String document_id,String request_id){		
			this.type=type;
			this.document_id=document_id;
			this.request_id=request_id;		
		}
	 }
	    
    /**
     * Packs the named files of a folder into an in-memory zip. Each file becomes one entry named
     * by its plain file name and is copied in 2048-byte chunks. A null names array, which
     * File.list returns when the path is not a readable folder, throws here.
     */
    private byte[] zipFiles(File directory, String[] files) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		byte bytes[] = new byte[2048];

		for (String fileName : files) {
			FileInputStream fis = new FileInputStream(directory.getPath() + "/" + fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			// Each entry must be opened before its bytes are written and closed before the next
			// one, or the streams would run together.
			zos.putNextEntry(new ZipEntry(fileName));

			int bytesRead;
			while ((bytesRead = bis.read(bytes)) != -1) {
				zos.write(bytes, 0, bytesRead);
			}
			zos.closeEntry();
			bis.close();
			fis.close();
		}

		zos.flush();
		baos.flush();
		// Closing the zip stream writes the archive's central directory. Without it, toByteArray
		// would return an incomplete archive.
		zos.close();
		baos.close();

		return baos.toByteArray();
	}
	
	/**
	 * Encodes a query-string value as UTF-8 form data, so "a b&c" becomes "a+b%26c".
	 * String.valueOf turns null into the text "null". The Java platform always supports UTF-8, so
	 * the catch does not run in practice.
	 */
	private static String encodeParam(String s){
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes a path and everything under it when it exists, by name.
	 */
	public void deleteFile(String tempDir){
	    File dir=new File(tempDir);
	    if(dir.exists()){
	    delete(dir);
	 }
	}

	/**
	 * Deletes a file, or a folder depth-first, and removes the folder only once it is empty. Any
	 * deletion that File.delete refuses is silently left in place, and an exception is printed
	 * instead of thrown.
	 */
	public void delete(File file){
	    try{			
		if(file.exists()){
		    // An empty folder is removed at once. Otherwise each child is deleted by recursion
		    // first.
		    if(file.isDirectory()){		        
		        if(file.list().length==0){
		           file.delete();
		        }else{
		    	   String files[] = file.list();		    	   
		    	   for (String temp : files) {
		    		   File fileDelete = new File(file, temp);		    		   
		               delete(fileDelete);
		    	   }
		           //check the directory again, if empty then delete it
		    	   if(file.list().length==0){
		    		   file.delete();
		           }
		      }
		    }else{		        
		        file.delete();
		    }
		}
	    }catch (Exception ex) {
			ex.printStackTrace(System.out);
		} 
	 }
}
