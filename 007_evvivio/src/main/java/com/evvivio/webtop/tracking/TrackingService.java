/*
 * Runs a request-tracking module inside a web desktop: most process* methods read servlet
 * parameters, query or change the REQUESTS table and its lookup tables over JDBC, and print a
 * JavaScript object literal or JSON text to the given writer. initialize must run first, because
 * it stores the Environment and the app and domain objects that most methods use for connections,
 * the user profile and per-user settings. processAddTracking inserts a row and then calls
 * sendNotifyEmail and closeRequest, which both check the assignee's settings. Database methods
 * open a connection, close it in finally, and print stack traces on failure, so a failed call can
 * leave a partial or empty response.
 */
package com.evvivio.webtop.tracking;

import com.google.gson.Gson;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.ServerEvent;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.bol.WebTopSettings;
import com.evvivio.webtop.tracking.utils.JsonItem;
import com.evvivio.webtop.util.Utils;
import com.evvivio.webtop.util.classes.JsonDataResult;
import com.evvivio.webtop.util.classes.JsonResult;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stateless across requests apart from the three fields below: no connection, statement or result
 * is kept between calls, so each handler can be read on its own.
 */
public class TrackingService extends WebTopService {
	
	/**
	 * Gives access to the current user profile (login, locale, language, domain id, email address)
	 * and to the server-side resource lookups. It is null until initialize runs.
	 */
	private Environment env;
	/**
	 * Supplies getMainConnection and the replace helper applied to text before it is concatenated
	 * into SQL. Null until initialize.
	 */
	private WebTopApp wta = null;
	/**
	 * Supplies getConnection, the per-user service settings and sendMailToUser. Null until
	 * initialize; the settings-driven paths depend on it.
	 */
	private WebTopDomain wtd = null;
	
	/**
	 * Must run before any other method that touches env, wta or wtd, otherwise those fields are
	 * null and the first dereference throws NullPointerException.
	 */
	public void initialize(Environment env) {
		this.env = env;
		wta = env.getWebTopApp();
		wtd = env.getWebTopDomain();
	}
	
	/**
	 * Empty because every database resource is opened and closed inside the method that uses it.
	 */
	public void cleanup() {
	}
	
	/**
	 * Turns a request parameter into a numeric id. Surrounding whitespace is trimmed, so " 42 "
	 * gives 42. Null input, text such as "4a", or a number outside the long range all become an
	 * SQLException. Callers therefore handle a bad id in the same catch block as a database error.
	 */
	private long parseId(String value) throws SQLException {
		if(value == null) throw new SQLException("Missing id");
		try {
			return Long.parseLong(value.trim());
		}
		catch(NumberFormatException exc) {
			throw new SQLException("Invalid id: " + value);
		}
	}
	
	/**
	 * Emits at most one reminder event for the logged-in user, and only when that user's
	 * tracking.notify.event setting is exactly the string "true". The check is case-sensitive, so
	 * "TRUE" or a missing value returns at once. It then clears the warning flags so the same
	 * requests do not trigger another reminder on the next call.
	 */
	public void updateServerEvents(){
		ArrayList<ServerEvent> ase = null;
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		// The setting is read for the current profile, so each user turns reminders on or off
		// separately through saveOptions.
		String ntfy = wtd.getServiceSetting("tracking",env.getUserProfile(), "tracking.notify.event");
		if ( (ntfy == null) || (!ntfy.equals("true")) ) return;
		
		try{
			// Events are collected for the logged-in user
			String user = env.getUserProfile().getUser();
			
			con = wtd.getConnection();
			stmt = con.createStatement();
			String query = "";
			query += "SELECT DISTINCT REQUESTS.REQUEST_ID, REQUESTS.REQUEST_DATE, ";
			query += "(SELECT description FROM customer WHERE requests.customer_id = customer.customer_id) AS CUSTOMER "; 
			query += "FROM REQUESTS ";
			query += "WHERE ASSIGN_TO='"+user+"' AND WARNING='Y'";
			query += "ORDER BY REQUEST_DATE DESC ";
			rset = stmt.executeQuery(query);
			// if, not while: one flagged request or fifty both produce a single event, because
			// only the presence of a row matters and the selected columns are never read.
			if(rset.next()){
				String text = lookupResource(env.getUserProfile().getLocale(), "warning.text");
				// The list is created only when a row exists, so ase is still null when nothing is
				// flagged.
				if(ase == null) ase = new ArrayList<ServerEvent>();
				ase.add(new ServerEvent(
					"reminder",
					lookupResource(env.getUserProfile().getLocale(), "service.description"),
					text,
					"{}",
					true
				));
			}
			// Runs whether or not the select found rows, and only after it, so flags set between
			// the two statements are cleared without ever being reported.
			query="UPDATE requests SET warning='N' WHERE assign_to='"+user+"' AND warning='Y'";
			stmt.executeUpdate(query);
			rset.close();
			stmt.close();		
			// Receives null when no flagged request was found.
			addServerEvents(ase);
		}catch(Exception exc){
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}

	/**
	 * Each of the three keys is written only when present in params, so a partial form keeps the
	 * stored values of the keys it leaves out. Values are stored as given, and the readers treat
	 * only the exact string "true" as on.
	 */
	public void saveOptions(Hashtable params) {
		String tracking_notify_email = (String)params.get("tracking.notify.email");
		String tracking_notify_event = (String)params.get("tracking.notify.event");
		String tracking_close_request = (String)params.get("tracking.close.request");
		if(tracking_notify_email != null) wtd.setServiceSetting("tracking", env.getUserProfile(), "tracking.notify.email", tracking_notify_email);
		if(tracking_notify_event != null) wtd.setServiceSetting("tracking", env.getUserProfile(), "tracking.notify.event", tracking_notify_event);
		if(tracking_close_request != null) wtd.setServiceSetting("tracking", env.getUserProfile(), "tracking.close.request", tracking_close_request);
	}

	/**
	 * Returns an empty settings object with no defaults. An unset key therefore reads as null, and
	 * updateServerEvents, closeRequest and sendNotifyEmail all treat null as off.
	 */
	public WebTopSettings getDefaultSettings() {
		WebTopSettings wts = new WebTopSettings();
		
		return wts;
	}
	
	/**
	 * Writes the stored tracking settings of the current user as a JSON data result. On any
	 * exception it writes a JsonResult with false and the exception message instead, so the client
	 * always receives one JSON line.
	 */
	public void processGetSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSettings wts = null;
		
		try {
			wts = wtd.getServiceSettings("tracking", env.getUserProfile());
			out.println(new JsonDataResult(wts, null).toJson(false));
		}
		catch(Exception exc) {
			out.println(new JsonResult(false, exc.getMessage()).toJson());
			exc.printStackTrace();
		}
	}
	
