/*
 * Schedules a recurring job that scans workflow requests in the main database and mails deadline
 * reminders. initialize registers the inner WorkflowTask, and each run selects requests with
 * answer 'C' that are not completed or deleted and fall due within a configured number of days.
 * For each row it picks either a warning before the deadline or an expiry notice, and acts only
 * inside the relevant user's working hours. Recipients come from getUser and getNotifyUsers, the
 * mail is built by sendAutoMailWorkflow, and the row is then flagged so the same notice is not
 * repeated. Each helper opens and closes its own connection.
 */
package com.evvivio.webtop.tasks;

import com.evvivio.webtop.WebTopServiceGeneral;
import com.evvivio.webtop.WebTopTask;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class TasksServiceGeneral extends WebTopServiceGeneral {
	/**
	 * A single task instance is created with the service and reused for every scheduled run.
	 */
	WorkflowTask workflowtask=new WorkflowTask("Workflow Task");
	public void initialize() {
	// The setting is passed as the first of five schedule fields, with all the others '*'; a
	// missing setting falls back to "0".
	String frequency=wta.getMainSetting("tasks","workflow-cron-minutes");
	if(frequency==null) frequency="0";

		schedule(frequency,"*","*","*","*",workflowtask);


	}
	public void stop() {

	}

	class	WorkflowTask extends WebTopTask {

		WorkflowTask(String name) {
			super(name);
		}

		public void execute(TaskExecutionContext context) {
        Connection con=null;
        Statement stmt=null;
		Statement stmt2=null;
        ResultSet rs=null;
        // The value is pasted into the SQL as the day threshold, so it must be numeric text;
        // anything else makes the query fail with an SQLException, which is logged below.
        String pre_allert_days=wta.getMainSetting("tasks","workflow-pre-allert-days");
        if(pre_allert_days==null) pre_allert_days="2";
        try {
            con=wta.getMainConnection();
            stmt=con.createStatement();
			// A second Statement carries the updates, because executing another statement on stmt
			// would close the ResultSet being iterated.
			stmt2=con.createStatement();
			Calendar cnow=Calendar.getInstance();
			int nowyyyy=cnow.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1 in the date literal: in the third month
			// MONTH returns 2 and the literal reads year-3-day.
			int nowmm=cnow.get(Calendar.MONTH);
			int nowdd=cnow.get(Calendar.DAY_OF_MONTH);

			// days is the day field of the interval between date_delivery and today. Rows qualify
			// when days is below the threshold, which includes zero and negative values for due
			// and overdue requests, and when at least one of the two flags is still false. With
			// the default of 2, a delivery one day ahead gives days=1 and is selected.
			String sql="select *,  (DATE_PART('day',date_delivery-{d '"+nowyyyy+"-"+(nowmm+1)+"-"+nowdd+"'})) as days "+
			" from mail_workflow_requests where "+
			" answer='C' and "+
			" (completed is null or completed<>'true') and "+
			" (deleted is null or deleted<>'true') and "+
			" (pre_allerted = false or allerted=false) and "+
			" (DATE_PART('day',date_delivery-{d '"+nowyyyy+"-"+(nowmm+1)+"-"+nowdd+"'})) <"+pre_allert_days+" ";
            rs=stmt.executeQuery(sql);
			while(rs.next()) {
				String id=rs.getString("id");
				String iddomain=rs.getString("iddomain");
				String login=rs.getString("login");
				String subject=rs.getString("subject");
				String delegateTo=rs.getString("delegate_to");
				String requestFrom=rs.getString("request_from");
				boolean pre_allerted=rs.getBoolean("pre_allerted");
				boolean allerted=rs.getBoolean("allerted");
				java.sql.Date d=rs.getDate("date_delivery");
				// The computed column is reused here, so the branch below sees exactly the value
				// the filter tested.
				int days=rs.getInt("days");
				// personalized from
				String from=wta.getDomainSetting(iddomain,"mail.workflow.from");
				if(from==null) from="noreply";
				
				boolean do_pre_allert=false;
				boolean do_allert=false;
				Locale locale=null;
				ArrayList<String> recipients=new ArrayList<String>();
				// first check for pre-allert
				Calendar c = Calendar.getInstance();
				// Only the hour and minute of the current time take part in the working-hours
				// test.
				Time now=new Time(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
				
				
				// A positive days value means the deadline is still ahead, so only the pre-warning
				// applies; zero or negative means due or overdue, so only the expiry notice
				// applies. A row selected only because allerted is false while days>0 does nothing
				// until the deadline passes.
				if(days>0) {
					if(!pre_allerted) {
						// send warning to the login user, or to the delegate if any
						String xlogin=login;
						// A non-blank delegate replaces the login both as recipient and as the
						// source of working hours.
						if(delegateTo!=null && delegateTo.trim().length()>0) xlogin=delegateTo;
						
						Time wst1=getWorkStartTime(xlogin,iddomain);
						Time wst2=getWorkEndTime(xlogin,iddomain);
						
						if(now.isWithin(wst1,wst2)) {
							
							User user=getUser(iddomain,xlogin);
							if(user!=null) {
								locale=user.locale;
								try {
									recipients.add(new InternetAddress(user.email,user.username).toString());
								}catch(Exception exc) {
									TasksService.logger.error("Exception",exc);
								}
							}
							// This is set even when no address was added, so the row below is
							// still flagged as pre-warned with an empty recipient list.
							do_pre_allert=true;
						}
						
					}
				}
				else {
					if(!allerted) {
						// check if we are within working hours
						
						Time wst1=getWorkStartTime(login,iddomain);
						Time wst2=getWorkEndTime(login,iddomain);
						
						
						if(now.isWithin(wst1,wst2)) {
							// login user
							User ulogin=getUser(iddomain,login);
							// request from user
							User urequestfrom=getUser(iddomain,requestFrom);
							// delegate to user
							User udelegate=getUser(iddomain,delegateTo);
							
							// addRecipient skips null users, so an unknown requester or delegate
							// adds nobody; duplicates are kept, so a user found twice is listed
							// twice.
							addRecipient(recipients,ulogin);
							addRecipient(recipients,urequestfrom);
							addRecipient(recipients,udelegate);
							
							
							// notify other users: ND when delegated, NT otherwise, NF for the requester
							if(ulogin!=null) {
								// The ND/NT choice depends on whether the delegate resolved to a
								// user, not merely on whether delegate_to is set.
								if(udelegate!=null) {
									// only from ND
									for(User nlogin:getNotifyUsers(iddomain,ulogin.login,"ND") ) {
										addRecipient(recipients,nlogin);
									}
									
								}
								else {
									// from NT
									for(User nlogin:getNotifyUsers(iddomain,ulogin.login,"NT") ) {
										addRecipient(recipients,nlogin);
									}
								}
							}
							if(urequestfrom!=null) {
								for(User nrequestfrom:getNotifyUsers(iddomain,urequestfrom.login,"NF") ) {
									addRecipient(recipients,nrequestfrom);
								}
							}
							// The mail language follows the login user; if that user was not
							// found, locale stays null.
							if(ulogin!=null) locale=ulogin.locale;
							do_allert=true;
							
						}
						
					}
				}
				
				if(do_allert || do_pre_allert) {
					String[] tos=new String[recipients.size()];
					// The two flags come from exclusive branches, so only one of them can be true,
					// and it picks which column gets set.
					boolean sent=sendAutoMailWorkflow(locale,from,recipients.toArray(tos),days,subject);
					// The flag is set when the mail was sent or there was no recipient. If sending
					// fails, the row is selected again on a later run.
					if(sent || tos.length==0) stmt2.executeUpdate("update mail_workflow_requests set "+(do_pre_allert?"pre_allerted":"allerted")+"=TRUE where id="+id);
				}
				
				
			}
        }catch(SQLException exc) {
            TasksService.logger.error("Exception",exc);
        }
        finally {
            // Resources are closed in reverse order of opening, and each close error is swallowed
            // so the remaining ones are still released.
            if(rs!=null) try { rs.close(); }catch(Exception exc) {}
			if(stmt2!=null) try { stmt2.close(); }catch(Exception exc) {}
            if(stmt!=null) try { stmt.close(); }catch(Exception exc) {}
            if(con!=null) try { con.close(); }catch(Exception exc) {}
        }

		}
	}

	/**
	 * Formats the user as an address with the username as personal name; if building the address
	 * throws, the error is logged and the user is left out.
	 */
	private void addRecipient(ArrayList<String> recipients,User user) {
		if(user!=null) {
			try {
				recipients.add(new InternetAddress(user.email,user.username).toString());
			}catch(Exception exc) {
				TasksService.logger.error("Exception",exc);
			}
		}
	}

	/**
	 * Builds and sends one HTML notice, choosing the warning texts when days>0 and the expiry
	 * texts otherwise. It returns true only if sendHtmlMessage returns without throwing. Any
	 * exception, such as a missing resource or an encoding failure, yields false, so the caller
	 * leaves the row unflagged.
	 */
	protected boolean sendAutoMailWorkflow(Locale locale,String from,String[] recipients,int days,String tasksubject)
	{
    try {
		  String subject=null;
		  String plainsubject=null;
		  if(days>0) plainsubject=lookupResource(locale,"mailworkflow.auto_warning_subject");
		  else plainsubject=lookupResource(locale,"mailworkflow.auto_expired_subject");
		  // MimeUtility.encodeText makes non-ASCII header text RFC 2047 compliant, while the
		  // unencoded form is kept for the HTML body heading.
		  subject=MimeUtility.encodeText(plainsubject);
		  
			String mailtext=null;
		  // The task subject is escaped because it goes into HTML: it is argument {0} in both
		  // messages, and the warning also receives days as {1}.
		  String htmlsubject=htmlEncode(tasksubject);
		  if(days>0) mailtext=MessageFormat.format(lookupResource(locale,"mailworkflow.auto_warning_message"),htmlsubject,days);
		  else mailtext=MessageFormat.format(lookupResource(locale,"mailworkflow.auto_expired_message"),htmlsubject);
		  String text=getHtmlAutoMailWorklowMessage(plainsubject,mailtext,days);

      wta.sendHtmlMessage(from,recipients,null,null,subject,text);
      return true;
    }
    catch(Exception ex) { TasksService.logger.error("Exception",ex); }
    return false;
    }

	/**
	 * Null in gives null out. For example, "a<b" becomes "a&lt;b".
	 */
	private static String htmlEncode(String s) {
		if(s==null) return null;
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();++i) {
			char ch=s.charAt(i);
			switch(ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// A numeric reference is used for the apostrophe because HTML 4 has no &apos;
				// entity.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Colors the heading orange for a warning (days>0) and red otherwise; subject and text are
	 * inserted as given, so any user text must be escaped beforehand, as sendAutoMailWorkflow does
	 * for the task subject.
	 */
	protected String getHtmlAutoMailWorklowMessage(String subject,String text,int days)
	{
		 String color=null;
		 if(days>0) color="orange";
		 else color="red";
		String htmlmail="<html><BODY>";
		htmlmail+="<DIV style='width:95%;'>";
		htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:0px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
		htmlmail+="<TR><TD>";
		htmlmail+="<DIV style='padding:2px'>";
		htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";

		htmlmail+="<BR></DIV><H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:"+color+"'>"+subject+"</H3>";
		htmlmail+="<H1 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:13px;font-weight:plain;color:black'>"+text+"</H1>";
		return htmlmail;
	}
	
	/**
	 * Returns null when either key is null, when no user whose type is not 'G' matches, or when
	 * the query fails; the locale comes from the stored language and country columns.
	 */
	protected User getUser(String iddomain, String login) {
		if(login==null || iddomain==null) return null;
		Connection con=null;
      PreparedStatement stmt=null;
      ResultSet rs=null;
		User user=null;
      try {
        con=wta.getMainConnection();
        stmt=con.prepareStatement("select username,email,language,country from users where user_type<>'G' and login=? and iddomain=?");
        stmt.setString(1,login);
        stmt.setString(2,iddomain);
        rs=stmt.executeQuery();
        if(rs.next()) {
			user=new User(login,rs.getString("username"),rs.getString("email"),new Locale(rs.getString("language"),rs.getString("country")));
		}

      }catch(SQLException exc) {
        TasksService.logger.error("Exception",exc);
      }
      finally {
        if(rs!=null) try { rs.close(); }catch(Exception exc) {}
        if(stmt!=null) try { stmt.close(); }catch(Exception exc) {}
        if(con!=null) try { con.close(); }catch(Exception exc) {}
      }
		return user;
	}
	/**
	 * Joins the mail_workflow_users entries for this login and mode to the users in the same
	 * domain. It always returns an array, which is empty when nothing matches or the query fails,
	 * so callers can loop without a null check.
	 */
	protected User[] getNotifyUsers(String iddomain, String login,String mode) {
		Connection con=null;
      PreparedStatement stmt=null;
      ResultSet rs=null;
		User[] users=null;
      try {
        con=wta.getMainConnection();
        stmt=con.prepareStatement("select users.username,users.email,users.language,users.country  from mail_workflow_users, users where mail_workflow_users.iddomain=users.iddomain and mail_workflow_users.login=users.login and "+
									"  mail_workflow_users.iddomain=? and mail_workflow_users.login=? and mode=?");
        stmt.setString(1,iddomain);
        stmt.setString(2,login);
        stmt.setString(3,mode);
        rs=stmt.executeQuery();
        ArrayList<User> ausers=new ArrayList<User>();
        while(rs.next()) {
			ausers.add(new User(login,rs.getString("username"),rs.getString("email"),new Locale(rs.getString("language"),rs.getString("country"))));
		}
		users=new User[ausers.size()];
		users=ausers.toArray(users);
      }catch(SQLException exc) {
        TasksService.logger.error("Exception",exc);
      }
      finally {
        if(rs!=null) try { rs.close(); }catch(Exception exc) {}
        if(stmt!=null) try { stmt.close(); }catch(Exception exc) {}
        if(con!=null) try { con.close(); }catch(Exception exc) {}
      }
		if(users==null) return new User[0];
		return users;
	}
	
	/**
	 * The setting is expected as H:MM, so "9:00" splits into hour 9, minute 0; text without a
	 * colon or with non-digits throws a runtime exception, which execute does not catch because it
	 * handles only SQLException.
	 */
	protected Time getWorkStartTime(String login,String iddomain) {
		String stime= wta.getSettingsManager().getUserSetting(iddomain, "calendar", login, "hourstartworkday");
		if(stime==null) stime="9:00";
		String[] vtime=stime.split(":");
		Time t=new Time(Integer.parseInt(vtime[0]),Integer.parseInt(vtime[1]));
		return t;
	}
	
	protected Time getWorkEndTime(String login,String iddomain) {
		String stime= wta.getSettingsManager().getUserSetting(iddomain, "calendar", login, "hourendworkday");
		if(stime==null) stime="18:00";
		String[] vtime=stime.split(":");
		Time t=new Time(Integer.parseInt(vtime[0]),Integer.parseInt(vtime[1]));
		return t;
	}
	
	class	Time {
		int minute;
		int hour;
		Time(int h,int m) {
			minute=m;
			hour=h;
		}
		
		/**
		 * Compares by hour first: on t1's hour the minute must be at least t1's minute, on t2's
		 * hour at most t2's minute, and any hour strictly between passes. For 9:00–18:00, 18:00 is
		 * inside while 18:01 and 8:59 are outside.
		 */
		boolean isWithin(Time t1,Time t2) {
			if(hour==t1.hour) return (minute>=t1.minute);
			else if(hour==t2.hour) return (minute<=t2.minute);
			else if(hour>t1.hour && hour<t2.hour) return true;
			else return false;
		}
	}
	class User {
		String login;
		String username;
		String email;
		Locale locale;
		
		User(String login,String username,String email,Locale locale) {
			this.login=login;
			this.username=username;
			this.email=email;
			this.locale=locale;
		}
	}

}
