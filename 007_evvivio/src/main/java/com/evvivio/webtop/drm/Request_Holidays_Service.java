/*
 * Runs the workflow for holiday, permit and extra-hours requests stored in
 * drm_timetable_requests_holiday. It creates requests and imports their staged attachments, lists
 * them with filters, records cancel requests and their outcome, updates status and approval, and
 * mails the responsible person or the requester. Most database methods take their own connection
 * from the domain and close it in finally; they print exceptions and report the result through a
 * success flag instead of throwing. The usual order is saveRequestHoliday then
 * sendMailHoliday(holiday_id) for a new request, and saveEditRequestHoliday then
 * sendMailApprovedHoliday(holiday_id) for a decision, which may also add or delete a calendar
 * event.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.drm_timetable.utils.Validator;
import com.evvivio.webtop.mail.MailService;
import com.evvivio.webtop.mail.SimpleMessage;
import com.evvivio.webtop.util.HtmlToText;
import com.evvivio.webtop.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Codes used throughout: type H, P or E; status O for open or C for closed, other statuses
 * resolved through Status; request_cancel R when cancellation is asked for, then C if confirmed or
 * N if not.
 */
public class Request_Holidays_Service {

	/**
	 * Source of the user profile (domain, login, locale, e-mail) read on every call, so results
	 * depend on the session that built this service.
	 */
	private Environment env;
	private WebTopApp wta = null;
	private WebTopDomain wtd = null;
	private WebTopSession wts = null;
	/**
	 * Root of the per-user upload staging directories, read once from the domain setting
	 * drm.tmpdir; saveRequestsHolidaysDocuments appends the rest of the path.
	 */
	private String drmTempDir = null;

	/**
	 * Package-private; caches app, domain and session from the environment so later calls use that
	 * domain's connections and that session's mail service.
	 */
	Request_Holidays_Service(Environment env) {
		this.env = env;
		this.wta = env.getWebTopApp();
		this.wtd = env.getWebTopDomain();
		this.wts = env.getWebTopSession();
		this.drmTempDir = env.getWebTopDomain().getSetting("drm.tmpdir");
	}