	// Tree node serialized to JSON for the service navigation tree
	class Node {
    /**
     * The single _text argument fills both text and qtip, so each node's tooltip repeats its
     * label.
     */
    public Node(String _id, String _text, boolean _leaf, String _iconCls, Object _panel) {
      this.id=_id;
      this.qtip=_text;
      this.text=_text;
      this.leaf=_leaf;
			this.iconCls=_iconCls;
			this.panel=_panel;
    }
    /**
     * Node id the tree reports when clicked: "0" and "1" in processFillTree.
     */
    String id;
    String text;
    /**
     * True for a node with no children; both nodes built in processFillTree are leaves.
     */
    boolean leaf;
    String qtip;
		/**
		 * CSS class naming the node's icon.
		 */
		String iconCls;
		/**
		 * Optional panel payload. Gson leaves null fields out by default, so a node built with
		 * null here has no panel key in the JSON.
		 */
		Object panel;
  }	
	
	/**
	 * Builds the navigation tree as a flat JSON array of two leaf nodes with ids "0" and "1",
	 * labelled from the user's locale resources. The same JSON is also printed to standard output.
	 */
	public void processFillTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<Node> nodes = new ArrayList<Node>();
		nodes.add(new Node("0", lookupResource(env.getUserProfile().getLocale(),"tracking.add_option"), true,"iconAddRequest",null));
		nodes.add(new Node("1", lookupResource(env.getUserProfile().getLocale(),"tracking.search_option"), true,"iconSearchRequest",null));
		
		Gson g = new Gson();
		String s = g.toJson(nodes);
		System.out.println(s);
		out.println(s);
	}	
	
	/**
	 * Lists users with security level 0 or above, ordered by name, as getrequest_by: an array of
	 * {id: login, value: username}. When a non-blank find parameter is sent, an extra entry with
	 * id '0' and value 'Tutti' is added first; elsewhere in this file '0' acts as the no-filter
	 * value.
	 */
	public void processGetRequest_by(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		// A blank or whitespace-only find counts as absent, so "  " adds no extra entry.
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT LOGIN, USERNAME ";
		query += "FROM USERS ";
		query += "WHERE SECURITY_LEVEL >= " + 0 + " ";
		query += "ORDER BY USERNAME";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getrequest_by: [");
			// first suppresses the comma before the initial database row, so the entries come out
			// as a,b,c with no leading separator.
			boolean first = true;
			if(find!=null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	    + Utils.jsEscape(rset.getString("login"))    + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("username")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Search variant of processGetRequest_by, driven by the query parameter. A non-blank value
	 * adds a substring match on USERNAME. For "ros" the clause is USERNAME like '%ros%'. The
	 * 'Tutti' entry appears here under the opposite condition: only when no search text is given.
	 */
	public void processSearchRequest_by(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("query");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT LOGIN, USERNAME ";
		query += "FROM USERS ";
		query += "WHERE SECURITY_LEVEL >= " + 0 + " ";
		// The search text passes through wta.replace with the single-quote character before it is
		// placed between the quotes of the LIKE pattern.
		if(find!=null) query+="AND (USERNAME like '%"+wta.replace(find,'\'',"'||CHR(39)||'")+"%') ";
		query += "ORDER BY USERNAME";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getrequest_by: [");
			boolean first = true;
			// Inverted compared with the find-based lookups: the extra entry appears when the
			// search box is empty.
			if(find==null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	    + Utils.jsEscape(rset.getString("login"))    + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("username")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
		
	/**
	 * Same as processGetRequest_by but limited to users with security level 10 or above and
	 * returned under getassign_to, so the assignee list is a subset of the requester list.
	 */
	public void processGetAssign_to(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT LOGIN, USERNAME ";
		query += "FROM USERS ";
		query += "WHERE SECURITY_LEVEL >= " + 10 + " ";
		query += "ORDER BY USERNAME";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getassign_to: [");
			boolean first = true;
			if(find!=null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	    + Utils.jsEscape(rset.getString("login"))    + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("username")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Search form of processGetAssign_to, with the same threshold of 10. It adds a USERNAME
	 * substring match when query is non-blank and adds the 'Tutti' entry only when it is blank.
	 */
	public void processSearchAssign_to(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("query");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT LOGIN, USERNAME ";
		query += "FROM USERS ";
		query += "WHERE SECURITY_LEVEL >= " + 10 + " ";
		if(find!=null) query+="AND (USERNAME like '%"+wta.replace(find,'\'',"'||CHR(39)||'")+"%') ";
		query += "ORDER BY USERNAME";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getassign_to: [");
			boolean first = true;
			if(find==null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	    + Utils.jsEscape(rset.getString("login"))    + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("username")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Lists categories in the current user's profile language, ordered by description, under
	 * getcategory_id. A category without a row in that language is not offered.
	 */
	public void processGetCategory_id(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT CATEGORY_ID,DESCRIPTION ";
		query += "FROM   CATEGORIES              ";
		query += "WHERE  LANGUAGE='"+env.getUserProfile().getLanguage()+"' ";
		query += "ORDER BY DESCRIPTION           ";
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getcategory_id: [");
			boolean first = true;
			if(find!=null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	    + Utils.jsEscape(rset.getString("CATEGORY_ID"))  + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("DESCRIPTION")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Lists customers of TYPE 'C' under getcustomer_id. Unlike the handwritten lists above, the
	 * array is built as JsonItem objects and serialized by Gson; only the wrapper object is
	 * written by hand.
	 */
	public void processGetCustomer_id(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT CUSTOMER_ID,DESCRIPTION ";
		query += "FROM   CUSTOMER                ";
		query += "WHERE  TYPE='C'                ";
		query += "ORDER BY DESCRIPTION           ";
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			ArrayList<JsonItem> items = new ArrayList<JsonItem>();
			// The 'Tutti' entry is added when find is non-blank, as in the other find-based
			// lookups.
			if(find!=null) items.add(new JsonItem("0","Tutti"));
			while(rset.next()){
				items.add(new JsonItem(rset.getString("CUSTOMER_ID"),rset.getString("DESCRIPTION")));
			}
			out.println("{getcustomer_id: "+new Gson().toJson(items)+"}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	
	/**
	 * Search form of processGetCustomer_id. It matches DESCRIPTION against the query text as a
	 * substring and adds the 'Tutti' entry only when no text is given.
	 */
	public void processSearchCustomer_id(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("query");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT CUSTOMER_ID,DESCRIPTION ";
		query += "FROM   CUSTOMER                ";
		query += "WHERE  TYPE='C'                ";
		if(find!=null) query+="AND (DESCRIPTION like '%"+wta.replace(find,'\'',"'||CHR(39)||'")+"%') ";
		query += "ORDER BY DESCRIPTION           ";
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			ArrayList<JsonItem> items = new ArrayList<JsonItem>();
			if(find==null) items.add(new JsonItem("0","Tutti"));
			while(rset.next()){
				items.add(new JsonItem(rset.getString("CUSTOMER_ID"),rset.getString("DESCRIPTION")));
			}
			out.println("{getcustomer_id: "+new Gson().toJson(items)+"}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Lists TYPE 'S' customers that hang under one parent in CUSTOMER_RELATIONS, returned under
	 * getstatistic_id. With parent_id=12 the filter is PARENT_ID='12'. With no parent_id it is
	 * PARENT_ID='0', which selects the rows whose parent is stored as '0'.
	 */
	public void processGetStatistic_id(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String parent_id = request.getParameter("parent_id");
		if(parent_id != null) {
			if(parent_id.trim().equals("")) parent_id = null;
		}
		String query = "";
		query += "SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.DESCRIPTION, CUSTOMER_RELATIONS.PARENT_ID                       ";
		// Although this is a left join, the WHERE clause compares PARENT_ID. A customer with no
		// relation row has a NULL PARENT_ID and never matches, so in effect it behaves as an inner
		// join.
		query += "FROM   CUSTOMER LEFT JOIN CUSTOMER_RELATIONS ON CUSTOMER.CUSTOMER_ID = CUSTOMER_RELATIONS.CUSTOMER_ID ";
		query += "WHERE  CUSTOMER.TYPE='S'                                                                              ";
		if(parent_id!=null)
			query += "AND CUSTOMER_RELATIONS.PARENT_ID='"+wta.replace(parent_id,'\'',"'||CHR(39)||'")+"'                                                  ";
		else
		    query += "AND CUSTOMER_RELATIONS.PARENT_ID='0'                                                              ";
		query += "ORDER  BY DESCRIPTION                                                                                 ";
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			ArrayList<JsonItem> items = new ArrayList<JsonItem>();
			if(find!=null) items.add(new JsonItem("0","Tutti"));
			while(rset.next()){
				items.add(new JsonItem(rset.getString("CUSTOMER_ID"),rset.getString("DESCRIPTION")));
			}
			out.println("{getstatistic_id: "+new Gson().toJson(items)+"}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}	
	
	/**
	 * Lists classes in the profile language under getclass_id, in the same handwritten format as
	 * processGetCategory_id.
	 */
	public void processGetClass_id(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		String query = "";
		query += "SELECT CLASS_ID,DESCRIPTION    ";
		query += "FROM   CLASSES                 ";
		query += "WHERE  LANGUAGE='"+env.getUserProfile().getLanguage()+"' ";
		query += "ORDER BY DESCRIPTION           ";
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("getclass_id: [");
			boolean first = true;
			if(find!=null) out.print("{id:'0',value :'Tutti'},");
			while(rset.next()){
				if(!first) out.print(",");
				out.print(
					 "{id:'"	   + Utils.jsEscape(rset.getString("CLASS_ID"))    + "',"
				  + "value :'" + Utils.jsEscape(rset.getString("DESCRIPTION")) + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Returns a fixed severity list with no database access. The codes C, S and N are the ones
	 * processGetTracks turns back into labels, and any code other than C or S is shown there as
	 * the last label.
	 */
	public void processGetSeverity(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		out.println("{");
		out.println("getseverity: [");
		if(find!=null) out.print("{id:'0',value :'Tutti'},");
		out.print("{id:'C',value :'Alta'},"   );
		out.print("{id:'S',value :'Media'},"  );
		out.print("{id:'N',value :'Bassa'}"   );
		out.println("]");
		out.println("}");
	}
	
	/**
	 * Fixed status list with the codes O, P and C, which processGetTracks decodes the same way.
	 * The raw find value is also printed to standard output.
	 */
	public void processGetStatus(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String find = request.getParameter("find");
System.out.println("find="+find);
		if(find != null) {
			if(find.trim().equals("")) find = null;
		}
		out.println("{");
		out.println("getstatus: [");
		if(find!=null) out.print("{id:'0',value :'Tutti'},");
		out.print("{id:'O',value :'Aperto'},"        );
		out.print("{id:'P',value :'In Lavorazione'},");
		out.print("{id:'C',value :'Chiuso'}"         );
		out.println("]");
		out.println("}");
	}
	
	/**
	 * Reads three defaults from PARAMETERS (category, class and severity for new requests) and
	 * returns them as one object inside the getdefault array. A missing key leaves its value as an
	 * empty string.
	 */
	public void processGetDefault(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String default_category_id = "";
		String default_class_id = "";
		String default_severity = "";

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			String query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_DEFAULT_CATEGORY_ID' ";
			// One statement is reused for all three lookups, and each result set is closed before
			// the next query replaces it.
			rset = stmt.executeQuery(query);
			// Only the first matching row is used. A row whose VALUE is NULL sets the variable to
			// null, which then prints as the text null inside the quotes.
			if(rset.next()) default_category_id = rset.getString(1);
			rset.close();
			
			query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_DEFAULT_CLASS_ID' ";
			rset = stmt.executeQuery(query);
			if(rset.next()) default_class_id = rset.getString(1);
			rset.close();
			
			query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_DEFAULT_SEVERITY' ";
			rset = stmt.executeQuery(query);
			if(rset.next()) default_severity = rset.getString(1);
			rset.close();
			
			out.println("{");
			out.println("getdefault: [");
			out.print  (  "{default_category_id:'" + default_category_id      + "',");
			out.print  (  "default_class_id:'"     + default_class_id         + "',");
			out.print  (  "default_severity:'"     + default_severity         + "'}");
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Creates a request. It takes the next id from the seq_requests sequence, inserts a row with
	 * status 'O' and no resolution, stamped with the database clock and with the current user as
	 * LOGIN, and then runs the email and auto-close steps for the assignee. The reply carries the
	 * new id, or -1 when any SQLException occurred, including a bad class_id.
	 */
	public void processAddTracking(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String request_by = request.getParameter("request_by");
		String assign_to = request.getParameter("assign_to");
		String category_id = request.getParameter("category_id");
		String release = request.getParameter("release");
		String class_id = request.getParameter("class_id");
		String severity = request.getParameter("severity");
		String customer_id = request.getParameter("customer_id");
		String statistic_id = request.getParameter("statistic_id");
		String environment = request.getParameter("environment");
		String description = request.getParameter("description");
		String fulldescription = request.getParameter("fulldescription");
		String simulation = request.getParameter("simulation");
		String suggestion = request.getParameter("suggestion");
		String user = env.getUserProfile().getUser();
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String request_id = "-1";

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();

			String query = "";
			// The dialect is chosen by the driver's product name, ignoring case. Only Oracle and
			// PostgreSQL get sequence syntax; for any other product the query text stays empty.
			if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle")) {
				query += "SELECT seq_requests.nextval FROM DUAL ";
			}
			else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) {
				query += "SELECT nextval('seq_requests') ";
			}

			rset = stmt.executeQuery(query);
			// The sequence query returns one row, so the result of next() is not checked before
			// the value is read.
			rset.next();
			request_id = rset.getString(1);
			rset.close();
			stmt.close();

			// Missing parameters become empty strings, except the two numeric columns. They become
			// the bare word NULL, which is later written without quotes so the column receives SQL
			// NULL.
			if(request_id==null      ) request_id       ="NULL";
			if(request_by==null      ) request_by       ="";
			if(assign_to==null       ) assign_to        ="";
			if(category_id==null     ) category_id      ="";
			if(release==null         ) release          ="";
			if(class_id==null        ) class_id         ="NULL";
			if(severity==null        ) severity         ="";
			if(customer_id==null     ) customer_id      ="";
			if(statistic_id==null    ) statistic_id     ="";
			if(environment==null     ) environment      ="";
			if(description==null     ) description      ="";
			if(fulldescription==null ) fulldescription  ="";
			if(simulation==null      ) simulation       ="";
			if(suggestion==null      ) suggestion       ="";
			
			request_by       = wta.replace(request_by       ,'\'',"'||CHR(39)||'");
			assign_to        = wta.replace(assign_to        ,'\'',"'||CHR(39)||'");
			category_id      = wta.replace(category_id      ,'\'',"'||CHR(39)||'");
			release          = wta.replace(release          ,'\'',"'||CHR(39)||'");
			// class_id is not quoted in the insert, so it is parsed as a number instead of passing
			// through the quote replacement. "7" stays 7, and "x" throws an SQLException, which
			// makes the reply -1.
			if(!class_id.equals("NULL")) class_id = String.valueOf(parseId(class_id));
			severity         = wta.replace(severity         ,'\'',"'||CHR(39)||'");
			environment      = wta.replace(environment      ,'\'',"'||CHR(39)||'");
			customer_id      = wta.replace(customer_id      ,'\'',"'||CHR(39)||'");
			statistic_id     = wta.replace(statistic_id     ,'\'',"'||CHR(39)||'");
			description      = wta.replace(description      ,'\'',"'||CHR(39)||'");
			fulldescription  = wta.replace(fulldescription  ,'\'',"'||CHR(39)||'");
     			simulation       = wta.replace(simulation       ,'\'',"'||CHR(39)||'");
			suggestion       = wta.replace(suggestion       ,'\'',"'||CHR(39)||'");
			
			// A fresh statement is needed because the one used for the sequence was closed above.
			stmt = con.createStatement();
			query = "";
			query += "insert into requests ";
			query += " (REQUEST_ID     ,REQUEST_BY      ,ASSIGN_TO      ,REQUEST_DATE,LOGIN     ,CATEGORY_ID    ,RELEASE      ,CLASS_ID    ,SEVERITY      ,CUSTOMER_ID      ,STATISTIC_ID      ,ENVIRONMENT       ,DESCRIPTION     ,FULLDESCRIPTION      ,SIMULATION      ,SUGGESTION      ,STATUS,RESOLUTION)";
			query += " values ";

			// Both branches build the same tuple and differ only in the timestamp function:
			// SYSDATE for Oracle, NOW() for PostgreSQL.
			if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle")){
				query += "("+request_id+",'"+
							request_by       +"','"+
							assign_to        +"',SYSDATE   ,'"+
							user             +"','"+
							category_id      +"','"+
							release          +"',"+
							class_id         +",'"+
							severity         +"','"+
							customer_id      +"','"+
							statistic_id     +"','"+
							environment      +"','"+
							description      +"','"+
							fulldescription  +"','"+
							simulation       +"','"+
							suggestion       +"','O'   ,NULL)";
			}
			else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")){
				query += "("+request_id+",'"+
							request_by       +"','"+
							assign_to        +"',NOW()     ,'"+
							user             +"','"+
							category_id      +"','"+
							release          +"',"+
							class_id         +",'"+
							severity         +"','"+
							customer_id      +"','"+
							statistic_id     +"','"+
							environment      +"','"+
							description      +"','"+
							fulldescription  +"','"+
							simulation       +"','"+
							suggestion       +"','O'   ,NULL)";
			}
			stmt.execute(query);
			stmt.close();
			// Both steps run only after a successful insert, and both catch their own exceptions.
			// A mail or close failure therefore still leaves request_id holding the new id. Each
			// step opens its own connection through wtd.
			sendNotifyEmail(request_id ,assign_to);
			closeRequest(request_id, assign_to);
		}
		catch(SQLException exc) {
			// Set to -1 even when the failure came after the sequence call, so the client sees a
			// failure marker, not an id that was never stored.
			request_id = "-1";
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}

		// The reply is written after finally, so it is sent on both success and failure.
		out.println("{");
		out.println("addTracking: [");
		out.print("{request_id:"+request_id+"}");
		out.println("]");
		out.println("}");
	}
	
	/**
	 * Marks the request as closed at once when the assignee's own tracking.close.request setting,
	 * in the current user's domain, is exactly "true". A missing setting counts as "false". rID is
	 * placed into the SQL unquoted, so it must be the numeric id from processAddTracking.
	 */
	public void closeRequest(String rID, String assign_to){
		Connection con = null;
		Statement stmt = null;
		String flag = null;

		flag = wtd.getServiceSetting("tracking",env.getUserProfile().getIDDomain(), assign_to, "tracking.close.request");
		flag = (flag == null) ? "false" : flag;
		
		try{
			if (flag.equals("true")) {
				// Logs the setting to standard output and reads it a second time for the message.
				System.out.println("closeRequest - Chiudo? "+wtd.getServiceSetting("tracking",env.getUserProfile().getIDDomain(), assign_to, "tracking.close.request"));
				con = wtd.getConnection();
				stmt = con.createStatement();
				stmt.executeUpdate("UPDATE requests SET status='C' WHERE request_id="+rID);
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		finally {
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Emails the assignee a summary of a new request, taken from the request row joined to its
	 * customer row. Mail is sent only when the assignee's tracking.notify.email setting is exactly
	 * "true" and the assignee is not the current user, so assigning a request to yourself sends no
	 * mail.
	 */
	public void sendNotifyEmail(String rID, String assign_to){
		
		String subject = null;
		String message = null;
		String customer = "";
		String fulldescription = "";
		String address = "";
		String postalcode = "";
		String country = "";
		String city = "";
		String state = "";
		String telephone = "";
		String email = "";
		// Output is day-month-year, then the quoted word between the single quotes as a literal,
		// then 24-hour hour and minute. The pattern letters are case-sensitive: MM is month, mm is
		// minutes.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy 'alle' HH:mm");
		String flag = null;
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		
		try{
			flag = wtd.getServiceSetting("tracking",env.getUserProfile().getIDDomain(), assign_to, "tracking.notify.email");
			flag = (flag == null) ? "false" : flag;
			
			// assign_to must not be null because equals is called on it. processAddTracking passes
			// an empty string when no assignee was sent.
			if (flag.equals("true") && (!assign_to.equals(env.getUserProfile().getUser()))) {
				con = wtd.getConnection();
				stmt = con.createStatement();
				String query = "";
				query += "SELECT DISTINCT REQUESTS.REQUEST_ID, REQUESTS.REQUEST_DATE, ";
				query += "REQUESTS.DESCRIPTION, REQUESTS.FULLDESCRIPTION, ";
				query += "CUSTOMER.DESCRIPTION AS CUSTOMER, REQUESTS.FULLDESCRIPTION, ";
				query += "CUSTOMER.ADDRESS, CUSTOMER.CITY, CUSTOMER.STATE, CUSTOMER.POSTALCODE, ";
				query += "CUSTOMER.COUNTRY, CUSTOMER.TELEPHONE, CUSTOMER.EMAIL "; 
				query += "FROM REQUESTS, CUSTOMER ";
				// An implicit inner join: a request whose customer_id has no CUSTOMER row returns
				// nothing, and no mail is sent.
				query += "WHERE requests.customer_id = customer.customer_id AND REQUEST_ID=" + rID;

				rset = stmt.executeQuery(query);

				if(rset.next()){
					// Each optional customer field falls back to an empty string, so a missing
					// address or phone prints as a blank part of the message instead of the word
					// null. DESCRIPTION on the request is not defaulted this way.
					customer = rset.getString("CUSTOMER") == null ? "" : rset.getString("CUSTOMER");
					fulldescription = rset.getString("FULLDESCRIPTION") == null ? "" : rset.getString("FULLDESCRIPTION");
					address = rset.getString("ADDRESS") == null ? "" : rset.getString("ADDRESS");
					postalcode = rset.getString("POSTALCODE") == null ? "" : rset.getString("POSTALCODE");
					country = rset.getString("COUNTRY") == null ? "" : rset.getString("COUNTRY");
					city = rset.getString("CITY") == null ? "" : rset.getString("CITY");
					state = rset.getString("STATE") == null ? "" : rset.getString("STATE");
					telephone = rset.getString("TELEPHONE") == null ? "" : rset.getString("TELEPHONE");
					email = rset.getString("EMAIL") == null ? "" : rset.getString("EMAIL");
								
					subject = "Chiamata da "+customer+" (N\u00b0 "+rID+")";
					message = "Chiamata del: "+sdf.format(rset.getTimestamp("REQUEST_DATE")).toString()+"\n";
					message += "Cliente: "+customer+"\n";
					message += "Descrizione: "+rset.getString("DESCRIPTION")+"\n";
					message += "Descrizione completa: "+fulldescription+"\n\n";
					message += "Dati Anagrafici Cliente \n";
					message += address+"\n";
					message += postalcode+" "+city;
					message += " ("+country+") \n"+state+"\n";
					message += "Telefono: "+telephone+"\n";
					message += "Email: "+email;

					// The sender is the current user's address. The recipient is identified by
					// domain id and assignee login, and wtd resolves them to a mailbox.
					wtd.sendMailToUser(env.getUserProfile().getEmailAddress(), env.getUserProfile().getIDDomain(), assign_to, subject, message);
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Soft delete: the row stays in REQUESTS with DELETED set to 'Y', and the current user is
	 * recorded in LOGIN. processGetTracks hides the row because it selects only rows where deleted
	 * is null. The reply echoes the id as sent, or -1 when the id could not be parsed or the
	 * update failed. An id matching no row still echoes back.
	 */
	public void processDeleteTracking(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String request_id = request.getParameter("request_id");
		String user = env.getUserProfile().getUser();
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = wta.getMainConnection();
			stmt = con.prepareStatement("UPDATE REQUESTS SET DELETED = 'Y', LOGIN= ? WHERE REQUEST_ID= ?");
			stmt.setString(1, user);
			stmt.setLong(2, parseId(request_id));
			stmt.execute();
			stmt.close();
		}
		catch(SQLException exc) {
			request_id = "-1";
			exc.printStackTrace();
		}
		finally {
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}

		out.println("{");
		out.println("deleteTracking: [");
		out.print("{request_id:"+request_id+"}");
		out.println("]");
		out.println("}");
	}
	
	/**
	 * Sets a request's status to 'C', records the current user, and reads the row back. It returns
	 * the same fields as processUpdateTracking, with the three PARAMETERS values added, so the
	 * client receives one shape from both. scheduler_start is always empty here. If the id is bad
	 * or the row is missing, every field keeps its default: status is empty and
	 * tracking_call_event is "NO".
	 */
	public void processCloseTracking(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String request_id = request.getParameter("request_id");
		String user = env.getUserProfile().getUser();
		String query = "";					  
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		String scheduler_event = "";
		String scheduler_description = "";
		String scheduler_category_id = "";
		String tracking_call_event = "NO";
		String scheduler_activity_id = "";
		String scheduler_activity_flag = "";
		String scheduler_customer_id = "";
		String scheduler_statistic_id = "";
		String scheduler_start = "";
		String status = "";

		
		try {
			con = wta.getMainConnection();
			// Parsed once, before any statement, so an invalid id aborts both the update and the
			// read-back.
			long id = parseId(request_id);
			stmt = con.prepareStatement("UPDATE REQUESTS SET STATUS = 'C', LOGIN= ? WHERE REQUEST_ID= ?");
			stmt.setString(1, user);
			stmt.setLong(2, id);
			stmt.execute();
			stmt.close();

			query  = "SELECT description, fulldescription, category_id, customer_id, statistic_id, status ";
			query += "FROM requests WHERE request_id=?";

			// The same variable is reused for the select; the update statement has already been
			// closed.
			stmt = con.prepareStatement(query);
			stmt.setLong(1, id);
			rset = stmt.executeQuery();

			if(rset.next()){
				// The three parameter lookups run only when the row exists. Each opens its own
				// connection while this method's connection is still open.
				tracking_call_event = getTrackingCallEvent();
				scheduler_activity_id = getTrackingDefaultActivityID();
				scheduler_activity_flag = getTrackingDefaultActivityFlag();
				
				scheduler_event = rset.getString("description");
				scheduler_description = rset.getString("fulldescription");
				scheduler_category_id = rset.getString("category_id");
				scheduler_customer_id = rset.getString("customer_id");
				scheduler_statistic_id = rset.getString("statistic_id");
				status = rset.getString("status");
			}
			rset.close();
			stmt.close();
	   }
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}

		// Written after finally, so a failed close still yields a well-formed object holding the
		// default values.
		out.println("{");
		out.println("updateTracking: [{");
		out.print("status:'"                  + Utils.jsEscape(status                 ) + "',");
		out.print("tracking_call_event:'"         + Utils.jsEscape(tracking_call_event        ) + "',");
		out.print("scheduler_event:'"         + Utils.jsEscape(scheduler_event        ) + "',");
		out.print("scheduler_description:'"   + Utils.jsEscape(scheduler_description  ) + "',");
		out.print("scheduler_activity_id:'"   + Utils.jsEscape(scheduler_activity_id  ) + "',");
		out.print("scheduler_activity_flag:'" + Utils.jsEscape(scheduler_activity_flag) + "',");
		out.print("scheduler_category_id:'"   + Utils.jsEscape(scheduler_category_id  ) + "',");
		out.print("scheduler_customer_id:'"   + Utils.jsEscape(scheduler_customer_id  ) + "',");
		out.print("scheduler_statistic_id:'"  + Utils.jsEscape(scheduler_statistic_id ) + "',");
		out.print("scheduler_start:'"         + Utils.jsEscape(scheduler_start        ) + "'");
		out.println("}]");
		out.println("}");
	}
	
	// Restituisce TRACKING_CALL_EVENT
	public String getTrackingCallEvent()
	{
		// Reads the TRACKING_CALL_EVENT parameter, upper-cased, so a stored "yes" is returned as
		// "YES". When the key is missing or a database error occurs the result stays "NO", the
		// same default used by the callers.
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String query = "";
		String tracking_call_event = "NO";
		
		try
		{
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_CALL_EVENT' ";
			rset = stmt.executeQuery(query);
			// Only the first row is used, and the value is upper-cased so the client can compare
			// without regard to case.
			if(rset.next()) tracking_call_event = rset.getString(1).toUpperCase();
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
		
		return tracking_call_event;
	}
	
	// Restituisce TRACKING_DEFAULT_ACTIVITY_ID
	public String getTrackingDefaultActivityID()
	{
		// Reads TRACKING_DEFAULT_ACTIVITY_ID in upper case, returning an empty string when the key
		// is missing or the query fails.
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String query = "";
		String scheduler_activity_id = "";
		
		try
		{
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_DEFAULT_ACTIVITY_ID' ";
			rset = stmt.executeQuery(query);
			// Upper-casing also applies to this id, so an id stored in mixed case comes back
			// changed.
			if(rset.next()) scheduler_activity_id = rset.getString(1).toUpperCase();
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
		
		return scheduler_activity_id;
	}
	
	// Restituisce TRACKING_DEFAULT_ACTIVITY_FLAG
	public String getTrackingDefaultActivityFlag()
	{
		// Reads TRACKING_DEFAULT_ACTIVITY_FLAG in upper case, with an empty string as the
		// fallback, following the same pattern as the two readers above.
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String query = "";
		String scheduler_activity_flag = "";
		
		try
		{
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			query = "";
			query += "SELECT VALUE ";
			query += "FROM   PARAMETERS ";
			query += "WHERE  KEY='TRACKING_DEFAULT_ACTIVITY_FLAG' ";
			rset = stmt.executeQuery(query);
			if(rset.next()) scheduler_activity_flag = rset.getString(1).toUpperCase();
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
		
		return scheduler_activity_flag;
	}
	
	/**
	 * Overwrites every editable column of one request with the submitted values through a prepared
	 * statement, and records the current user in LOGIN. The reply is built from the submitted
	 * values plus the three PARAMETERS readings. It is written even when the update fails, and
	 * gives no sign of the failure.
	 */
	public void processUpdateTracking(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String request_id = request.getParameter("request_id");
		String request_by = request.getParameter("request_by");
		String assign_to = request.getParameter("assign_to");
		String ispublic = request.getParameter("ispublic");
		String category_id = request.getParameter("category_id");
		String release = request.getParameter("release");
		String class_id = request.getParameter("class_id");
		String severity = request.getParameter("severity");
		String customer_id = request.getParameter("customer_id");
		String statistic_id = request.getParameter("statistic_id");
		String environment = request.getParameter("environment");
		String description = request.getParameter("description");
		String fulldescription = request.getParameter("fulldescription");
		String simulation = request.getParameter("simulation");
		String suggestion = request.getParameter("suggestion");
		String status = request.getParameter("status");
		String resolution = request.getParameter("resolution");
		String start = request.getParameter("start");
		String user = env.getUserProfile().getUser();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "";

		// Captured before the null defaults below, so these reply fields hold the raw parameters
		// and may be null where a parameter was not sent.
		String scheduler_event = description;
		String scheduler_description = fulldescription;
		String scheduler_category_id = category_id;
		String tracking_call_event = "NO";
		String scheduler_activity_id = "";
		String scheduler_activity_flag = "";
		String scheduler_customer_id = customer_id;
		String scheduler_statistic_id = statistic_id;
		String scheduler_start = start;
		
		try {
			con = wta.getMainConnection();

			// Each lookup opens and closes its own connection, separate from con, and runs before
			// the update.
			tracking_call_event = getTrackingCallEvent();
			scheduler_activity_id = getTrackingDefaultActivityID();
			scheduler_activity_flag = getTrackingDefaultActivityFlag();

			if(request_by==null      ) request_by       ="";
			if(assign_to==null       ) assign_to        ="";
			if(category_id==null     ) category_id      ="";
			if(release==null         ) release          ="";
			// As in processAddTracking, the word NULL marks a missing class so the binding below
			// can choose setNull.
			if(class_id==null        ) class_id         ="NULL";
			if(severity==null        ) severity         ="";
			if(customer_id==null     ) customer_id      ="";
			if(statistic_id==null    ) statistic_id     ="";
			if(environment==null     ) environment      ="";
			if(description==null     ) description      ="";
			if(fulldescription==null ) fulldescription  ="";
			if(simulation==null      ) simulation       ="";
			if(suggestion==null      ) suggestion       ="";
			if(resolution==null      ) resolution       ="";
			if(ispublic==null        ) ispublic         ="";

			query  = "";
			query += "update requests set ";
			query += "REQUEST_BY      = ?, ";
			query += "ASSIGN_TO       = ?, ";
			query += "LOGIN           = ?, ";
			query += "CATEGORY_ID     = ?, ";
			query += "RELEASE         = ?, ";
			query += "CLASS_ID        = ?, ";
			query += "SEVERITY        = ?, ";
			query += "CUSTOMER_ID     = ?, ";
			query += "STATISTIC_ID    = ?, ";
			query += "ENVIRONMENT     = ?, ";
			query += "DESCRIPTION     = ?, ";
			query += "FULLDESCRIPTION = ?, ";
			query += "SIMULATION      = ?, ";
			query += "SUGGESTION      = ?, ";
			query += "STATUS          = ?, ";
			query += "RESOLUTION      = ?, ";
			query += "ISPUBLIC        = ?  ";
			query += "WHERE REQUEST_ID= ?";
			// Placeholders are numbered in the order the SET list is written, with the WHERE id
			// last at 18. Adding a column means renumbering every later index.
			stmt = con.prepareStatement(query);
			stmt.setString(1, request_by);
			stmt.setString(2, assign_to);
			stmt.setString(3, user);
			stmt.setString(4, category_id);
			stmt.setString(5, release);
			// A missing class is bound as SQL NULL of type NUMERIC. Any other value must parse as
			// a long, otherwise the update is abandoned before it runs.
			if(class_id.equals("NULL")) stmt.setNull(6, Types.NUMERIC);
			else stmt.setLong(6, parseId(class_id));
			stmt.setString(7, severity);
			stmt.setString(8, customer_id);
			stmt.setString(9, statistic_id);
			stmt.setString(10, environment);
			stmt.setString(11, description);
			stmt.setString(12, fulldescription);
			stmt.setString(13, simulation);
			stmt.setString(14, suggestion);
			// status and resolution are not part of the empty-string defaults above. status is
			// bound exactly as received, so a missing status is written as NULL.
			stmt.setString(15, status);
			stmt.setString(16, resolution);
			// An empty ispublic is stored as NULL, not as an empty string. processGetTracks treats
			// any non-null ispublic as visible to every requester, so this keeps unchecked
			// requests private.
			stmt.setString(17, ispublic.equals("") ? null : ispublic);
			// The id is parsed last. A bad id throws after all other binds, and nothing is
			// executed.
			stmt.setLong(18, parseId(request_id));
			stmt.execute();
			stmt.close();
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}

		out.println("{");
		out.println("updateTracking: [{");
		out.print("status:'"                  + Utils.jsEscape(status                 ) + "',");
		out.print("tracking_call_event:'"         + Utils.jsEscape(tracking_call_event        ) + "',");
		out.print("scheduler_event:'"         + Utils.jsEscape(scheduler_event        ) + "',");
		out.print("scheduler_description:'"   + Utils.jsEscape(scheduler_description  ) + "',");
		out.print("scheduler_activity_id:'"   + Utils.jsEscape(scheduler_activity_id  ) + "',");
		out.print("scheduler_activity_flag:'" + Utils.jsEscape(scheduler_activity_flag) + "',");
		out.print("scheduler_category_id:'"   + Utils.jsEscape(scheduler_category_id  ) + "',");
		out.print("scheduler_customer_id:'"   + Utils.jsEscape(scheduler_customer_id  ) + "',");
		out.print("scheduler_statistic_id:'"  + Utils.jsEscape(scheduler_statistic_id ) + "',");
		out.print("scheduler_start:'"         + Utils.jsEscape(scheduler_start        ) + "'");
		out.println("}]");
		out.println("}");
	}
	
	/**
	 * Looks up a login's display name, returning an empty string when the login is unknown or the
	 * query fails. processGetTracks calls it once per result row, so every row opens another
	 * connection.
	 */
	String getUserName(String user) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		String col = "";

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery("select username as col from users where login = '"+user+"'");
			if(rset.next()) col = rset.getString("col");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
		return col;
	}
	
	/**
	 * Searches non-deleted requests with optional filters and returns them under gettracks,
	 * ordered by id, with dates as JavaScript Date constructors and codes turned into labels. For
	 * each filter parameter the value "0" means no filter. request_by and class_id have equals
	 * called on them directly, so both must be sent.
	 */
	public void processGetTracks(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String request_by = request.getParameter("request_by");
		String assign_to = request.getParameter("assign_to");
		String category_id = request.getParameter("category_id");
		String class_id = request.getParameter("class_id");
		String severity = request.getParameter("severity");
		String customer_id = request.getParameter("customer_id");
		String status = request.getParameter("status");
		String keyword = request.getParameter("keyword");
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		String query = "";
		query += "SELECT requests.request_id,";
		query += "to_char(requests.request_date,'yyyy-mm-dd'),";
		query += "to_char(requests.request_date,'hh24:mi'),";
		query += "categories.description,";
		query += "requests.release,";
		query += "classes.description,";
		query += "requests.severity,requests.description,";
		query += "requests.status,";
		query += "assign_to,fulldescription,";
		query += "(SELECT description FROM customer WHERE requests.customer_id = customer.customer_id) AS customer,";
		query += "(SELECT description FROM customer WHERE requests.statistic_id = customer.customer_id) AS statistic ";
		
		query += "FROM   requests, categories, classes ";
		query += "WHERE  deleted is null ";
		
		// "0" means any requester
		if(request_by.equals("0")){
			// '%' makes the LIKE below match any non-null requester.
			request_by = "%";
		}
		request_by       = wta.replace(request_by       ,'\'',"'||CHR(39)||'");
		assign_to        = wta.replace(assign_to        ,'\'',"'||CHR(39)||'");
		category_id      = wta.replace(category_id      ,'\'',"'||CHR(39)||'");
		severity         = wta.replace(severity         ,'\'',"'||CHR(39)||'");
		customer_id      = wta.replace(customer_id      ,'\'',"'||CHR(39)||'");
		status           = wta.replace(status           ,'\'',"'||CHR(39)||'");
		// A request also matches when ispublic is set, whatever the requester filter says, so
		// public requests appear in every requester's search.
		query += "and   (request_by like '"   +request_by+"' or ispublic is not null) ";
		// Filtering by assignee still includes unassigned requests, meaning those whose assign_to
		// is empty or NULL.
		if(!assign_to.equals("0"))
			query += "and (requests.assign_to     = '"+assign_to+"' or requests.assign_to = '' or requests.assign_to is null)";
		if(!category_id.equals("0")) query += "and  requests.category_id   = '"+category_id+"' ";
		if(!class_id.equals("0"))    query += "and  requests.class_id      = '"+wta.replace(class_id,'\'',"'||CHR(39)||'")+"' ";
		if(!severity.equals("0"))    query += "and  requests.severity      = '"+severity+"' ";
		// An empty customer_id also disables this filter, unlike the other filters, which are
		// disabled only by "0".
		if(!customer_id.equals("0") && !customer_id.equals("")) query += "and  requests.customer_id   = '"+customer_id+"' ";
		if(!status.equals("0"))      query += "and  requests.status        = '"+status+"' ";
		// The keyword is upper-cased and matched as a substring against seven text columns, each
		// wrapped in UPPER, so the match ignores case. For "disk" every column is tested with like
		// '%DISK%'.
		if(keyword!=null)
		{
			if(!keyword.trim().equals(""))
			{
				keyword=keyword.toUpperCase();
				keyword=wta.replace(keyword,'\'',"'||CHR(39)||'");
				query += "and (UPPER(requests.RELEASE        ) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.ENVIRONMENT    ) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.DESCRIPTION    ) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.FULLDESCRIPTION) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.SIMULATION     ) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.SUGGESTION     ) like '%"+keyword+"%'  ";
				query += "or   UPPER(requests.RESOLUTION     ) like '%"+keyword+"%') ";
			}
		}
		// Joining categories and classes in the user's language drops any request whose category
		// or class has no row in that language. Because of the equality join, it also drops a
		// request with a NULL class_id.
		query += "and    categories.category_id = requests.category_id ";
		query += "and    categories.language    = '"+env.getUserProfile().getLanguage()+"' ";
		query += "and    classes.class_id       = requests.class_id ";
		query += "and    classes.language       = '"+env.getUserProfile().getLanguage()+"' ";
		query += "order by requests.request_id ";

		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			out.println("{");
			out.println("gettracks: [");
			boolean first = true;
			while(rset.next()){
				if(!first) out.print(",");

				// Column 7 is severity and column 9 is status. Only C and S, and only O and P, get
				// their own labels; any other code falls through to the last label.
				if(rset.getString(7).equals("C")) severity="Alta";
				else if(rset.getString(7).equals("S")) severity="Media";
				else severity="Bassa";

			  if(rset.getString(9).equals("O")) status="Aperto";
				else if(rset.getString(9).equals("P")) status="In Lavorazione";
				else status="Chiuso";
				
				// Column 2 is the date formatted yyyy-mm-dd, and fixed offsets split it into
				// parts. Because JavaScript Date months start at zero, one is subtracted from the
				// month: a month part of 03 with a day part of 15 is emitted as month 2, day 15.
				int yyyy = Integer.parseInt(rset.getString(2).substring(0,4));
				int mm   = Integer.parseInt(rset.getString(2).substring(5,7));
				int dd   = Integer.parseInt(rset.getString(2).substring(8));
				
				// Positions follow the select list: 12 and 13 are the customer and statistic
				// descriptions from the subqueries, and 10 is the assignee login, which is shown
				// as a display name through getUserName.
				out.print(
					 "{request_id:'"     + Utils.jsEscape(rset.getString(1))               + "',"
				  + "request_data:new Date(" + yyyy + "," + (mm-1) + "," + dd+ "),"
				  + "request_hhmm:'"     + Utils.jsEscape(rset.getString(3))               + "',"
				  + "category_id:'"      + Utils.jsEscape(rset.getString(4))               + "',"
				  + "release:'"          + Utils.jsEscape(rset.getString(5))               + "',"
				  + "class_id:'"         + Utils.jsEscape(rset.getString(6))               + "',"
				  + "severity:'"         + Utils.jsEscape(severity                      )  + "',"
				  + "customer_id:'"      + Utils.jsEscape(rset.getString(12))               + "',"
				  + "statistic_id:'"     + Utils.jsEscape(rset.getString(13))               + "',"
				  + "description:'"      + Utils.jsEscape(rset.getString(8))               + "',"
				  + "status:'"           + Utils.jsEscape(status                        )  + "',"
				  + "assign_to:'"        + Utils.jsEscape(getUserName(rset.getString(10))) + "', "
				  + "fulldescription:'"  + Utils.jsEscape(rset.getString(11))              + "'"
					+ "}"
				);
				first = false;
			}
			out.println("]");
			out.println("}");
		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	
	/**
	 * Loads one request by id for the edit form and returns all its columns under getrequest. An
	 * id that does not parse throws before anything is printed, so the reply is empty. A valid id
	 * with no row gives an empty array. The from field carries LOGIN, which the update, close and
	 * delete paths set to the user who last changed the row.
	 */
	public void processEditRequest(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		String request_id = request.getParameter("request_id");
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "SELECT * FROM REQUESTS WHERE REQUEST_ID=?";

		try {
			con = wta.getMainConnection();

			stmt = con.prepareStatement(query);
			stmt.setLong(1, parseId(request_id));
			rset = stmt.executeQuery();
			out.println("{");
			out.println("getrequest: [");
			if(rset.next()){
				out.print(
					 "{request_id:'"      + Utils.jsEscape(rset.getString("request_id"         )) + "',"
				  + "request_by:'"     + Utils.jsEscape(rset.getString("request_by"        )) + "',"
					+ "assign_to:'"      + Utils.jsEscape(rset.getString("assign_to"         )) + "',"
					+ "from:'"           + Utils.jsEscape(rset.getString("login"             )) + "',"
					+ "ispublic:'"       + Utils.jsEscape(rset.getString("ispublic"          )) + "',"
					+ "category_id:'"    + Utils.jsEscape(rset.getString("category_id"       )) + "',"
				  + "release:'"        + Utils.jsEscape(rset.getString("release"           )) + "',"
				  + "class_id:'"       + Utils.jsEscape(rset.getString("class_id"          )) + "',"
				  + "severity:'"       + Utils.jsEscape(rset.getString("severity"          )) + "',"
				  + "customer_id:'"    + Utils.jsEscape(rset.getString("customer_id"       )) + "', "
				  + "statistic_id:'"   + Utils.jsEscape(rset.getString("statistic_id"      )) + "', "
				  + "environment:'"    + Utils.jsEscape(rset.getString("environment"       )) + "',"
				  + "description:'"    + Utils.jsEscape(rset.getString("description"       )) + "',"
				  + "fulldescription:'"+ Utils.jsEscape(rset.getString("fulldescription"   )) + "',"
				  + "simulation:'"     + Utils.jsEscape(rset.getString("simulation"        )) + "',"
				  + "suggestion:'"     + Utils.jsEscape(rset.getString("suggestion"        )) + "',"
				  + "status:'"         + Utils.jsEscape(rset.getString("status"            )) + "',"
				  + "resolution:'"     + Utils.jsEscape(rset.getString("resolution"        )) + "'"
					+ "}"
				);
			}
			out.println("]");
			out.println("}");
	    }
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		finally {
			if(rset != null) try { rset.close(); } catch(Exception exc) {}
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}

}