	/**
	 * Binds each value positionally with Types.OTHER, so the server infers the type from the
	 * column or operator it meets, for example a text date compared with date_from or "true"
	 * written to approved. The number of values must equal the number of '?' markers.
	 */
	private static PreparedStatement prepare(Connection con, String sql, String... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i], Types.OTHER);
		}
		return ps;
	}

	/**
	 * Reads the drm_timetable flag_before_date setting for the user's domain; null or empty
	 * becomes "false", so the client always receives a string, and success is always true.
	 */
	public JsonObject getRequestHolidaySetting() {
		JsonObject sout = new JsonObject();
		String flag = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable","flag_before_date");
		if (flag == null || flag.equals("")) {
			flag = "false";
		}
		sout.addProperty("success",true);
		sout.addProperty("flag_before_date",flag);
		return sout;
	}
	
	/**
	 * Returns the three fixed request types H, P and E with labels localized for the user, under
	 * the key "gettypeholidays".
	 */
	public JsonObject searchTypeHolidays(String find) {
		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();
		
		if (find != null && find.trim().equals("")) {
			find=null;
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", "H");
		c.addProperty("value",Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.holidays"));
		
		JsonObject s = new JsonObject();
		s.addProperty("id", "P");
		s.addProperty("value", Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.permit"));
		
		JsonObject e = new JsonObject();
		e.addProperty("id", "E");
		e.addProperty("value", Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.extra"));

		array.add(c);
		array.add(s);
		array.add(e);
		
		sout.add("gettypeholidays",array);
		return sout;
	}
	
	/**
	 * The ids "true", "false" and "all" match the approved filter of getHolidays, where "all"
	 * drops that condition.
	 */
	public JsonObject getApproved() {
		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();

		JsonObject c = new JsonObject();
		c.addProperty("id","true");
		c.addProperty("value", Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.approved"));

		JsonObject s = new JsonObject();
		s.addProperty("id","false");
		s.addProperty("value", Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.notapproved"));
		
		JsonObject a = new JsonObject();
		a.addProperty("id","all");
		a.addProperty("value", Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.all"));

		array.add(c);
		array.add(s);
		array.add(a);

		sout.add("getapproved", array);
		return sout;
	}
	
	/**
	 * Inserts one request with a new id, the responsible's e-mail looked up from the login,
	 * approved fixed to 'false' and date_request set to now(), then imports any staged
	 * attachments. The returned success is the attachment step's result; an exception before it
	 * leaves success false and holiday_id empty.
	 */
	public JsonObject saveRequestHoliday(String type,String responsible,
		String datefrom,String dateto,String hfrom,String hto,String status,String note,String pname) {
		
		JsonObject sout = new JsonObject();
		Connection con=null;
		PreparedStatement stmt=null;
		boolean success=false;
		
		// A missing status defaults to "O", which getHolidays shows with the drm.open label.
		if (status==null || status.equals("")) {
			status="O"; //open
		}
		String holiday_id="";
		try{
			con=wtd.getConnection();
			
			// The id is taken before the insert so the same value can key the attachment rows and
			// be returned to the client.
			holiday_id=SequenceDb.getDrmRquestHolidayId(con);
			String email=User.getUserMail(responsible,env.getUserProfile().getIDDomain(),env);
			
			String query="insert into drm_timetable_requests_holiday (";
			query+="holiday_id,";
			query+="iddomain,";
			query+="login,";
			query+="type,";
			query+="responsible,";
			query+="email_responsible,";
			query+="date_from,";
			query+="date_to,";
			query+="h_from,";
			query+="h_to,";
			query+="status,";
			query+="approved,";
			query+="date_request,";
			query+="note ";
			query+=")values(";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="?,";
			query+="'false',";
			query+="now(),";
			query+="?";
			query+=")";
			// Twelve values bound in the order of the column list; approved and date_request are
			// literals in the SQL and take no parameter.
			stmt=prepare(con,query,holiday_id,env.getUserProfile().getIDDomain(),env.getUserProfile().getUser(),
					type,responsible,email,datefrom,dateto,hfrom,hto,status,note);
			stmt.execute();
			stmt.close();
			success=true;
			// Overwrites the insert's true with the attachment result, so a failed import reports
			// false although the request row already exists.
			success=saveRequestsHolidaysDocuments(holiday_id,pname);
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		sout.addProperty("holiday_id", holiday_id);
		return sout;
	}
	
	/**
	 * Imports every file of the staging directory drmTempDir/pname_domain_user as a large object
	 * row tied to holiday_id, then deletes the directory. For drmTempDir "/tmp/drm", pname "p1",
	 * domain "d1" and user "u1" the directory is "/tmp/drm/p1_d1_u1".
	 */
	public boolean saveRequestsHolidaysDocuments(String holiday_id,String pname){
		boolean success=false;
		String id="";
		String path="";
		String directorySave=drmTempDir+"/"+pname+"_"+env.getUserProfile().getIDDomain()+"_"+env.getUserProfile().getUser();
		PreparedStatement stmt=null;
		Connection con = null;
		try {
			System.out.println("dir="+directorySave);
			File dir = new File(directorySave);
			
			// If the upload directory exists.
			if (dir.exists()) {
				// We retrieve the files.
				File[] files = dir.listFiles();
				// One connection serves the whole loop; each file gets its own document id from
				// the sequence.
				con=wtd.getConnection();
				for (File f : files) {
					path=directorySave+"/"+f.getName();
					System.out.println("path="+path);
					id=SequenceDb.getDrmHolidaysDocumentsId(con);
					// lo_import with a path argument runs on the database server, so the path must
					// be readable by the database server process, not only by this JVM.
					String sql = "INSERT INTO drm_timetable_requests_holiday_adddocuments (holiday_document_id,file,filename,holiday_id,revision) values (?,lo_import(?),?,?,now())";
					// Closes the statement of the previous iteration before the variable is
					// reused.
					if(stmt!=null) try{stmt.close();}catch(Exception exc){}
					stmt = prepare(con, sql, id, path, f.getName(), holiday_id);
					stmt.executeUpdate();
				}
			}
			// Runs after the loop; if an insert throws, control jumps to the catch, the directory
			// is kept and false is returned.
			FileUtil.deleteFile(directorySave);
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		return success;
	}

	/**
	 * Mails the responsible about a new or cancelled request. The subject is drm.request, the
	 * drm.cancel_m word only when request_cancel is "R", then the type label; for type "P" with
	 * "R" it reads drm.request, drm.cancel_m, drm.permit. The label stays drm.holidays for H or
	 * any other code. No try block here, so exceptions reach the caller.
	 */
	public boolean sendMailHoliday(String type,String responsible,
					String email_responsible,String datefrom,String dateto,String hfrom,String hto,
					String iddomain,String request_cancel,String login,String note) {
		boolean success=false;

		// The requester's login becomes a display name for the message body.
		String user=User.getUsername(login,env);
		String typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.holidays");
		
		if (type!=null && type.equals("P")) {
			typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.permit");
		}else if (type!=null && type.equals("E")) {
			typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.extra");
		}

		String cancel="";
		if (request_cancel!=null && !request_cancel.equals("") && request_cancel.equals("R")) {
			cancel=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.cancel_m")+" ";
		}

		String subject=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.request") +" "+ cancel + typeRequest;
		MessageHoliday mh=new MessageHoliday(env);
		String message=mh.createMessageMailHoliday(type,user,datefrom,dateto,hfrom,hto,request_cancel,note);
		// The sender is the session user's address, and the only recipient is email_responsible.
		MailService ms=(MailService)wts.getServiceByName("mail");
		SimpleMessage smsg=new SimpleMessage(999999);
		smsg.setSubject(subject);

		smsg.setTo(email_responsible);

		// A plain-text alternative is derived from the unescaped HTML so the mail carries both
		// parts.
		String simpletext=HtmlToText.convert(Utils.htmlunescapesource(message));
		smsg.setContent(message, simpletext, "text/html");
		ms.sendMsg(env.getUserProfile().getEmailAddress() ,smsg ,null);
		success=true;
		
		return success;
	}
	
	/**
	 * Reloads the stored request, with dates formatted dd-mm-yyyy for the message, and passes its
	 * fields to the overload above. Success is true once the query runs, even when no row matches
	 * and no mail goes out; a mail failure is caught here and reported as false.
	 */
	public JsonObject sendMailHoliday(String holiday_id) {
		JsonObject sout=new JsonObject();
		boolean success=false;
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rset=null;
		try {
			con=wtd.getConnection();
			String query="select type,iddomain,responsible,email_responsible,"+ 
						"to_char(date_from,'dd-mm-yyyy') as date_from,to_char(date_to,'dd-mm-yyyy') as date_to,"+
						"h_from,h_to,login,request_cancel,note ";
			query+=" from drm_timetable_requests_holiday ";
			query+=" where holiday_id=?";
			stmt=prepare(con,query,holiday_id);
			rset=stmt.executeQuery();
			if(rset.next()) {
				String type=rset.getString("type");
				String responsible=rset.getString("responsible");
				String email_responsible=rset.getString("email_responsible");
				String date_from=rset.getString("date_from");
				String date_to=rset.getString("date_to");
				String h_from=rset.getString("h_from");
				String h_to=rset.getString("h_to");
				String iddomain=rset.getString("iddomain");
				String request_cancel=rset.getString("request_cancel");
				String login=rset.getString("login");
				String note=rset.getString("note");
				sendMailHoliday(type,responsible,email_responsible,date_from,date_to,h_from,h_to,iddomain,request_cancel,login,note);
			}
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		return sout;
	}

	/**
	 * Lists requests visible to nominative in the session domain, adding one condition per
	 * non-empty filter. The params list grows in step with each appended '?', so the order of the
	 * if-blocks must match the order of the markers. Dates come back as "year,month,day" strings
	 * without leading zeros and each row carries localized labels next to its raw codes.
	 */
	public JsonObject getHolidays(String type,String datefrom,String hfrom,String dateto,String hto,
			String status,String approved,String nominative) {
		Connection con=null;
		PreparedStatement stmt=null;
		JsonObject sout=new JsonObject();
		JsonArray array=new JsonArray();
		ResultSet rset=null;
		boolean success=false;
		
		try {
			
			// The mail address matches requests where nominative is the responsible; without one
			// the session user's address is used.
			String email=User.getUserMail(nominative,env.getUserProfile().getIDDomain(),env);
			String query_responsible="";
			
			//if no e-mail is found for nominative use the session user's one
			if (email==null || email.equals("")) {
				email=User.getUserMail(env.getUserProfile().getUser(),env.getUserProfile().getIDDomain(),env);
			}
			// A responsible also sees requests whose responsible is any responsible of the session
			// domain whose status is null or not 'D'.
			if (Responsible.isResponsible(nominative,env)) {

				query_responsible=" or responsible in (select login_responsible from drm_responsible where iddomain=? and (status is null or status!='D'))";

			}
			String query="select drm_timetable_requests_holiday.holiday_id,type,login,iddomain,responsible,email_responsible,status,to_char(date_from,'yyyy-mm-dd') as date_from,h_from,to_char(date_to,'yyyy-mm-dd') as date_to,"+
					"h_to,approved,to_char(date_request,'yyyy-mm-dd') as date_request,request_cancel,note "+
					"from drm_timetable_requests_holiday "+
					"where (login=? or email_responsible=? "+query_responsible+" ) "+
					"and iddomain=?";
			List<String> params=new ArrayList<String>();
			params.add(nominative);
			params.add(email);
			// The subquery's domain value is added only when the subquery is present, before the
			// outer iddomain, to keep parameter order aligned.
			if (!query_responsible.equals("")) {
				params.add(env.getUserProfile().getIDDomain());
			}
			params.add(env.getUserProfile().getIDDomain());

			if (type !=null && !type.equals("")) {
				query+=" and type=? ";
				params.add(type);
			}
			if (datefrom!=null && !datefrom.equals("")) {
				// Keeps the first ten characters, the date part of a value that carries a time
				// suffix; a shorter string throws, and the method returns an empty list with
				// success false.
				datefrom=datefrom.substring(0,10);
				query+=" and date_from>=?";
				params.add(datefrom);
			}
			if (dateto!=null && !dateto.equals("")) {
				dateto=dateto.substring(0,10);
				query+=" and date_to<=?";
				params.add(dateto);
			}
			if (hfrom!=null && !hfrom.equals("")) {
				query+=" and h_from>=?";
				params.add(hfrom);
			}
			if (hto!=null && !hto.equals("")) {
				query+=" and h_to<=?";
				params.add(hto);
			}

			// Status "T" and approved "all" mean no filter for that field.
			if (status!=null && !status.equals("") && !status.equals("T")) {
				query+=" and status=?";
				params.add(status);
			}
			if (approved!=null && !approved.equals("") && !approved.equals("all")) {
				query+=" and approved=?";
				params.add(approved);
			}
			con=wtd.getConnection();
			stmt=prepare(con,query,params.toArray(new String[0]));
			System.out.println("query="+query);
			rset=stmt.executeQuery();
			while(rset.next()) {
				// date_from is yyyy-mm-dd from to_char, so characters 0-4, 5-7 and 8 onward hold
				// year, month and day; parsing drops leading zeros, and month "03" with day "05"
				// is emitted as 3 and 5.
				int yyyy_from=Integer.parseInt(rset.getString("date_from").substring(0,4));
				int mm_from=Integer.parseInt(rset.getString("date_from").substring(5,7));
				int dd_from=Integer.parseInt(rset.getString("date_from").substring(8));
				
				int yyyy_to=Integer.parseInt(rset.getString("date_to").substring(0,4));
				int mm_to=Integer.parseInt(rset.getString("date_to").substring(5,7));
				int dd_to=Integer.parseInt(rset.getString("date_to").substring(8));
				
				int yyyy_date_request=Integer.parseInt(rset.getString("date_request").substring(0,4));
				int mm_date_request=Integer.parseInt(rset.getString("date_request").substring(5,7));
				int dd_date_request=Integer.parseInt(rset.getString("date_request").substring(8));
				
				JsonObject gt = new JsonObject();
				
				String holiday_id=rset.getString("holiday_id");
				String type_r=rset.getString("type");
				String responsible=rset.getString("responsible");
				String email_responsible=rset.getString("email_responsible");
				rset.getString("iddomain");
				String h_to=rset.getString("h_to");
				String h_from=rset.getString("h_from");
				String approved_r=rset.getString("approved");
				String login=rset.getString("login");
				String request_cancel=rset.getString("request_cancel");
				String note=rset.getString("note");
				
				gt.addProperty("holiday_id",holiday_id);
				gt.addProperty("type_id",type_r);
				// type_id keeps the raw code while type gets the localized label; an unknown code
				// is shown as it is.
				if(type_r!=null && type_r.equals("P")){
					type_r=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.permit");
				}else if(type_r!=null && type_r.equals("H")){
					type_r=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.holidays");
				}else if(type_r!=null && type_r.equals("E")){
					type_r=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.extra");
				}
				String user=User.getUsername(login,env);
				gt.addProperty("from",user);	
				gt.addProperty("date_from",yyyy_from+","+mm_from+","+dd_from+"");
				gt.addProperty("date_to",yyyy_to+","+mm_to+","+dd_to+"");
				
				gt.addProperty("date_request",yyyy_date_request+","+mm_date_request+","+dd_date_request+"");
				
				gt.addProperty("h_to",h_to);
				gt.addProperty("h_from",h_from);
				String st=rset.getString("status");
				
				gt.addProperty("status_id",st);
				gt.addProperty("login",login);
				// O and C have their own labels; any other code, including null, goes through
				// Status.getStatusValue.
				if (st!=null && st.equals("O")){
					st=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.open");
				}else if (st!=null && st.equals("C")){
					st=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.close");
				}else {
					st=Status.getStatusValue(st,env);
				}				

				gt.addProperty("status",st);
				gt.addProperty("type",type_r);
				gt.addProperty("approved",approved_r);
				gt.addProperty("responsible",responsible);
				gt.addProperty("request_cancel",request_cancel);
				gt.addProperty("username_responsible",User.getUsername(responsible,env));
				boolean isResposibile=false;
				// Compares the row's responsible e-mail with the session user's address, not with
				// nominative's.
				if (email_responsible!=null && email_responsible.equals(env.getUserProfile().getEmailAddress())) {
					isResposibile=true;
				}
				gt.addProperty("isResponsible",isResposibile);
				gt.addProperty("note",note);
				// Runs a separate query with its own connection for each row returned.
				gt.addProperty("attachments",existAttachments(holiday_id));
				array.add(gt);
			}
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(rset!=null) try{rset.close();}catch(Exception exc){}
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.add("getsearchrequestholiday",array);
		sout.addProperty("success",success);
		
		return sout;
	}
	
	
	/**
	 * Reports whether any document row references holiday_id. The EXISTS value is the same on
	 * every outer row, so the first row is enough; if the documents table has no rows at all the
	 * query returns nothing and the result stays false.
	 */
	public boolean existAttachments(String holiday_id) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean exist = false;
		try {
			con = wtd.getConnection();
			String query = "select exists(select holiday_document_id from drm_timetable_requests_holiday_adddocuments where holiday_id=?) as exist from drm_timetable_requests_holiday_adddocuments";
			stmt = prepare(con, query, holiday_id);
			rset = stmt.executeQuery();
			if (rset.next()) {
				exist = rset.getBoolean("exist");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if (rset != null) try {rset.close();} catch(Exception exc) {}
			if (stmt != null) try {stmt.close();} catch(Exception exc) {}
			if(con != null) try{con.close();}catch(Exception exc) {}
		}
		return exist;
	}
	
	/**
	 * Marks the request with request_cancel 'R'. No check that a row matched, so an unknown id
	 * still returns success true.
	 */
	public JsonObject requestCancelHoliday(String holiday_id) {
		JsonObject sout=new JsonObject();
		boolean success=false;
		Connection con=null;
		PreparedStatement stmt=null;
		try{
			con=wtd.getConnection();
			String query="update drm_timetable_requests_holiday set";
			query+=" request_cancel='R'";
			query+=" where holiday_id=?";
			stmt=prepare(con,query,holiday_id);
			stmt.execute();
			stmt.close();
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		return sout;
	}
	
	//confirm or reject a cancel request
	public JsonObject confirmCancelHoliday(String holiday_id,String confirm) {
		Connection con=null;
		PreparedStatement stmt=null;
		JsonObject sout=new JsonObject();
		boolean success=false;
		try {
			con=wtd.getConnection();
			// Any value other than the exact string "true", null included, records "N"; the SQL
			// receives only one of these two fixed letters.
			String request_cancel="N";
			if (confirm!=null && confirm.equals("true")) {
				request_cancel="C";	//Confirm
			}
			String query="update drm_timetable_requests_holiday set request_cancel='"+request_cancel+"' where holiday_id=?";
			stmt=prepare(con,query,holiday_id);
			stmt.executeUpdate();
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		return sout;
	}

	/**
	 * Writes only status and approved for holiday_id, then imports attachments staged under pname.
	 * The returned success is the attachment step's result; status and holiday_id are echoed for
	 * the client.
	 */
	public JsonObject saveEditRequestHoliday(
			String type,String datefrom,String dateto,
			String hfrom,String hto,String status,String approved,
			String holiday_id,String pname) {
		JsonObject sout=new JsonObject();
		Connection con=null;
		PreparedStatement stmt=null;
		boolean success=false;
		
		try{
			con=wtd.getConnection();
			String query="update drm_timetable_requests_holiday set ";
			query+=" status=?,";
			query+=" approved=?";
			query+=" where ";
			query+=" holiday_id=?";
			// Bound as OTHER, an approved value of "true" or "false" is cast by the server to the
			// column's type.
			stmt=prepare(con,query,status,approved,holiday_id);
			stmt.execute();
			stmt.close();
			success=true;
			success=saveRequestsHolidaysDocuments(holiday_id,pname);
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		sout.addProperty("status", status);
		sout.addProperty("holiday_id", holiday_id);
		return sout;
	}
	
	/**
	 * After Responsible.updateResponsible, reloads the request and acts on request_cancel. For C
	 * or N it deletes the calendar event only on C with integration on and a stored event_id, then
	 * mails the outcome; otherwise, null or R included, it adds a calendar event when integration
	 * is on and mails the decision. Only integrate_calendar "true" enables calendar work.
	 */
	public JsonObject sendMailApprovedHoliday(String holiday_id) {
		JsonObject sout=new JsonObject();
		boolean success=false;
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rset=null;
		try {
			con=wtd.getConnection();
			Responsible.updateResponsible(holiday_id,env);
			String query="select type,approved,iddomain,login,responsible,email_responsible,"+ 
						"to_char(date_from,'dd-mm-yyyy') as date_from,to_char(date_to,'dd-mm-yyyy') as date_to,"+
						"h_from,h_to,user,request_cancel,event_id,note ";
			query+=" from drm_timetable_requests_holiday ";
			query+=" where holiday_id=?";
			stmt=prepare(con,query,holiday_id);
			rset=stmt.executeQuery();
			if(rset.next()) {
				String type=rset.getString("type");
				String responsible=rset.getString("responsible");
				String email_responsible=rset.getString("email_responsible");
				String date_from=rset.getString("date_from");
				String date_to=rset.getString("date_to");
				String h_from=rset.getString("h_from");
				String h_to=rset.getString("h_to");
				String iddomain=rset.getString("iddomain");
				String login=rset.getString("login");
				String approved=rset.getString("approved");
				String request_cancel=rset.getString("request_cancel");
				String event_id=rset.getString("event_id");
				String note=rset.getString("note");
				
				String integrate_calendar_name=wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable","calendar_timetable");
				
				// An empty calendar name is stored as "WebTop" in the domain settings and also
				// used for this call.
				if (Validator.IsNullString(integrate_calendar_name)) {
					setDomainSettings(env.getUserProfile().getIDDomain(),"drm_timetable","calendar_timetable","WebTop");
					integrate_calendar_name="WebTop"; //DEFAULT
				}
				
				String integrate_calendar=IntegrationSettings.getIntegrationSettings("T","integrate_calendar",env);
				
				if (request_cancel!=null && !request_cancel.equals("R") &&
						(request_cancel.equals("C") || request_cancel.equals("N"))) { //CONFIRM or NOT CONFIRM
					//if integrate calendar eliminare l'evento
					if (integrate_calendar!=null && integrate_calendar.equals("true") &&
							event_id!=null && !event_id.equals("") && request_cancel.equals("C")) { //se vuoto non c'e' l'evento se Confirm
						CalendarManage.deleteEventHolidayInCalendar(event_id,env);
					}
					sendMailApprovedHoliday(type,responsible,email_responsible,date_from, date_to,h_from,h_to,login,iddomain,approved,request_cancel,note);
				}else  {
					if (integrate_calendar!=null && integrate_calendar.equals("true")) {	//add the event to the calendar
						CalendarManage.addEventHolidayInCalendar(type,login,iddomain,date_from,date_to,h_from,h_to,holiday_id,env,integrate_calendar_name);
					}
					sendMailApprovedHoliday(type,responsible,email_responsible,date_from, date_to,h_from,h_to,login,iddomain,approved,request_cancel,note);
				}
			}
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
		sout.addProperty("success", success);
		return sout;
	}
	
	/**
	 * Mails the requester, and the staff department address when it is set and valid, about the
	 * decision. Unlike the request mail, the cancel word appears only for request_cancel "C". The
	 * requester's address comes from login and iddomain; any failure, such as an unparsable
	 * address, is caught and returns false.
	 */
	public boolean sendMailApprovedHoliday(String type,String responsible,String email_responsible,
								String datefrom, String dateto,String hfrom,String hto,String login,
								String iddomain,String approved,String request_cancel,String note) {
		boolean success=false;

		try{
			String mailUser=User.getUserMail(login,iddomain,env);
			String typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.holidays");
			if (type!=null && type.equals("P")) {
				typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.permit");
			}else if (type!=null && type.equals("E")) {
				typeRequest=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.extra");
			}
			String cancel="";
			if (request_cancel!=null && !request_cancel.equals("") && request_cancel.equals("C")) {
				cancel=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.cancel_m")+" ";
			}
			String subject=Lookup.lookupResource(env.getUserProfile().getLocale(), "drm.request")+" "+cancel+typeRequest;
			MessageHoliday mh=new MessageHoliday(env);
			String message=mh.createMessageMailApprovedHoliday(type,mailUser,datefrom,dateto,hfrom,hto,approved,request_cancel,note);
			MailService ms=(MailService)wts.getServiceByName("mail");
			SimpleMessage smsg=new SimpleMessage(999999);
			smsg.setSubject(subject);
			
			String mail_staff_department=wta.getDomainSetting(env.getUserProfile().getIDDomain(),"drm_timetable","mail_staff_department");
			//se a vuoto predo' la string vuota
			if (Validator.IsNullString(mail_staff_department)) {
				setDomainSettings(env.getUserProfile().getIDDomain(),"drm_timetable","mail_staff_department","");
				mail_staff_department="";
			}
			System.out.println("mail_staff_dep="+mail_staff_department+" valid="+validMail(mail_staff_department));
			// The array has one or two slots; slot 0 always holds the requester and slot 1 the
			// department when it is added.
			Address[] a=new Address[1];
			if (!mail_staff_department.equals("") && validMail(mail_staff_department)){
				a=new Address[2];
				a[1]=new InternetAddress(mail_staff_department);
			}
			a[0]=new InternetAddress(mailUser);
			smsg.setTo(a);
			
			String simpletext=HtmlToText.convert(Utils.htmlunescapesource(message));
			smsg.setContent(message, simpletext, "text/html");
			ms.sendMsg(env.getUserProfile().getEmailAddress() ,smsg ,null);
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Parses and validates the address with JavaMail's InternetAddress; any exception prints its
	 * trace and gives false.
	 */
	public boolean validMail(String email) {
		boolean isvalid=false;
		try{
		InternetAddress e=new InternetAddress(email);
		e.validate();
		isvalid=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return isvalid;
	}
	
	/**
	 * Inserts one domain setting whose id joins service and setting with a dot, so "drm_timetable"
	 * and "calendar_timetable" become "drm_timetable.calendar_timetable". Errors are printed and
	 * swallowed, so callers continue with their local default.
	 */
	public void setDomainSettings(String iddomain,String service,String settings,String value) {
		Connection con=null;
		PreparedStatement stmt=null;
		
		try{
			
			con=wtd.getConnection();
			String query="insert into domainsettings (";
			query+=" iddomain,";
			query+=" idsetting,";
			query+=" value";
			query+=" ) values ( ";	
			query+="?,";
			query+="?,";
			query+="?)";
			stmt=prepare(con,query,iddomain,service+"."+settings,value);
			stmt.executeUpdate();
		}catch(Exception exc) {
			exc.printStackTrace();
		}finally{
			if(stmt!=null) try{stmt.close();}catch(Exception exc){}
			if(con!=null) try{con.close();}catch(Exception exc){}
		}
	}
}
