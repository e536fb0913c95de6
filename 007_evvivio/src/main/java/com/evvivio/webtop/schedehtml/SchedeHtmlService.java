/*
 * Serves a per-domain browser of customer and supplier data sheets. It answers tree-menu, list,
 * document and user-admin requests with JSON, and streams stored HTML sheets and attachments from
 * folders under a configured home directory. At initialize it caches the logged-in user's rows
 * (keyed by company id), the home directory and the admin logins. Later queries read that cache to
 * narrow results by the user's type: type "A" sees only its own agent, and type "C" sees its agent
 * plus its listed sub-agents. Each query method opens its own connection from wtd, builds SQL
 * text, maps the rows into small inner holder classes or JSON, and closes everything in finally.
 * Failures are printed and give empty or zero results. The menu handler calls the count helpers to
 * decide which branches to show.
 */
package com.evvivio.webtop.schedehtml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Inherits lookupResource and getName from its base class. Both are used here, for localized menu
 * labels and as the key under which search text is stored in the session.
 */
public class SchedeHtmlService extends WebTopService {

	/**
	 * Kept so that every query can read the current domain id, login and locale from the user
	 * profile at the moment it runs.
	 */
	private Environment env;
	private WebTopApp wta = null;
	private WebTopDomain wtd = null;
	private WebTopSession wts = null;

	/**
	 * Rows of the current login, one per company id. The map is filled once in initialize, so
	 * later edits made through processSaveUser do not change the filtering until the service is
	 * initialized again.
	 */
	private HashMap<String, UserInfo> userInfo = new HashMap<String, UserInfo>();
	/**
	 * Root folder for sheets and attachments. Paths below it are built as
	 * home/domain/html/ditta_<company>/<area>/...
	 */
	private String homeDirectory = null;
	/**
	 * Logins listed in the domain's admin setting. Membership decides whether the menu shows every
	 * company and the user-admin node.
	 */
	private ArrayList<String> adminUsers = new ArrayList<String>();

	/**
	 * initialize must run before any handler. env is stored first because the three loaders below
	 * read the user profile through it, and getUserInfo also needs wtd, which is assigned just
	 * above it.
	 */
	@Override
	public void initialize(Environment env) {
		this.env = env;
		wta = env.getWebTopApp();
		wtd = env.getWebTopDomain();
		wts = env.getWebTopSession();
		userInfo = getUserInfo();
		homeDirectory = getHomeDirectory();
		adminUsers = getAdminUser();
	}

	/**
	 * Nothing is held open between calls, because each method closes its own connection, statement
	 * and result set.
	 */
	@Override
	public void cleanup() {
	}

	/**
	 * This service produces no server-pushed events, so every response comes from a request
	 * handler.
	 */
	@Override
	public void updateServerEvents() {

	}

	/**
	 * Returns the main setting exactly as stored. If the setting is absent the result is null, and
	 * string concatenation later turns it into the text "null" at the start of every path.
	 */
	public String getHomeDirectory() {
		String home = wta.getMainSetting("schedehtml.home");
		return home;
	}

	/**
	 * Splits the domain setting on commas into admin logins. Items are not trimmed, so "u1,u2"
	 * gives [u1, u2] but "u1, u2" gives [u1, " u2"], and the second entry never matches a login.
	 */
	public ArrayList<String> getAdminUser() {
		ArrayList<String> listAdmin = new ArrayList<String>();
		String admin = wta.getDomainSetting(env.getUserProfile().getIDDomain(),"schedehtml.adminuser");
		// With no setting at all, the list is empty and no login counts as admin.
		if(admin == null) return listAdmin;
		String[] users = admin.split(",");
		// split drops trailing empty strings, so a value made only of commas yields zero parts. In
		// that case the else branch stores the raw value as a single entry.
		if(users.length > 0) {
			for(int i=0;i<users.length;i++) {
			System.out.println("admin="+users[i]);
				listAdmin.add(users[i]);
			}
		} else {
			listAdmin.add(admin);
		}
		return listAdmin;
	}
	
	/**
	 * Loads the current login's rows in the current domain and maps each one to a UserInfo keyed
	 * by company id. Type "C" rows also get their sub-agent list from getListAgent, which opens a
	 * second connection while this one is still open.
	 */
	public HashMap<String, UserInfo> getUserInfo() {

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		HashMap<String, UserInfo> userInfo = new HashMap<String, UserInfo>();
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * FROM ALISEO_UTENTI WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND LOGIN='"+env.getUserProfile().getUser()+"'";
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				// typeUser starts as "A" and takes the row's type whenever that type differs, so
				// the result always equals the stored type. A null type makes type.equals throw;
				// the catch below then returns only the rows read before it.
				String typeUser = "A";
				String iddomain = rset.getString("iddomain");
				String idditta = rset.getString("idditta");
				String idagente = rset.getString("idagente");
				ArrayList<String> listSubAgent = new ArrayList<String>();
				String login = rset.getString("login");
				String idutente = rset.getString("idutente");
				String type = rset.getString("type");
				String visible_document = rset.getString("visible_document");

				if(!type.equals("A")) {
					typeUser = type;
				}
				// Only type "C" rows carry a sub-agent list. Every other type gets an empty list,
				// and getQueryWhereSubAgent treats an empty list as "add no clause".
				if(type.equals("C")) {
					listSubAgent = getListAgent(idditta,idagente,idutente);
				}
				
				UserInfo uf = new UserInfo(iddomain,idditta,idagente,login,idutente,typeUser,listSubAgent,visible_document);
				// Keyed by company only. If the same login has two rows for one company, the row
				// read later replaces the earlier one.
				userInfo.put(idditta, uf);

			}

		} catch (Exception exc) {
			// Any failure, including one in the connection, is printed and the partly filled map
			// is still returned, so callers never receive null from here.
			exc.printStackTrace();
		} finally {
			// Closes in reverse order of opening. Each close has its own empty catch so that one
			// failing close does not skip the others. The same pattern ends every database method
			// below.
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return userInfo;
	}

	/**
	 * Returns the agent ids that the sub-agent table lists under the given area agent, company and
	 * user id, within the current domain. The result is empty when there are none or when the
	 * query fails.
	 */
	public ArrayList<String> getListAgent(String idditta,String idagente_capoarea,String idutente) {

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		ArrayList<String> listAgent = new ArrayList<String>();
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			// idutente is appended without quotes, so it must be numeric text. A non-numeric value
			// makes the query fail, and the list comes back empty.
			String query = "SELECT IDAGENTE FROM ALISEO_SUBAGENTI WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDAGENTE_CAPOAREA='"+idagente_capoarea+"' AND IDUTENTE="+idutente;
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String idagente = rset.getString("idagente");
				System.out.println("listAgent="+idagente);
				listAgent.add(idagente);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listAgent;
	}
	/**
	 * Builds one level of the navigation tree for the node id sent by the client. The root gives
	 * company nodes, a company node gives customer and supplier area nodes, and an area node gives
	 * leaf nodes for zone, agent, category and all. Each level is shown only when the matching
	 * count helpers find rows.
	 */
	public void processGetMainMenu(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String node = request.getParameter("node");
		String idditta = request.getParameter("idditta");

		JsonArray arraymenu = new JsonArray();
		// Exact, case-sensitive match of the login against the admin list read at initialize.
		boolean isAdmin = adminUsers.contains(env.getUserProfile().getUser());
		
		// Only the root branch can turn this on. Deeper levels always send expanded=false.
		boolean expand = false;
		
		// node is dereferenced without a null check, so a request without the parameter ends in a
		// NullPointerException. The if blocks are not chained with else, but their prefixes do not
		// overlap, so at most one of them matches.
		if (node.equals("schedehtmlroot")) {
			ArrayList<Company> listCompany = getCompanyList(isAdmin);
			if(isAdmin) {
				// The admin entry is a leaf with an empty company id. It is listed before the
				// companies.
				arraymenu.add(newItemMenu("schedehtml-adminuser",lookupResource(env.getUserProfile().getLocale(),"schedehtml.adminuser"), true, "icon-adminuser","",expand));
			}
			// When exactly one company is visible, its node is sent already expanded. With two or
			// more companies, every node is sent collapsed.
			if (listCompany.size()==1)
				expand=true;
			for (Company c : listCompany) {
				// The company id is carried twice, once in the node id suffix and once in the
				// idditta property. The deeper branches read it from the idditta request
				// parameter, not from the node id.
				arraymenu.add(newItemMenu("company-"+c.idditta,c.description, false, "icon-company",c.idditta,expand));
			}
		}
		if (node.startsWith("company-")) {
			// A company shows the customers area if any of the four customer counts is positive.
			// The || short-circuits, so the later count queries are skipped once one is found.
			if(getCountCustomersZone(idditta) > 0 || getCountCustomersAgent(idditta) > 0 || getCountCustomersCategory(idditta) > 0 || getCountCustomers(idditta) > 0) {
				arraymenu.add(newItemMenu("customers-area-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.customersarea"), false, "icon-area",idditta,expand));
			}
			if(getCountSuppliersZone(idditta) > 0 || getCountSuppliersAgent(idditta) > 0 || getCountSuppliersCategory(idditta) > 0 || getCountSuppliers(idditta) > 0) {
				arraymenu.add(newItemMenu("suppliers-area-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.suppliersarea"), false, "icon-area",idditta,expand));
			}
		} 
		// Each child is a leaf whose id prefix (customers-zone-, customers-agent-, ...) is the
		// type that processGetList and processIsDocument later match with startsWith.
		if(node.startsWith("customers-area-")) {
			if(getCountCustomersZone(idditta) > 0) {
				arraymenu.add(newItemMenu("customers-zone-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.zone"), true, "icon-zone",idditta,expand));
			}
			if(getCountCustomersAgent(idditta) > 0) {
				arraymenu.add(newItemMenu("customers-agent-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.agents"), true, "icon-agent",idditta,expand));
			}
			if(getCountCustomersCategory(idditta) > 0) {
				arraymenu.add(newItemMenu("customers-category-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.category"), true, "icon-category",idditta,expand));
			}
			if(getCountCustomers(idditta) > 0) {
				arraymenu.add(newItemMenu("customers-all-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.all"), true, "icon-all",idditta,expand));
			}
		}
		if(node.startsWith("suppliers-area-")) {
			if(getCountSuppliersZone(idditta) > 0) {
				arraymenu.add(newItemMenu("suppliers-zone-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.zone"), true, "icon-zone",idditta,expand));
			}
			if(getCountSuppliersAgent(idditta) > 0) {
				arraymenu.add(newItemMenu("suppliers-agent-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.agents"), true, "icon-agent",idditta,expand));
			}
			if(getCountSuppliersCategory(idditta) > 0) {
				arraymenu.add(newItemMenu("suppliers-category-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.category"), true, "icon-category",idditta,expand));
			}
			if(getCountSuppliers(idditta) > 0) {
				arraymenu.add(newItemMenu("suppliers-all-"+idditta,lookupResource(env.getUserProfile().getLocale(),"schedehtml.all"), true, "icon-all",idditta,expand));
			}
		}

		// Writes the array as JSON text with no wrapping object. An unknown node id gives "[]".
		out.print(arraymenu);
	}

	/**
	 * Builds one tree-node object in the shape the client tree expects. The cls and
	 * singleClickExpand values are the same for every node. iconCls is added only when an icon is
	 * given.
	 */
	public JsonObject newItemMenu(String id, String text, boolean leaf,
			String icon,String idditta,boolean expand) {
		JsonObject sout = new JsonObject();
		sout.addProperty("id", id);
		sout.addProperty("idditta", idditta);
		sout.addProperty("text", text);
		sout.addProperty("leaf", leaf);
		sout.addProperty("cls", "x-panel-header");
		sout.addProperty("singleClickExpand", true);
		sout.addProperty("expanded", expand);

		if (icon != null)
			sout.addProperty("iconCls", icon);

		return sout;
	}

	/**
	 * Lists the domain's companies ordered by description. Admins get every company. Other users
	 * get only the companies that have a key in the cached userInfo.
	 */
	public ArrayList<Company> getCompanyList(boolean isAdmin) {

		ArrayList<Company> listCompany = new ArrayList<Company>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String whereidditta = "";
			// Builds an OR list from the cached company ids. For keys 1 and 2 the result is " AND
			// ( IDDITTA='1' OR  IDDITTA='2') ".
			if(userInfo != null && !isAdmin) { 
				boolean first = true;
				for(String idditta : userInfo.keySet()) {
					if(!first) {
						whereidditta = whereidditta + " OR ";
					}
					whereidditta = whereidditta + " IDDITTA='"+idditta+"'";
					first = false;
				}
				if(!whereidditta.equals("")) {
					whereidditta = " AND ("+whereidditta+") ";
				} else {
					whereidditta = " AND 1=0 ";
				}
			}
			String query = "SELECT * FROM ALISEO_DITTE WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' "+whereidditta+" ORDER BY DESCRIZIONE";
			System.out.println("company="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String description = rset.getString("descrizione");
				Company c = new Company(iddomain,iddittar,description);
				listCompany.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listCompany;
	}


	/**
	 * Returns every row of the users table for the domain, for the admin grid. Subqueries add the
	 * display name from USERS, the company description and the agent description, and the rows are
	 * sorted by display name.
	 */
	public void processGetListUsers(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		// The agent description is searched in both the supplier-agent and customer-agent tables.
		// The union distinct turns a description found in both into a single value.
		String query = ""
				+ "SELECT IDUTENTE,IDDITTA,IDAGENTE,LOGIN,IDDOMAIN,TYPE,VISIBLE_DOCUMENT, "
				+ "(SELECT USERNAME FROM USERS WHERE ALISEO_UTENTI.LOGIN=USERS.LOGIN AND ALISEO_UTENTI.IDDOMAIN=USERS.IDDOMAIN) AS USERNAME,"
				+ "(SELECT DESCRIZIONE FROM ALISEO_DITTE WHERE ALISEO_UTENTI.IDDITTA=ALISEO_DITTE.IDDITTA AND ALISEO_UTENTI.IDDOMAIN=ALISEO_DITTE.IDDOMAIN) AS DESCRIZIONE_DITTA,"
				+ "(SELECT DESCRIZIONE FROM aliseo_fornitori_agenti where aliseo_utenti.idagente=aliseo_fornitori_agenti.idagente union distinct "
				+ "SELECT DESCRIZIONE FROM aliseo_clienti_agenti where aliseo_utenti.idagente=aliseo_clienti_agenti.idagente ) as DESCRIZIONE_AGENTE  "
				+ "FROM ALISEO_UTENTI WHERE IDDOMAIN='" + env.getUserProfile().getIDDomain() + "'"
				+ "ORDER BY USERNAME ";
		System.out.println("users="+query);
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject r = new JsonObject();
				r.addProperty("id", rset.getString("idutente"));
				r.addProperty("username", rset.getString("username"));
				r.addProperty("idditta", rset.getString("idditta"));
				r.addProperty("idagente", rset.getString("idagente"));
				r.addProperty("login", rset.getString("login"));
				r.addProperty("descrizione_ditta", rset.getString("descrizione_ditta"));
				r.addProperty("descrizione_agente", rset.getString("descrizione_agente"));
				r.addProperty("type", rset.getString("type"));
				r.addProperty("visible_document", rset.getString("visible_document"));
				array.add(r);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		// On failure the reply still carries a "users" key, holding whatever rows were read before
		// the error.
		sout.add("users", array);
		out.println(sout);
	}


	/**
	 * Lookup for the user picker. It returns login and display name from USERS for the domain,
	 * optionally filtered by the search text.
	 */
	public void processGetUsers(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String find = request.getParameter("find");
		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		// Whitespace-only search text counts as no search, so every user is listed.
		if(find != null && find.trim().equals("")) find = null;
		String query = "SELECT LOGIN, USERNAME ";
		query += "FROM USERS ";
		query += "WHERE IDDOMAIN='" + env.getUserProfile().getIDDomain() + "'";
		// ilike is a case-insensitive match in PostgreSQL. The search text is wrapped in % on both
		// sides, so it matches anywhere in the name.
		if(find != null) query += " and (USERNAME ilike '%" + Utils.getSQLString(find) + "%') ";
		query += "ORDER BY USERNAME";

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject r = new JsonObject();
				r.addProperty("login", rset.getString("login"));
				r.addProperty("username", rset.getString("username"));
				array.add(r);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("getusers", array);
		out.println(sout);
	}
	/**
	 * Tells the client whether any document exists for the selected node and whether this user may
	 * see documents. The count runs against the document table chosen by the node type and the id
	 * present for it.
	 */
	public void processIsDocument(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String type = request.getParameter("type");
		String from_type = request.getParameter("from_type");
		String idditta = request.getParameter("idditta");
		String idzone = request.getParameter("idzone");
		String idagent = request.getParameter("idagent");
		String idcategory = request.getParameter("idcategory");
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		boolean success = false;
		boolean isdocument = false;
		boolean visible_document = false;
		JsonObject sout = new JsonObject();
		// The four ids go through Utils.getSQLString before they are used. The null checks further
		// down test the values returned by it.
		idditta = Utils.getSQLString(idditta);
		idzone = Utils.getSQLString(idzone);
		idagent = Utils.getSQLString(idagent);
		idcategory = Utils.getSQLString(idcategory);
             // A non-empty from_type replaces type, so the table below is chosen from from_type
             // when one is sent.
             if(from_type != null && !from_type.equals("")) {
		type = from_type;
             }
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String where = "";
			// Customer documents are the default. They are used for type "c" and for any type that
			// no branch matches.
			String table = "aliseo_clienti_documenti"; 
			// "f" is compared exactly, while the node types below are matched by prefix. For
			// example "customers-zone-12" selects the customer zone-document table.
			if(type.equals("f")) {
				table = "aliseo_fornitori_documenti";
			} else if(type.startsWith("customers-zone")) {
				table = "aliseo_clienti_zone_documenti";
				// When the node type names a zone but no zone id is sent, the query falls back to
				// the company-wide customer table with no extra filter. The agent and category
				// branches below work the same way.
				if(idzone != null) {
					where = " and idzona='"+idzone+"'";
				} else {
					table = "aliseo_clienti_documenti";
				}
			} else if(type.startsWith("customers-agent")) {
				table = "aliseo_clienti_agenti_documenti";
				if(idagent != null) {
					where = " and idagente='"+idagent+"'";
				} else {
					table = "aliseo_clienti_documenti";
				}
			} else if(type.startsWith("customers-category")) {
				table = "aliseo_clienti_categorie_documenti";
				if(idcategory != null) {
					where = " and idcategoria='"+idcategory+"'";
				} else {
					table = "aliseo_clienti_documenti";
				}
			} else if(type.startsWith("suppliers-zone")) {
				table = "aliseo_fornitori_zone_documenti";
				if(idzone != null) {
					where = " and idzona='"+idzone+"'";
				} else {
					table = "aliseo_fornitori_documenti";
				}
			} else if(type.startsWith("suppliers-agent")) {
				table = "aliseo_fornitori_agenti_documenti";
				if(idagent != null) {
					where = " and idagente='"+idagent+"'";
				} else {
					table = "aliseo_fornitori_documenti";
				}
			} else if(type.startsWith("suppliers-category")) {
				table = "aliseo_fornitori_categorie_documenti";
				if(idcategory != null) {
					where = " and idcategoria='"+idcategory+"'";
				} else {
					table = "aliseo_fornitori_documenti";
				}
			}
			// Counts matching rows for the company in the current domain. For example, type
			// "suppliers-agent-3" with idagent "7" counts rows of the supplier agent-document
			// table that have idagente='7'.
			String query = "select count(*) as count from "+table+" where idditta='"+idditta+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' "+where;
			System.out.println("isDocument="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				int count = rset.getInt("count");
				if(count > 0) {
					isdocument = true;
				}
			}
			// Read from the cached user rows, not from the database. It is true only when this
			// login's row for the company holds the exact text "true".
			visible_document = getUserVisibleDocument(idditta);
			// Set only after both the count and the visibility lookup finish. Any exception leaves
			// all three flags false in the reply.
			success = true;
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.addProperty("isdocument",isdocument);
		sout.addProperty("visible_document",visible_document);
		sout.addProperty("success",success);
		out.println(sout);
	}
	/**
	 * Returns the documents for a node. The client's "c" or "f" chooses the customer or supplier
	 * side, and the first non-empty id, in the order agent, zone, category, chooses the table.
	 * With no id, the company-wide table is used.
	 */
	public void processGetListDocument(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String type = request.getParameter("type");
		String from_type = request.getParameter("from_type");
		String idditta = request.getParameter("idditta");
		String idzone = request.getParameter("idzone");
		String idagent = request.getParameter("idagent");
		String idcategory = request.getParameter("idcategory");
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		boolean success = false;
		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();
             if(from_type != null && !from_type.equals("")) {
		type = from_type;
             }
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			ArrayList<Document> listDocument = new ArrayList<Document>();
			// type must be exactly "c" or "f". Any other value leaves the list empty, and success
			// is still true.
			if(type.equals("c")) {
				// Agent wins over zone, and zone over category. A request carrying both idagent
				// and idzone is answered from the agent table.
				if(idagent != null && !idagent.equals("")) {
					listDocument = getListCustomersAgentDocument(idditta,idagent);
				} else if(idzone != null && !idzone.equals("")) {
					listDocument = getListCustomersZoneDocument(idditta,idzone);
				} else if(idcategory != null && !idcategory.equals("")) {
					listDocument = getListCustomersCategoryDocument(idditta,idcategory);
				} else {
					listDocument = getListCustomersDocument(idditta);
				}
			} else if(type.equals("f")) {
				if(idagent != null && !idagent.equals("")) {
					listDocument = getListSuppliersAgentDocument(idditta,idagent);
				} else if(idzone != null && !idzone.equals("")) {
					listDocument = getListSuppliersZoneDocument(idditta,idzone);
				} else if(idcategory != null && !idcategory.equals("")) {
					listDocument = getListSuppliersCategoryDocument(idditta,idcategory);
				} else {
					listDocument = getListSuppliersDocument(idditta);
				}
			}
			// Each helper below opens and closes its own connection. Only four columns of each row
			// reach the reply.
			for(Document d : listDocument) {
				JsonObject r = new JsonObject();
				r.addProperty("iddomain",d.iddomain);
				r.addProperty("idditta",d.idditta);
				r.addProperty("descrizione",d.descrizione);
				r.addProperty("documento",d.documento);
				array.add(r);
			}
			success = true;
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("listDocument",array);
		sout.addProperty("success",success);
		out.println(sout);
	}

	/**
	 * Reads every document row for one customer zone of the company in the current domain. Each
	 * row becomes a Document holding domain, company, description and stored file name.
	 */
	public ArrayList<Document> getListCustomersZoneDocument(String idditta,String idzone) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_clienti_zone_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDZONA='"+idzone+"'";

			System.out.println("getListCustomersZoneDocument=" + query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Same as the customer zone variant, but reads the supplier zone-document table filtered by
	 * zone id.
	 */
	public ArrayList<Document> getListSuppliersZoneDocument(String idditta,String idzone) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_fornitori_zone_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDZONA='"+idzone+"'";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Reads the customer category-document rows for one category of the company in the current
	 * domain.
	 */
	public ArrayList<Document> getListCustomersCategoryDocument(String idditta,String idcategory) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_clienti_categorie_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDCATEGORIA='"+idcategory+"'";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Reads the supplier category-document rows for one category of the company in the current
	 * domain.
	 */
	public ArrayList<Document> getListSuppliersCategoryDocument(String idditta,String idcategory) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_fornitori_categorie_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDCATEGORIA='"+idcategory+"'";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Reads the customer agent-document rows for one agent of the company in the current domain.
	 */
	public ArrayList<Document> getListCustomersAgentDocument(String idditta,String idagent) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_clienti_agenti_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDAGENTE='"+idagent+"'";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Reads the supplier agent-document rows for one agent of the company in the current domain.
	 */
	public ArrayList<Document> getListSuppliersAgentDocument(String idditta,String idagent) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM aliseo_fornitori_agenti_documenti ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' AND IDAGENTE='"+idagent+"'";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Reads the company-wide customer documents, with no zone, agent or category filter.
	 */
	public ArrayList<Document> getListCustomersDocument(String idditta) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM ALISEO_CLIENTI_DOCUMENTI ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' ";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}

	/**
	 * Reads the company-wide supplier documents, with no zone, agent or category filter.
	 */
	public ArrayList<Document> getListSuppliersDocument(String idditta) {

		ArrayList<Document> listDocument = new ArrayList<Document>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			String query = "SELECT * ";
			query += "FROM ALISEO_FORNITORI_DOCUMENTI ";
			query += "WHERE IDDOMAIN='"+env.getUserProfile().getIDDomain()+"' AND IDDITTA='"+idditta+"' ";

			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String descrizione = rset.getString("descrizione");
				String documento = rset.getString("documento");
				Document d = new Document(iddomain, iddittar, descrizione, documento);
				listDocument.add(d);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return listDocument;
	}
	/**
	 * Finds the HTML sheet for a view and streams it back after rewriting it. It injects a style
	 * block after the head tag, drops some list lines, and replaces the back-to-top links.
	 */
	public void processGetUrl(HttpServletRequest request,
			HttpServletResponse response) {

		String idditta = request.getParameter("idditta");
		String idagente = request.getParameter("idagente");
		String typearea = request.getParameter("typearea");
		String idview = request.getParameter("idview");
		String idzona = request.getParameter("idzona");
		String idcategoria = request.getParameter("idcategoria");
		String isOs = request.getParameter("isOs");

		String link = "";
		BufferedReader br = null;
		try {
			String ctype = "text/html";
			response.setContentType(ctype);
			// only the last 7 characters of the view id identify the page file
			int l = idview.length()-7;
			// An idview shorter than seven characters gives a negative index. substring then
			// throws, the catch below prints it, and no body is written.
			idview = idview.substring(l);
			// Customer sheets are looked up in an agent folder. For example, domain D, company 4,
			// area "c" and agent 9 give home/D/html/ditta_4/c/agente9.
			String dir = homeDirectory+"/"+env.getUserProfile().getIDDomain()+"/html/ditta_"+idditta+"/"+typearea+"/agente"+idagente;
			// Supplier sheets are looked up in a category folder instead, built from idcategoria.
			// idzona is read but never used in the path.
			if(typearea.equals("f")) {
				dir = homeDirectory+"/"+env.getUserProfile().getIDDomain()+"/html/ditta_"+idditta+"/"+typearea+"/categoria"+idcategoria;
			}
			System.out.println("directory="+dir+" idview="+idview);
			File dirSchede = new File(dir); 

			// The folder must exist and resolve, after canonicalization, to a place strictly
			// inside this domain's folder. Otherwise link stays empty.
			if(dirSchede.exists() && isUnder(dirSchede, homeDirectory+"/"+env.getUserProfile().getIDDomain())) {
				FilenameFilter filter =  new FileView(idview);
				String htmlFiles[] = dirSchede.list(filter);

				// File.list gives no guaranteed order, so if several files end with the same id,
				// any one of them may be served.
				if(htmlFiles != null && htmlFiles.length>0) {
					link = dir+"/"+htmlFiles[0];
				}

			}
			// When no file matched, link is empty, opening it fails, and the exception is printed.
			// The response then carries only the content type set above.
			br = new BufferedReader(new FileReader(link));
			BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
			String html = "";
			int li = 0;
			while ((html = br.readLine()) != null) {
				// Only the first lowercase "<head>" on a line is handled. A tag in another case,
				// or a head tag split across lines, gets no injected styles.
				int index = html.indexOf("<head>");
				if(index >= 0) {
					String t1 = html.substring(0, index);
					t1 = t1 + "<head><style> table {"
							+ "-webkit-border-radius: 10px;"
							+ "-moz-border-radius: 10px;"
							+ "border-radius: 10px;"
							+ "background-color: #F0F0F0;"
							+ "}"
							+ ".testa {"
							+ "background-color: #D0D0D0;"
							+ "}"
							+ "td,th {"
							+ "border-left: none !important;"
							+ "border-right: none !important;"
							+ "border-top: none !important;"
							+ "border-bottom: none !important;"
							+ "}";
					// Adds touch-scrolling rules only when the client sends isOs=true. Any other
					// value, or a missing parameter, keeps just the table styles.
					if("true".equals(isOs)) {
						t1 = t1 + "html { "
								+ "overflow: auto !important; "
								+ "-webkit-overflow-scrolling: touch !important; "
								+ "}"
								+ "body {"
								+ "height: 100% !important;"
								+ "overflow: auto !important; "
								+ "-webkit-overflow-scrolling : touch !important;"
								+ "margin: 0 !important;"
								+ "padding: 8px !important;"
								+ "}    ";

					}

					// index + 6 skips the six characters of "<head>", which was already written
					// back as part of the new text, so the tag is not duplicated.
					t1 = t1 + "</style>" + html.substring(index + 6);
					html = t1;
				} 

				// A line that starts with "<LI>" is dropped unless the list item starts with an
				// in-page anchor link. Only in-page link items survive.
				if(html.startsWith("<LI>") && !html.startsWith("<LI><A HREF=\"#")) {
					continue;
				}
				html = html.replace("<A HREF=\"#top\">INIZIO</A>", "<br>");
				// getBytes uses the platform default charset, and readLine removed the line end,
				// so a single '\n' is written after every line whatever the file used.
				out.write(html.getBytes());
				out.write('\n');
			}
			// The output is closed here, inside the try. The reader is closed in finally even when
			// writing fails.
			out.flush();
			out.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (Exception exc) {
				}
		}
	}
	/**
	 * Streams a stored attachment. It rebuilds the path from domain, company, area and the most
	 * specific group id, sets the content type from the file extension, and copies the bytes if
	 * the file lies inside the domain folder.
	 */
	public void processGetDocument(HttpServletRequest request,
			HttpServletResponse response) {

		String documento = request.getParameter("documento");
		String type = request.getParameter("type");
		String agente = request.getParameter("agente");
		String zona = request.getParameter("zona");
		String categoria = request.getParameter("categoria");
		String ditta = request.getParameter("ditta");

		// Keeps only the part from the last slash on, slash included. "a/b/x.pdf" becomes
		// "/x.pdf". A name with no slash, or one whose only slash is at position 0, is kept whole.
		int s = documento.lastIndexOf("/");
		if(s > 0) {
			documento = documento.substring(s);
		}
		String dest = "";
		// A missing, empty or "null" company leaves ditta unchanged, so the path gets no ditta_
		// segment or gets the literal text "null".
		if(ditta != null && !ditta.equals("") && !ditta.equals("null")) {
			ditta = "/ditta_"+ditta;
		}
		// Each later assignment replaces dest, so agent beats zone and zone beats category. With
		// categoria=3 and agente=7, dest is "/agente7".
		if(categoria != null && !categoria.equals("") && !categoria.equals("null")) {
			dest = "/categoria"+categoria;

		}
		if(zona != null && !zona.equals("") && !zona.equals("null")) {
			dest = "/zona"+zona;

		}
		if(agente != null && !agente.equals("") && !agente.equals("null")) {
			dest = "/agente"+agente;
		}
		// With company 4, type "c", agent 7 and "/x.pdf", the path becomes
		// home/D/html/ditta_4/c/agente7/x.pdf. The leading slash of the file name is the separator
		// before it.
		documento = homeDirectory+"/"+env.getUserProfile().getIDDomain()+"/html"+ditta+"/"+type+dest+documento;
		
		System.out.println("documento="+documento);
		try {
			InputStream is = null;

			// The extension is taken after the last dot anywhere in the full path. A path with no
			// dot keeps text/html.
			int l = documento.lastIndexOf(".");
			String ctype = "text/html";
			if(l > 0) {
				String ext = documento.substring(l+1);
				ctype = env.getWebTopApp().getContentType(ext);
			}

			response.setContentType(ctype);

			File doc = new File(documento);

			// A missing file, or a path that resolves outside the domain folder, writes nothing
			// after the content type.
			if(doc.exists() && isUnder(doc, homeDirectory+"/"+env.getUserProfile().getIDDomain())) {
				is = new FileInputStream(doc);
				try {
					OutputStream out = response.getOutputStream();
					// The file is copied in 64 KiB chunks, and the input stream is closed in the
					// inner finally even if writing fails.
					byte[] b = new byte[65536];
					int len = 0;
					while ((len = is.read(b)) != -1) {
						out.write(b, 0, len);
					}
					out.flush();
					out.close();
				} finally {
					is.close();
				}
			}


		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	/**
	 * Lookup for the company picker. It returns id and description for the domain, optionally
	 * filtered case-insensitively by description.
	 */
	public void processGetCompany(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String find = request.getParameter("find");

		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		if(find != null && find.trim().equals("")) find = null;
		String query = "SELECT IDDITTA, DESCRIZIONE ";
		query += "FROM ALISEO_DITTE ";
		query += "WHERE IDDOMAIN='" + env.getUserProfile().getIDDomain() + "'";
		if(find != null) query += " and (DESCRIZIONE ilike '%" + Utils.getSQLString(find) + "%') ";
		query += "ORDER BY DESCRIZIONE";

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject r = new JsonObject();
				r.addProperty("idditta", rset.getString("idditta"));
				r.addProperty("description", rset.getString("descrizione"));
				array.add(r);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("getcompany", array);
		out.println(sout);
	}
	/**
	 * Lists the agents used by type "C" users in the domain, with descriptions taken from both the
	 * supplier-agent and customer-agent tables. The search filters each half by its own
	 * description column.
	 */
	public void processGetAgentCa(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String find = request.getParameter("find");
		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		if(find != null && find.trim().equals("")) find = null;
		String wheredescf = "";
		String wheredescc = "";
		if(find != null) wheredescf = " and (aliseo_fornitori_agenti.descrizione ilike '%" + Utils.getSQLString(find) + "%') ";
		if(find != null) wheredescc = " and (aliseo_clienti_agenti.descrizione ilike '%" + Utils.getSQLString(find) + "%') ";
		// Each half joins the users table with both agent tables. The half's own agent table
		// supplies the description, and union removes rows repeated between the two halves.
		String query = "select distinct aliseo_utenti.idagente,aliseo_fornitori_agenti.descrizione from aliseo_utenti,aliseo_fornitori_agenti,aliseo_clienti_agenti where aliseo_utenti.idagente=aliseo_fornitori_agenti.idagente and aliseo_utenti.type='C' and aliseo_utenti.iddomain='"+env.getUserProfile().getIDDomain()+"' "+wheredescf+" union "
				+ "select distinct aliseo_utenti.idagente,aliseo_clienti_agenti.descrizione from aliseo_utenti,aliseo_fornitori_agenti,aliseo_clienti_agenti where aliseo_utenti.idagente=aliseo_clienti_agenti.idagente and aliseo_utenti.type='C' and aliseo_utenti.iddomain='"+env.getUserProfile().getIDDomain()+"'  "+wheredescc;

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject r = new JsonObject();
				r.addProperty("idagente", rset.getString("idagente"));
				r.addProperty("description", rset.getString("descrizione"));
				array.add(r);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("getagentca", array);
		out.println(sout);
	}
	/**
	 * Lookup for the agent picker. It merges supplier and customer agents of the domain,
	 * optionally narrowed by search text and company, and sorts the merged result by description.
	 */
	public void processGetAgent(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String find = request.getParameter("find");
		String idditta = request.getParameter("idditta");
		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		if(find != null && find.trim().equals("")) find = null;
		// A blank company id counts as absent, so agents of every company are listed.
		if(idditta != null && idditta.trim().equals("")) idditta = null;
		String query = "SELECT DESCRIZIONE,idagente FROM aliseo_fornitori_agenti ";
		query += "WHERE IDDOMAIN='" + env.getUserProfile().getIDDomain() + "'";
		if(find != null) query += "and (DESCRIZIONE ilike '%" + Utils.getSQLString(find) + "%') ";
		if(idditta != null) query += " and  IDDITTA='" + idditta + "' ";
		// union distinct drops rows that are identical in both columns. The final ORDER BY sorts
		// the merged set, not just the second half.
		query += "union distinct ";
		query += "SELECT DESCRIZIONE,idagente FROM aliseo_clienti_agenti ";
		query += "WHERE IDDOMAIN='" + env.getUserProfile().getIDDomain() + "'";
		if(find != null) query += "and  (DESCRIZIONE ilike '%" + Utils.getSQLString(find) + "%') ";
		if(idditta != null) query += "and IDDITTA='" + idditta + "' ";
		query += "ORDER BY DESCRIZIONE";

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject r = new JsonObject();
				r.addProperty("idagente", rset.getString("idagente"));
				r.addProperty("description", rset.getString("descrizione"));
				array.add(r);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("getagent", array);
		out.println(sout);
	}
	/**
	 * Fixed list of the three user types the admin form offers: "A", "C" and "S", each with a
	 * label localized for the current user.
	 */
	public void processGetUserType(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();

		try {
			JsonObject a = new JsonObject();
			a.addProperty("idtype", "A");
			a.addProperty("description", lookupResource(env.getUserProfile().getLocale(),"schedehtml.agent"));
			array.add(a);
			JsonObject c = new JsonObject();
			c.addProperty("idtype", "C");
			c.addProperty("description", lookupResource(env.getUserProfile().getLocale(),"schedehtml.headarea"));
			array.add(c);
			JsonObject s = new JsonObject();
			s.addProperty("idtype", "S");
			s.addProperty("description", lookupResource(env.getUserProfile().getLocale(),"schedehtml.supervisor"));
			array.add(s);

		} catch (Exception exc) {
			exc.printStackTrace();
		}
		sout.add("getusertype", array);
		out.println(sout);
	}
	/**
	 * Parses the grid JSON sent with a user save. It expects an array of objects, each with an
	 * "idagente" and a "description" string. A missing key gives a null element, and getAsString
	 * on it throws.
	 */
	public ArrayList<SubAgent> getDataSubAgent(String json) {
		ArrayList<SubAgent> subagent_array = new ArrayList<SubAgent>();
		JsonArray jsongrid = (JsonArray) new JsonParser().parse(json);
		for(Object s : jsongrid) {
			JsonObject jItem = (JsonObject) s;	
			JsonElement jsonidagente = jItem.get("idagente");
			JsonElement jsondescrition = jItem.get("description");
			String idagente = jsonidagente.getAsString();
			String description = jsondescrition.getAsString();
			SubAgent subagent = new SubAgent(idagente,description);
			subagent_array.add(subagent);
		}
		return subagent_array;
	}
	/**
	 * Removes every sub-agent row for the user id. It returns true whenever the statement runs,
	 * including when no rows matched.
	 */
	public boolean deleteSubAgent(String idutente) {
		boolean success = false;
		Connection con = null;
		Statement stmt = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			// The id is appended unquoted, so it must be numeric text.
			String query = "delete from aliseo_subagenti where idutente="+idutente;
			stmt.executeUpdate(query);
			success = true;
		} catch (Exception exc) {
			exc.printStackTrace();

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return success;
	}
	/**
	 * Replaces a user's sub-agent list: first delete all existing rows, then insert one row per
	 * entry. If the delete fails, nothing is inserted and false is returned.
	 */
	public boolean saveSubAgent(ArrayList<SubAgent> listSubAgent,String idutente,String idditta,String idgente_capoarea) {
		boolean success = false;
		Connection con = null;
		Statement stmt = null;
		try {
			boolean delete = deleteSubAgent(idutente);
			if(delete) {
				con = wtd.getConnection();
				stmt = con.createStatement();

				for(SubAgent s : listSubAgent) {
					// Entries with an empty agent id are skipped, so blank rows left in the client
					// grid do not become records.
					if(s.idagente.equals("")) continue;
					String query = "insert into aliseo_subagenti (iddomain,idditta,idagente_capoarea,idagente,idutente) values (";
					query +=  "'"+env.getUserProfile().getIDDomain()+"',";
					query +=  "'"+Utils.getSQLString(idditta)+"',";
					query +=  "'"+Utils.getSQLString(idgente_capoarea)+"',";
					query +=  "'"+Utils.getSQLString(s.idagente)+"',";
					// The user id is written unquoted. For a new user it is the sequence value
					// obtained in processSaveUser.
					query +=  idutente+"";
					query +=  ")";
					stmt.executeUpdate(query);
				}
				success = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return success;
	}
	/**
	 * Creates or updates a user row from the admin form, then for type "C" rewrites that user's
	 * sub-agent list. The reply carries success and, on failure, the exception message.
	 */
	public void processSaveUser(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String idutente = request.getParameter("id");
		String login = request.getParameter("login");
		String idditta = request.getParameter("idditta");
		String idagente = request.getParameter("idagente");
		String idtype = request.getParameter("idtype");
		String jsonSubAgent = request.getParameter("subagents");
		String visibleDocument = request.getParameter("visibleDocument");
		// Parsed before the try block, so a missing or malformed subagents parameter throws out of
		// this method instead of being reported in the JSON reply.
		ArrayList<SubAgent> listSubAgent = getDataSubAgent(jsonSubAgent);
		JsonObject sout = new JsonObject();
		boolean success = false;
		Connection con = null;
		Statement stmt = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String query = "";
			// A non-empty id means update, and anything else means insert. Long.parseLong rejects
			// a non-numeric id before the statement runs.
			if(idutente != null && !idutente.equals("")) {
				query = "update aliseo_utenti set ";
				query += " idditta='"+Utils.getSQLString(idditta)+"',";
				query += " idagente='"+Utils.getSQLString(idagente)+"',";
				query += " login='"+Utils.getSQLString(login)+"',";
				query += " type='"+Utils.getSQLString(idtype)+"', ";
				query += " visible_document='"+Utils.getSQLString(visibleDocument)+"' ";
				query += " where idutente="+Long.parseLong(idutente)+"";
			}  else {
				// The new id comes from the sequence on the same connection, so the insert and any
				// later sub-agent rows share that value.
				idutente = getUtenteId(con);
				query = "insert into aliseo_utenti (iddomain,idditta,idagente,login,idutente,type,visible_document) values (";
				query +=  "'"+env.getUserProfile().getIDDomain()+"',";
				query +=  "'"+Utils.getSQLString(idditta)+"',";
				query +=  "'"+Utils.getSQLString(idagente)+"',";
				query +=  "'"+Utils.getSQLString(login)+"',";
				query +=  idutente+",";
				query +=  "'"+Utils.getSQLString(idtype)+"',";
				query +=  "'"+Utils.getSQLString(visibleDocument)+"' ";
				query +=  ")";

			}
			stmt.executeUpdate(query);
			success = true;
			// For type "C", the final success is the result of saveSubAgent, so a failed sub-agent
			// rewrite reports failure even though the user row was already saved.
			if(idtype.equals("C")) {
				success = saveSubAgent(listSubAgent, idutente, idditta, idagente);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			// The message is added only on an exception. A clean run sends just the success flag.
			sout.addProperty("message",exc.getMessage());

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.addProperty("success",success);
		out.println(sout);
	}

	/**
	 * Draws the next value of the user sequence. The syntax depends on the database product:
	 * nextval with DUAL for Oracle, nextval('...') for PostgreSQL.
	 */
	String getUtenteId(Connection con)
			throws SQLException
	{
		String seq_aliseo_utenti = "";
		Statement stmt = con.createStatement();
		ResultSet rset = null;
		if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle")) {
			rset = stmt.executeQuery("SELECT seq_aliseo_utenti.nextval as seq_aliseo_utenti FROM DUAL");
		} else if(con.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) {
			rset = stmt.executeQuery("SELECT nextval('seq_aliseo_utenti') as seq_aliseo_utenti");
		}
		rset.next();
		seq_aliseo_utenti = rset.getString("seq_aliseo_utenti");
		rset.close();
		stmt.close();
		return seq_aliseo_utenti;
	}

	/**
	 * Deletes a user row by numeric id and then its sub-agent rows. success reflects only the
	 * first delete, because the result of deleteSubAgent is ignored.
	 */
	public void processDeleteUser(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String idutente = request.getParameter("id");
		JsonObject sout = new JsonObject();
		boolean success = false;
		Connection con = null;
		Statement stmt = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			// parseLong throws for a missing or non-numeric id, and the catch reports the
			// exception message.
			String query = "delete from aliseo_utenti where idutente="+Long.parseLong(idutente);
			stmt.executeUpdate(query);
			deleteSubAgent(idutente);
			success = true;
		} catch (Exception exc) {
			exc.printStackTrace();
			sout.addProperty("message",exc.getMessage());

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.addProperty("success",success);
		out.println(sout);
	}
	/**
	 * Returns one page of customers or suppliers for a company, with a total count for paging. The
	 * user's cached type decides which agent filter is forced.
	 */
	public void processGetListAll(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String typearea = request.getParameter("typearea");
		String start = request.getParameter("start");
		String limit = request.getParameter("limit");
		String find = request.getParameter("find");
		String idzone = request.getParameter("idzona");
		String idagent = request.getParameter("idagente");
		String idcategory = request.getParameter("idcategoria");
		String idditta =request.getParameter("idditta");
		if(find == null) {
			find="";
		}
		// Non-blank search text is recorded in the session store under this service's name. The
		// upper-cased text is the key and the original text is the value.
		if(find != null && find.trim().length() > 0) wts.setServiceStoreEntry(getName(), "findlistall", find.toUpperCase(),find);

		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();
		ArrayList<CustomersSuppliers> list = new ArrayList<CustomersSuppliers>();
		// Defaults apply only when both paging values are absent. If exactly one is missing,
		// parseInt fails inside the list query and the page comes back empty while the total is
		// still counted.
		if(start == null && limit == null) {
			start = "0";
			limit = "50";
		}
		String totalCount = "0";
		UserInfo uf = getInfo(idditta);
		// Forces the user's own agent id unless the user is type "S". Type "A" always gets its own
		// agent. Type "C" keeps a requested agent and falls back to its own when none is sent.
		// With no cached row for the company, the request is used unchanged.
		if(uf != null && !uf.type.equals("S") && (idagent == null || idagent.equals("") || uf.type.equals("A"))) {
			idagent = uf.idagente;
		}
		find = Utils.getSQLString(find);
		idzone = Utils.getSQLString(idzone);
		idagent = Utils.getSQLString(idagent);
		idcategory = Utils.getSQLString(idcategory);
		idditta = Utils.getSQLString(idditta);

		// typearea must be exactly "c" or "f". Any other value returns totalCount "0" and an empty
		// list.
		if(typearea.equals("c")) {
			totalCount = getTotalCustomers(find, idzone, idagent, idcategory, idditta);
			list = getCustomers(start, limit, find, idzone, idagent, idcategory, idditta);
		} else if(typearea.equals("f"))	 {
			totalCount = getTotalSuppliers(find, idzone, idagent, idcategory, idditta);
			list = getSuppliers(start, limit, find, idzone, idagent, idcategory, idditta);
		}
		for(CustomersSuppliers cs : list) {
			JsonObject s = new JsonObject();
			s.addProperty("id", cs.id);
			s.addProperty("iddomain", cs.iddomain);
			s.addProperty("descrizione", cs.descrizione);
			s.addProperty("idagente", cs.idagente);
			s.addProperty("idditta", cs.idditta);
			s.addProperty("idzona", cs.idzona);
			s.addProperty("idcategoria", cs.idcategoria);
			s.addProperty("descrizione_zona",cs.descrizione_zona);
			array.add(s);
		}
		// totalCount is sent as the string that the count query returned, not as a number.
		sout.addProperty("totalCount", totalCount);
		sout.add("listall", array);
		out.println(sout);
	}
	/**
	 * Counts customers of the company in the domain that match the search text and the optional
	 * zone, agent and category filters. The count is returned as text, or "0" on failure.
	 */
	public String getTotalCustomers(String find,String idzone,String idagent,String idcategory,String idditta) {
		String total = "0";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wherezone = "";
			String wheresubagent = "";
			// For a type "C" user, the sub-agent clause takes the place of the plain agent filter.
			// If that user has no sub-agents, the clause is empty and no agent filter is applied
			// at all.
			if(isCapoArea(idditta)) {
				wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, idagent);
			} else if(idagent != null && !idagent.equals("")) {
				wherezone = wherezone + " and idagente='"+idagent+"' ";
			}
			if(idzone != null && !idzone.equals("")) {
				wherezone = wherezone + " and idzona='"+idzone+"' ";
			}
			if(idcategory != null && !idcategory.equals("")) {
				wherezone = wherezone + " and idcategoria='"+idcategory+"' ";
			}
			// The description matches when either its upper-cased form contains the upper-cased
			// search text or the raw text contains the raw search. An empty search matches every
			// row.
			String query = "select count(*) AS rows FROM aliseo_clienti where iddomain='"+env.getUserProfile().getIDDomain()+"' and "
					+ "(UPPER(descrizione) LIKE '%"+find.toUpperCase()+"%' or descrizione LIKE '%"+find+"%') and idditta='"+idditta+"' "+wherezone+" "+wheresubagent;
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				total=rset.getString("rows");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return total;
	}
	/**
	 * Supplier counterpart of getTotalCustomers, with the same filter rules applied to the
	 * supplier table.
	 */
	public String getTotalSuppliers(String find,String idzone,String idagent,String idcategory,String idditta) {
		String total = "0";
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wherezone = "";
			String wherebuagent = "";
			if(isCapoArea(idditta)) {
				wherebuagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, idagent);
			} else if(idagent != null && !idagent.equals("")) {
				wherezone = wherezone + " and idagente='"+idagent+"' ";
			}
			if(idzone != null && !idzone.equals("")) {
				wherezone = wherezone + " and idzona='"+idzone+"' ";
			}
			if(idcategory != null && !idcategory.equals("")) {
				wherezone = wherezone + " and idcategoria='"+idcategory+"' ";
			}
			String query = "select count(*) AS rows FROM aliseo_fornitori where iddomain='"+env.getUserProfile().getIDDomain()+"' and "
					+ "(UPPER(descrizione) LIKE '%"+find.toUpperCase()+"%' or descrizione LIKE '%"+find+"%') and idditta='"+idditta+"' "+wherezone+" "+wherebuagent;
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				total=rset.getString("rows");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return total;
	}
	/**
	 * Returns one page of the company's suppliers in the domain, under the same filters as
	 * getTotalSuppliers. Each row also carries its zone description.
	 */
	public ArrayList<CustomersSuppliers> getSuppliers(String start,String limit,String find,String idzone,String idagent,String idcategory,String idditta) {

		ArrayList<CustomersSuppliers> cList = new ArrayList<CustomersSuppliers>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wherezone = "";
			String wheresubagent = "";
			if(isCapoArea(idditta)) {
				wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, idagent);
			} else if(idagent != null && !idagent.equals("")) {
				wherezone = wherezone + " and idagente='"+idagent+"' ";
			}
			if(idzone != null && !idzone.equals("")) {
				wherezone = wherezone + " and idzona='"+idzone+"' ";
			}
			if(idcategory != null && !idcategory.equals("")) {
				wherezone = wherezone + " and idcategoria='"+idcategory+"' ";
			}
			// Correlated subquery that looks up the zone description for each supplier row within
			// the same domain and company.
			String desc_zone = "(select descrizione from aliseo_fornitori_zone where aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona and iddomain='"+env.getUserProfile().getIDDomain()+"' and idditta='"+idditta+"') as descrizione_zona";
			// limit and offset are parsed as ints. With start "50" and limit "50", rows 51 to 100
			// of the filtered set are returned, in no declared order.
			String query = "select *,"+desc_zone+" from aliseo_fornitori where iddomain='"+env.getUserProfile().getIDDomain()+"' and "
					+ "(UPPER(descrizione) LIKE '%"+find.toUpperCase()+"%' or descrizione LIKE '%"+find+"%') and idditta='"+idditta+"' "+wherezone+" "+wheresubagent+" limit "+Integer.parseInt(limit)+" offset "+Integer.parseInt(start);
			System.out.println("listCustomers="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				// Suppliers are identified by the idfornitore column. It is stored in the same id
				// field that customers fill from idcliente.
				String  idcliente = rset.getString("idfornitore");
				String descrizione = rset.getString("descrizione");
				String idagente = rset.getString("idagente");
				String idzona = rset.getString("idzona");
				String idcategoria = rset.getString("idcategoria");
				String descrizione_zona = rset.getString("descrizione_zona");
				CustomersSuppliers c = new CustomersSuppliers(iddomain, iddittar, idcliente, descrizione, idagente, idzona, idcategoria, descrizione_zona);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}

	/**
	 * Builds the clause that limits a table to an area agent and its sub-agents. It returns an
	 * empty string when the company has no cached row or the cached sub-agent list is empty.
	 */
	public String getQueryWhereSubAgent(String tablename,String idditta,String idagente) {
		UserInfo uf = getInfo(idditta);
		String wheresubagent = "";
		if(uf != null && !uf.listSubAgent.isEmpty()) {
			// For area agent 10 with sub-agents 11 and 12, the clause keeps rows whose idagente is
			// 10, 11 or 12. The literal union select adds the area agent itself to the sub-agent
			// list.
			wheresubagent = " and "+tablename+".idagente in (select aliseo_subagenti.idagente from aliseo_subagenti where idagente_capoarea='"+idagente+"' and idditta='"+idditta+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' and idutente="+uf.idutente+" union select '"+idagente+"') ";	
		}
		return wheresubagent;
	}
	
	/**
	 * Counts the company's suppliers in the domain. For a type "C" user the count is limited to
	 * its agent and sub-agents, and for other types it is not limited.
	 */
	public int getCountSuppliers(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wheresubagent = "";
			UserInfo uf = getInfo(idditta);
			// isCapoArea is true only when a cached row exists, so uf is non-null whenever
			// uf.idagente is read here.
			if(isCapoArea(idditta)) {
				wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
			}
			String query = "select count(*) as count from aliseo_fornitori where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'  "+wheresubagent;
			System.out.println("getCountSuppliers="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Customer counterpart of getCountSuppliers, counting the customer table with the same
	 * area-agent rule.
	 */
	public int getCountCustomers(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wheresubagent = "";
			UserInfo uf = getInfo(idditta);
			if(isCapoArea(idditta)) {
				wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
			}
			String query = "select count(*) as count from aliseo_clienti where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'  "+wheresubagent;
			System.out.println("getCountCustomers="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Returns one page of the company's customers in the domain, with the same filters and paging
	 * rules as getSuppliers.
	 */
	public ArrayList<CustomersSuppliers> getCustomers(String start,String limit,String find,String idzone,String idagent,String idcategory,String idditta) {

		ArrayList<CustomersSuppliers> cList = new ArrayList<CustomersSuppliers>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			String wherezone = "";
			String wheresubagent = "";
			if(isCapoArea(idditta)) {
				wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, idagent);
			} else if(idagent != null && !idagent.equals("")) {
				wherezone = wherezone + " and idagente='"+idagent+"' ";
			}
			if(idzone != null && !idzone.equals("")) {
				wherezone = wherezone + " and idzona='"+idzone+"' ";
			}
			if(idcategory != null && !idcategory.equals("")) {
				wherezone = wherezone + " and idcategoria='"+idcategory+"' ";
			}
			String desc_zone = "(select descrizione from aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona and iddomain='"+env.getUserProfile().getIDDomain()+"' and idditta='"+idditta+"') as descrizione_zona";
			String query = "select *,"+desc_zone+" from aliseo_clienti where iddomain='"+env.getUserProfile().getIDDomain()+"' and "
					+ "(UPPER(descrizione) LIKE '%"+find.toUpperCase()+"%' or descrizione LIKE '%"+find+"%') and idditta='"+idditta+"' "+wherezone+" "+wheresubagent+" limit "+Integer.parseInt(limit)+" offset "+Integer.parseInt(start);
			System.out.println("listCustomers="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				// Customer rows supply their id from idcliente.
				String  idcliente = rset.getString("idcliente");
				String descrizione = rset.getString("descrizione");
				String idagente = rset.getString("idagente");
				String idzona = rset.getString("idzona");
				String idcategoria = rset.getString("idcategoria");
				String descrizione_zona = rset.getString("descrizione_zona");
				CustomersSuppliers c = new CustomersSuppliers(iddomain, iddittar, idcliente, descrizione, idagente, idzona, idcategoria, descrizione_zona);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}
	/**
	 * Returns the sub-agents stored for an area agent, company and user. Each entry carries its
	 * description, taken from whichever agent table holds it.
	 */
	public void processGetSubAgent(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String idditta = request.getParameter("idditta");
		String idagente = request.getParameter("idagente");
		String idutente = request.getParameter("idutente");

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();

			// Same description lookup as in processGetListUsers, here keyed by each sub-agent's
			// id.
			String descrizione_agente = "(SELECT DESCRIZIONE FROM aliseo_fornitori_agenti where aliseo_subagenti.idagente=aliseo_fornitori_agenti.idagente union distinct "
					+ "SELECT DESCRIZIONE FROM aliseo_clienti_agenti where aliseo_subagenti.idagente=aliseo_clienti_agenti.idagente ) as DESCRIZIONE_AGENTE ";
			// idutente must parse as a long. A missing or bad value throws inside the try and
			// gives an empty "subagent" list.
			String query = "SELECT IDAGENTE,"+descrizione_agente+" from aliseo_subagenti where idditta='"+Utils.getSQLString(idditta)+"' and idagente_capoarea='"+Utils.getSQLString(idagente)+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' and idutente="+Long.parseLong(idutente);
			System.out.println("subagent="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				JsonObject s = new JsonObject();
				String idagenter = rset.getString("idagente");
				String descrizione = rset.getString("descrizione_agente");
				s.addProperty("idagente", idagenter);
				s.addProperty("description", descrizione);
				array.add(s);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		sout.add("subagent", array);
		out.println(sout);
	}
	/**
	 * Returns the zone, agent or category entries for a tree leaf. The leaf type's prefix picks
	 * the helper, and every entry carries its row total.
	 */
	public void processGetList(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) {

		String type = request.getParameter("type");
		String find = request.getParameter("find");
		String idditta =request.getParameter("idditta");
		JsonObject sout = new JsonObject();
		JsonArray array = new JsonArray();
		if(find == null) {
			find="";
		}
		// Stores non-blank search text in the session store under "findlist", keyed by the
		// upper-cased text, just as processGetListAll does under "findlistall".
		if(find != null && find.trim().length() > 0) wts.setServiceStoreEntry(getName(), "findlist", find.toUpperCase(),find);

		ArrayList<ObjectList> list = new ArrayList<ObjectList>();
		// type must be present, since a null value throws here. An unmatched prefix returns an
		// empty list.
		if(type.startsWith("customers-zone")) {
			list = getCustomersZone(find,idditta);
		} else if(type.startsWith("customers-agent")) {
			list = getCustomersAgent(find,idditta);
		} else if(type.startsWith("customers-category")) {
			list = getCustomersCategory(find,idditta);
		} else if(type.startsWith("suppliers-zone")) {
			list = getSuppliersZone(find,idditta);
		} else if(type.startsWith("suppliers-agent")) {
			list = getSuppliersAgent(find,idditta);
		} else if(type.startsWith("suppliers-category")) {
			list = getSuppliersCategory(find,idditta);
		}
		for(ObjectList cs : list) {
			JsonObject s = new JsonObject();
			s.addProperty("id", cs.id);
			s.addProperty("iddomain", cs.iddomain);
			s.addProperty("descrizione", cs.descrizione);
			s.addProperty("idditta", cs.idditta);
			s.addProperty("total", cs.total);
			array.add(s);
		}

		sout.add("list", array);
		out.println(sout);
	}
	/**
	 * Decides whether the supplier agent branch appears in the menu. By default it counts the
	 * company's supplier agents, limited for type "C" to its own sub-agent set.
	 */
	public int getCountSuppliersAgent(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String wherecapoarea = "";
			if(isCapoArea(idditta)) {
				wherecapoarea = getQueryWhereSubAgent("aliseo_fornitori_agenti", idditta, uf.idagente);
			}
			String query = "select count(*) as count  from aliseo_fornitori_agenti where idditta='"+idditta+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' "+wherecapoarea;
			// For a type "A" user, the count is replaced by the number of supplier rows joined to
			// that user's own agent. The menu only checks whether the result is above zero.
			if(uf != null && uf.type.equals("A")) {
				query = "select distinct count(*) as count  from aliseo_fornitori,aliseo_fornitori_agenti where aliseo_fornitori.idagente=aliseo_fornitori_agenti.idagente and aliseo_fornitori.iddomain=aliseo_fornitori_agenti.iddomain and aliseo_fornitori_agenti.idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"' and aliseo_fornitori.iddomain='"+env.getUserProfile().getIDDomain()+"'";
			}
			System.out.println("getCountSuppliersAgent="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Customer counterpart of getCountSuppliersAgent. Type "A" counts customer rows joined to that
	 * user's own agent within the company.
	 */
	public int getCountCustomersAgent(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String wherecapoarea = "";
			if(isCapoArea(idditta)) {
				wherecapoarea = getQueryWhereSubAgent("aliseo_clienti_agenti", idditta, uf.idagente);
			}
			String query = "select count(*) as count  from aliseo_clienti_agenti where idditta='"+idditta+"' and iddomain='"+env.getUserProfile().getIDDomain()+"' "+wherecapoarea;
			if(uf != null && uf.type.equals("A")) {
				query = "select distinct count(*) as count  from aliseo_clienti,aliseo_clienti_agenti where aliseo_clienti.idagente=aliseo_clienti_agenti.idagente and aliseo_clienti_agenti.idagente='"+uf.idagente+"' and aliseo_clienti.idditta='"+idditta+"'";
			}
			System.out.println("getCountCustomersAgent="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Lists the company's customer agents with the number of customers each has. The search text
	 * filters agent descriptions, and type "C" users are limited to their agent and sub-agents.
	 */
	public ArrayList<ObjectList> getCustomersAgent(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			if(find == null) {
				find="";
			}

			UserInfo uf = getInfo(idditta);
			String wherecapoarea = "";
			// The clause is built against the customer table, so it filters the joined customer
			// rows by agent.
			if(isCapoArea(idditta)) {
				wherecapoarea = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
			}

			String queryCount = " count(*) as total ";
			String groupby = " group by aliseo_clienti_agenti.idagente,aliseo_clienti_agenti.iddomain,aliseo_clienti_agenti.idditta,aliseo_clienti_agenti.descrizione ";
			String having = " having count(*) > 0 ";
			// Groups the join by agent, so total is the number of customers per agent. Agents with
			// no customers cannot appear, because the join needs at least one row.
			String query = ("select aliseo_clienti_agenti.idagente,aliseo_clienti_agenti.iddomain,aliseo_clienti_agenti.idditta,aliseo_clienti_agenti.descrizione,"+queryCount+"  "
					+ "from aliseo_clienti,aliseo_clienti_agenti where aliseo_clienti.idagente=aliseo_clienti_agenti.idagente "
					+ "and  aliseo_clienti.iddomain=aliseo_clienti_agenti.iddomain and aliseo_clienti.idditta=aliseo_clienti_agenti.idditta "
					+ "and aliseo_clienti_agenti.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_clienti_agenti.descrizione) LIKE '%"+find.toUpperCase()+"%' or aliseo_clienti_agenti.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_clienti_agenti.idditta='"+idditta+"' "+wherecapoarea+groupby+" order by aliseo_clienti_agenti.idagente");
			// For type "A" the list holds at most the user's own agent. Here the search text
			// filters customer descriptions, not the agent description, so total counts only the
			// matching customers.
			if(uf != null && uf.type.equals("A")) {
				query = ("select distinct aliseo_clienti_agenti.idagente,aliseo_clienti_agenti.iddomain,aliseo_clienti_agenti.idditta,aliseo_clienti_agenti.descrizione,"+queryCount+" "
						+ "from aliseo_clienti,aliseo_clienti_agenti where aliseo_clienti.idagente=aliseo_clienti_agenti.idagente "
						+ "and aliseo_clienti.iddomain=aliseo_clienti_agenti.iddomain and aliseo_clienti.idditta=aliseo_clienti_agenti.idditta "
						+ "and aliseo_clienti_agenti.idagente='"+uf.idagente+"' and aliseo_clienti.idditta='"+idditta+"' "
						+ "and aliseo_clienti_agenti.iddomain='"+env.getUserProfile().getIDDomain()+"' and (UPPER(aliseo_clienti.descrizione) LIKE '%"+find.toUpperCase()+"%' or aliseo_clienti.descrizione LIKE '%"+find+"%') "+groupby+having+" order by aliseo_clienti_agenti.idagente");
			}
			System.out.println("getCustomersAgent="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idagente");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}

	/**
	 * Decides whether the supplier zone branch appears. It counts zone rows by default, and for
	 * types "A" and "C" it counts supplier rows joined to a zone within the visible agent set.
	 */
	public int getCountSuppliersZone(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String query = "select count(*) as count  from aliseo_fornitori_zone where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'";
			// A type of "A" or "C" comes from a cached row, so uf is non-null inside both
			// branches.
			if(getUserType(idditta).equals("A")) {
				query = "select distinct count(*) as count from aliseo_fornitori,aliseo_fornitori_zone where aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona and idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"'";
			} else if(getUserType(idditta).equals("C")) {
				// With an empty sub-agent list, the clause is empty and the type "C" count covers
				// all of the company's suppliers that have a zone.
				String wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
				query = "select distinct count(*) as count  from aliseo_fornitori,aliseo_fornitori_zone where aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona "+wheresubagent+" and aliseo_fornitori.idditta='"+idditta+"' ";
			}
			System.out.println("getCountSuppliersZone="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Customer counterpart of getCountSuppliersZone, with the same three cases for the default,
	 * type "A" and type "C".
	 */
	public int getCountCustomersZone(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String query = "select count(*) as count  from aliseo_clienti_zone where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'";
			if(getUserType(idditta).equals("A")) {
				query = "select distinct count(*) as count from aliseo_clienti,aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona and idagente='"+uf.idagente+"' and aliseo_clienti.idditta='"+idditta+"'";
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
				query = "select distinct count(*) as count  from aliseo_clienti,aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona "+wheresubagent+" and aliseo_clienti.idditta='"+idditta+"' ";
			}
			System.out.println("getCountCustomersZone="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Lists the company's customer zones whose description matches the search text, with the
	 * number of customers in each. Types "A" and "C" count only customers of their visible agents.
	 */
	public ArrayList<ObjectList> getCustomersZone(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			if(find == null) {
				find="";
			}
			UserInfo uf = getInfo(idditta);

			String queryCount = " count(*) as total ";
			String groupby = " group by aliseo_clienti_zone.idzona,aliseo_clienti_zone.iddomain,aliseo_clienti_zone.idditta,aliseo_clienti_zone.descrizione ";
			String having = " having count(*) > 0 ";
			// Default query: inner join and grouping by zone, so zones with no customers are left
			// out and total is the customer count per zone.
			String query = ("select aliseo_clienti_zone.idzona,aliseo_clienti_zone.iddomain,aliseo_clienti_zone.idditta,aliseo_clienti_zone.descrizione,"+queryCount+"  "
					+ "from aliseo_clienti,aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona "
					+ "and aliseo_clienti.iddomain=aliseo_clienti_zone.iddomain and aliseo_clienti.idditta=aliseo_clienti_zone.idditta "
					+ "and aliseo_clienti_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_clienti_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_zone.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_clienti_zone.idditta='"+idditta+"' "+groupby+" order by aliseo_clienti_zone.idzona");
			// For type "A", only that user's customers are counted per zone. The having clause
			// repeats what the join already ensures.
			if(getUserType(idditta).equals("A")) {
				query = ("select distinct aliseo_clienti_zone.idzona,aliseo_clienti_zone.iddomain,aliseo_clienti_zone.idditta,aliseo_clienti_zone.descrizione,"+queryCount+" "
						+ "from aliseo_clienti,aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona "
						+ "and aliseo_clienti.iddomain=aliseo_clienti_zone.iddomain and aliseo_clienti.idditta=aliseo_clienti_zone.idditta "
						+ "and aliseo_clienti.idagente='"+uf.idagente+"' and aliseo_clienti_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' and aliseo_clienti.idditta='"+idditta+"' and (UPPER(aliseo_clienti_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_zone.descrizione LIKE '%"+find+"%') "+groupby+having+" order by aliseo_clienti_zone.idzona");
			} else if(getUserType(idditta).equals("C")) {
				// For type "C", the sub-agent clause limits the counted customers. With no
				// sub-agents, the result is the same as the default query.
				String wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
				query = ("select distinct aliseo_clienti_zone.idzona,aliseo_clienti_zone.iddomain,aliseo_clienti_zone.idditta,aliseo_clienti_zone.descrizione,"+queryCount+" "
						+ "from aliseo_clienti,aliseo_clienti_zone where aliseo_clienti.idzona=aliseo_clienti_zone.idzona "
						+ "and aliseo_clienti.iddomain=aliseo_clienti_zone.iddomain and aliseo_clienti.idditta=aliseo_clienti_zone.idditta "+wheresubagent+" "
						+ "and aliseo_clienti_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' and aliseo_clienti.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_clienti_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_zone.descrizione LIKE '%"+find+"%') "
						+ groupby+"order by aliseo_clienti_zone.idzona");
			}
			System.out.println("getCustomersZone="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idzona");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}

	/**
	 * Decides whether the supplier category branch appears, using the same default, type "A" and
	 * type "C" cases as the zone count.
	 */
	public int getCountSuppliersCategory(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String query = "select count(*) as count  from aliseo_fornitori_categorie where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'";
			if(getUserType(idditta).equals("A")) {
				query = "select distinct count(*) as count from aliseo_fornitori,aliseo_fornitori_categorie where aliseo_fornitori.idcategoria=aliseo_fornitori_categorie.idcategoria and idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"'";
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
				query = "select distinct count(*) as count  from aliseo_fornitori,aliseo_fornitori_categorie where aliseo_fornitori.idcategoria=aliseo_fornitori_categorie.idcategoria "+wheresubagent+" and aliseo_fornitori.idditta='"+idditta+"' ";
			}
			System.out.println("getCountSuppliersCategory="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Customer counterpart of getCountSuppliersCategory.
	 */
	public int getCountCustomersCategory(String idditta) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String query = "select count(*) as count  from aliseo_clienti_categorie where iddomain='"+env.getUserProfile().getIDDomain()+"'  and idditta='"+idditta+"'";
			if(getUserType(idditta).equals("A")) {
				query = "select distinct count(*) as count from aliseo_clienti,aliseo_clienti_categorie where aliseo_clienti.idcategoria=aliseo_clienti_categorie.idcategoria and idagente='"+uf.idagente+"' and aliseo_clienti.idditta='"+idditta+"'";
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
				query = "select distinct count(*) as count  from aliseo_clienti,aliseo_clienti_categorie where aliseo_clienti.idcategoria=aliseo_clienti_categorie.idcategoria "+wheresubagent+" and aliseo_clienti.idditta='"+idditta+"' ";
			}
			System.out.println("getCountCustomersCategory="+query);
			rset = stmt.executeQuery(query);
			if (rset.next()) {
				count = rset.getInt("count");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return count;
	}
	/**
	 * Lists the company's customer categories whose description matches the search text, with the
	 * number of customers in each. Types "A" and "C" count only customers of their visible agents.
	 */
	public ArrayList<ObjectList> getCustomersCategory(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			if(find == null) {
				find="";
			}

			UserInfo uf = getInfo(idditta);
			String queryCount = " count(*) as total ";
			String groupby = " group by aliseo_clienti_categorie.idcategoria,aliseo_clienti_categorie.iddomain,aliseo_clienti_categorie.idditta,aliseo_clienti_categorie.descrizione ";
			String having = " having count(*) > 0 ";
			// Same shape as the zone list. The join to customers drops categories that have no
			// customers, and rows are ordered by category id.
			String query = ("select aliseo_clienti_categorie.idcategoria,aliseo_clienti_categorie.iddomain,aliseo_clienti_categorie.idditta,aliseo_clienti_categorie.descrizione,"+queryCount+"  "
					+ "from aliseo_clienti,aliseo_clienti_categorie where aliseo_clienti_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_clienti_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_categorie.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_clienti.idcategoria=aliseo_clienti_categorie.idcategoria and aliseo_clienti.iddomain=aliseo_clienti_categorie.iddomain "
					+ "and aliseo_clienti.idditta=aliseo_clienti_categorie.idditta and aliseo_clienti_categorie.idditta='"+idditta+"' "+groupby+" order by aliseo_clienti_categorie.idcategoria");
			if(getUserType(idditta).equals("A")) {
				query = ("select distinct aliseo_clienti_categorie.idcategoria,aliseo_clienti_categorie.iddomain,aliseo_clienti_categorie.idditta,aliseo_clienti_categorie.descrizione,"+queryCount+" "
						+ "from aliseo_clienti,aliseo_clienti_categorie where aliseo_clienti_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_clienti.idcategoria=aliseo_clienti_categorie.idcategoria and aliseo_clienti.iddomain=aliseo_clienti_categorie.iddomain and aliseo_clienti.idditta=aliseo_clienti_categorie.idditta "
						+ "and aliseo_clienti.idagente='"+uf.idagente+"' and aliseo_clienti.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_clienti_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_categorie.descrizione LIKE '%"+find+"%') "+groupby+having+" order by aliseo_clienti_categorie.idcategoria");
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_clienti", idditta, uf.idagente);
				query = ("select distinct aliseo_clienti_categorie.idcategoria,aliseo_clienti_categorie.iddomain,aliseo_clienti_categorie.idditta,aliseo_clienti_categorie.descrizione,"+queryCount+" "
						+ "from aliseo_clienti,aliseo_clienti_categorie where aliseo_clienti_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_clienti.idcategoria=aliseo_clienti_categorie.idcategoria and aliseo_clienti.iddomain=aliseo_clienti_categorie.iddomain and aliseo_clienti.idditta=aliseo_clienti_categorie.idditta "+wheresubagent+" "
						+ "and aliseo_clienti.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_clienti_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_clienti_categorie.descrizione LIKE '%"+find+"%') "+groupby+" "
						+ "order by aliseo_clienti_categorie.idcategoria");
			}
			System.out.println("getCustomersCategory="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idcategoria");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}
	/**
	 * Lists the company's supplier zones with supplier counts, under the same user-type rules as
	 * getCustomersZone.
	 */
	public ArrayList<ObjectList> getSuppliersZone(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			if(find == null) {
				find="";
			}

			String queryCount = " count(*) as total ";
			String groupby = " group by aliseo_fornitori_zone.idzona,aliseo_fornitori_zone.iddomain,aliseo_fornitori_zone.idditta,aliseo_fornitori_zone.descrizione ";
			String having = " having count(*) > 0 ";
			// The default query has no ORDER BY, so its row order is whatever the database
			// returns. Only the type "A" and "C" variants sort by zone id.
			String query = ("select aliseo_fornitori_zone.idzona,aliseo_fornitori_zone.iddomain,aliseo_fornitori_zone.idditta,aliseo_fornitori_zone.descrizione,"+queryCount+"  "
					+ "from aliseo_fornitori,aliseo_fornitori_zone where aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona and aliseo_fornitori.iddomain=aliseo_fornitori_zone.iddomain "
					+ "and aliseo_fornitori.idditta=aliseo_fornitori_zone.idditta "
					+ "and aliseo_fornitori_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_fornitori_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_zone.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_fornitori_zone.idditta='"+idditta+"'"+groupby);
			if(getUserType(idditta).equals("A")) {
				query = ("select distinct aliseo_fornitori_zone.idzona,aliseo_fornitori_zone.iddomain,aliseo_fornitori_zone.idditta,aliseo_fornitori_zone.descrizione,"+queryCount+" "
						+ "from aliseo_fornitori,aliseo_fornitori_zone where aliseo_fornitori_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona and aliseo_fornitori.iddomain=aliseo_fornitori_zone.iddomain and aliseo_fornitori.idditta=aliseo_fornitori_zone.idditta "
						+ "and aliseo_fornitori.idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_fornitori_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_zone.descrizione LIKE '%"+find+"%') "+groupby+having+" order by aliseo_fornitori_zone.idzona");
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
				query = ("select distinct aliseo_fornitori_zone.idzona,aliseo_fornitori_zone.iddomain,aliseo_fornitori_zone.idditta,aliseo_fornitori_zone.descrizione,"+queryCount+" "
						+ "from aliseo_fornitori,aliseo_fornitori_zone where aliseo_fornitori_zone.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_fornitori.idzona=aliseo_fornitori_zone.idzona and aliseo_fornitori.iddomain=aliseo_fornitori_zone.iddomain "
						+ "and aliseo_fornitori.idditta=aliseo_fornitori_zone.idditta "+wheresubagent+" "
						+ "and aliseo_fornitori.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_fornitori_zone.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_zone.descrizione LIKE '%"+find+"%') "
						+ groupby+" order by aliseo_fornitori_zone.idzona");
			}
			System.out.println("getSuppliersZone="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idzona");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}
	/**
	 * Lists the company's supplier agents with supplier counts. Type "C" users get the sub-agent
	 * clause on the supplier rows, and type "A" users get only their own agent.
	 */
	public ArrayList<ObjectList> getSuppliersAgent(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			String wherecapoarea = "";
			if(isCapoArea(idditta)) {
				wherecapoarea = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
			}
			if(find == null) {
				find="";
			}

			String queryCount = "count(*) as total";
			String groupby = " group by aliseo_fornitori_agenti.idagente,aliseo_fornitori_agenti.iddomain,aliseo_fornitori_agenti.idditta,aliseo_fornitori_agenti.descrizione";
			String query = ("select aliseo_fornitori_agenti.idagente,aliseo_fornitori_agenti.iddomain,aliseo_fornitori_agenti.idditta,aliseo_fornitori_agenti.descrizione,"+queryCount+"  "
					+ "from aliseo_fornitori,aliseo_fornitori_agenti where aliseo_fornitori.idagente=aliseo_fornitori_agenti.idagente "
					+ "and aliseo_fornitori.iddomain=aliseo_fornitori_agenti.iddomain "
					+ "and aliseo_fornitori.idditta=aliseo_fornitori_agenti.idditta "
					+ "and aliseo_fornitori_agenti.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_fornitori_agenti.descrizione) LIKE '%"+find.toUpperCase() +"%'"
					+ " or aliseo_fornitori_agenti.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_fornitori_agenti.idditta='"+idditta+"' "+wherecapoarea+groupby);
			// As in the customer version, the type "A" variant applies the search text to supplier
			// descriptions rather than to the agent description.
			if(uf != null && uf.type.equals("A")) {
				query = ("select distinct aliseo_fornitori_agenti.idagente,aliseo_fornitori_agenti.iddomain,aliseo_fornitori_agenti.idditta,aliseo_fornitori_agenti.descrizione,"+queryCount+" "
						+ "from aliseo_fornitori,aliseo_fornitori_agenti where aliseo_fornitori_agenti.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_fornitori.idagente=aliseo_fornitori_agenti.idagente "
						+ "and aliseo_fornitori.iddomain=aliseo_fornitori_agenti.iddomain "
						+ "and aliseo_fornitori.idditta=aliseo_fornitori_agenti.idditta "
						+ "and aliseo_fornitori_agenti.idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_fornitori.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori.descrizione LIKE '%"+find+"%') "
						+ groupby+" order by aliseo_fornitori_agenti.idagente");
			}

			System.out.println("getSuppliersAgent="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idagente");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}
	/**
	 * Lists the company's supplier categories with supplier counts, under the same user-type rules
	 * as getCustomersCategory.
	 */
	public ArrayList<ObjectList> getSuppliersCategory(String find,String idditta) {

		ArrayList<ObjectList> cList = new ArrayList<ObjectList>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			con = wtd.getConnection();
			stmt = con.createStatement();
			UserInfo uf = getInfo(idditta);
			if(find == null) {
				find="";
			}

			String queryCount = " count(*) as total ";
			String groupby = " group by aliseo_fornitori_categorie.idcategoria,aliseo_fornitori_categorie.iddomain,aliseo_fornitori_categorie.idditta,aliseo_fornitori_categorie.descrizione ";
			String having = " having count(*) > 0 ";
			String query = ("select aliseo_fornitori_categorie.idcategoria,aliseo_fornitori_categorie.iddomain,aliseo_fornitori_categorie.idditta,aliseo_fornitori_categorie.descrizione,"+queryCount+"  "
					+ "from aliseo_fornitori,aliseo_fornitori_categorie where aliseo_fornitori.idcategoria=aliseo_fornitori_categorie.idcategoria "
					+ "and aliseo_fornitori.iddomain=aliseo_fornitori_categorie.iddomain "
					+ "and aliseo_fornitori.idditta=aliseo_fornitori_categorie.idditta "
					+ "and aliseo_fornitori_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"' "
					+ "and (UPPER(aliseo_fornitori_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_categorie.descrizione LIKE '%"+find+"%') "
					+ "and aliseo_fornitori_categorie.idditta='"+idditta+"' "+groupby);
			if(getUserType(idditta).equals("A")) {
				query = ("select distinct aliseo_fornitori_categorie.idcategoria,aliseo_fornitori_categorie.iddomain,aliseo_fornitori_categorie.idditta,aliseo_fornitori_categorie.descrizione,"+queryCount+" "
						+ "from aliseo_fornitori,aliseo_fornitori_categorie where aliseo_fornitori_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"'" 
						+ "and aliseo_fornitori.idcategoria=aliseo_fornitori_categorie.idcategoria "
						+ "and aliseo_fornitori.iddomain=aliseo_fornitori_categorie.iddomain "
						+ "and aliseo_fornitori.idditta=aliseo_fornitori_categorie.idditta "
						+ "and aliseo_fornitori.idagente='"+uf.idagente+"' and aliseo_fornitori.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_fornitori_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_categorie.descrizione LIKE '%"+find+"%') "+groupby+having+" order by idcategoria");
			} else if(getUserType(idditta).equals("C")) {
				String wheresubagent = getQueryWhereSubAgent("aliseo_fornitori", idditta, uf.idagente);
				query = ("select distinct aliseo_fornitori_categorie.idcategoria,aliseo_fornitori_categorie.iddomain,aliseo_fornitori_categorie.idditta,aliseo_fornitori_categorie.descrizione,"+queryCount+" "
						+ "from aliseo_fornitori,aliseo_fornitori_categorie where aliseo_fornitori_categorie.iddomain='"+env.getUserProfile().getIDDomain()+"' "
						+ "and aliseo_fornitori.idcategoria=aliseo_fornitori_categorie.idcategoria "
						+ "and aliseo_fornitori.iddomain=aliseo_fornitori_categorie.iddomain "
						+ "and aliseo_fornitori.idditta=aliseo_fornitori_categorie.idditta "
						+ wheresubagent+" and aliseo_fornitori.idditta='"+idditta+"' "
						+ "and (UPPER(aliseo_fornitori_categorie.descrizione) LIKE '%"+find.toUpperCase() +"%' or aliseo_fornitori_categorie.descrizione LIKE '%"+find+"%') "+groupby+" order by idcategoria");
			}
			System.out.println("getSuppliersCategory="+query);
			rset = stmt.executeQuery(query);
			while (rset.next()) {
				String iddomain = rset.getString("iddomain");
				String iddittar = rset.getString("idditta");
				String id = rset.getString("idcategoria");
				String descrizione = rset.getString("descrizione");
				String total = rset.getString("total");
				ObjectList c = new ObjectList(id,iddomain, iddittar, descrizione,total);
				cList.add(c);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception exc) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception exc) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception exc) {
				}
		}
		return cList;
	}
	/**
	 * True only when the cached row for the company holds the exact text "true". A missing row, a
	 * null value or any other text gives false.
	 */
	public boolean getUserVisibleDocument(String idditta) {
		boolean visible_document = false;
		if(userInfo != null && userInfo.containsKey(idditta) && userInfo.get(idditta).visible_document != null && userInfo.get(idditta).visible_document.equals("true")) {
			visible_document = true;
		}

		return visible_document;
	}
	/**
	 * Cached type of the current login for the company, or "" when the login has no row there. The
	 * empty string makes every equals check below fail instead of throwing.
	 */
	public String getUserType(String idditta) {
		String type = "";
		if(userInfo != null && userInfo.containsKey(idditta)) {
			type = userInfo.get(idditta).type;
		}

		return type;
	}
	/**
	 * True only for type "C". Because of getUserType, this also means a cached row exists for the
	 * company.
	 */
	public boolean isCapoArea(String idditta) {
		boolean iscapoarea = false;
		if(getUserType(idditta).equals("C")) {
			iscapoarea = true;
		}

		return iscapoarea;
	}
	/**
	 * Returns the cached list itself, not a copy, so changing the returned list changes the cache.
	 * Without a row, a new empty list is returned.
	 */
	public ArrayList<String> getUserListSubAgent(String idditta) {
		ArrayList<String> listSubAgent = new ArrayList<String>();
		if(userInfo != null && userInfo.containsKey(idditta)) {
			listSubAgent = userInfo.get(idditta).listSubAgent;
		}

		return listSubAgent;
	}

	/**
	 * Checks that a path lies strictly below base after both are canonicalized, which resolves
	 * ".." segments and links. If either path cannot be resolved, the answer is false.
	 */
	private boolean isUnder(File f, String base) {
		try {
			// The separator appended to the base prevents a sibling folder from matching. With
			// base /h/D, the path /h/D2/x does not pass, because "/h/D2/x" does not start with
			// "/h/D/". The base itself does not pass either.
			return f.getCanonicalPath().startsWith(new File(base).getCanonicalPath() + File.separator);
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * Returns the cached row for the company, or null when the login has none there. Every caller
	 * that reads a field from the result checks for null first or knows a row exists from the user
	 * type.
	 */
	public UserInfo getInfo(String idditta) {
		UserInfo uf = null;
		if(userInfo.containsKey(idditta)) {
			uf = userInfo.get(idditta);
		}
		return uf;
	}

	/**
	 * One row of a zone, agent or category list, holding its id, domain, company, description and
	 * the number of matching customers or suppliers.
	 */
	class ObjectList
	{
		String id;
		String iddomain;
		String idditta;
		String descrizione;
		/**
		 * Kept as the text read from the count column and passed to the client unchanged.
		 */
		String total;

		ObjectList(String id,String iddomain, String idditta,String descrizione,String total) {
			this.id = id;
			this.iddomain = iddomain;
			this.idditta = idditta;
			this.descrizione = descrizione;
			this.total = total;
		}
	}
	/**
	 * One customer or supplier row as sent in the paged list, including the zone description
	 * resolved by the list query.
	 */
	class CustomersSuppliers
	{
		String iddomain;
		String idditta;
		/**
		 * Holds idcliente for customers and idfornitore for suppliers. The client sees both under
		 * the same "id" key.
		 */
		String id;
		String descrizione;
		String idagente;
		String idzona;
		String idcategoria;
		String descrizione_zona;

		CustomersSuppliers(String iddomain, String idditta,String id,String descrizione,String idagente,String idzona,String idcategoria,String descrizione_zona) {
			this.iddomain = iddomain;
			this.idditta = idditta;
			this.id = id;
			this.descrizione = descrizione;
			this.idagente = idagente;
			this.idzona = idzona;
			this.idcategoria = idcategoria;
			this.descrizione_zona = descrizione_zona;
		}
	}
	/**
	 * Company id and description, used only to build the company nodes of the root menu.
	 */
	class Company
	{
		String iddomain;
		String idditta;
		String description;

		Company(String iddomain, String idditta,String description) {
			this.iddomain = iddomain;
			this.idditta = idditta;
			this.description = description;
		}
	}
	/**
	 * The current login's settings for one company, read once at initialize and used by every
	 * filter and visibility check.
	 */
	class UserInfo
	{
		String iddomain;
		String idditta;
		String idagente;
		String login;
		String idutente;
		/**
		 * Stored type code. Only "A", "C" and "S" get special handling in this class, and any
		 * other value takes the default queries.
		 */
		String type;
		/**
		 * Agent ids listed under this user as an area agent. It is filled only for type "C" rows,
		 * and for any other type it is an empty list.
		 */
		ArrayList<String> listSubAgent;
		/**
		 * Compared against the text "true" by getUserVisibleDocument. Any other value hides
		 * documents.
		 */
		String visible_document;

		UserInfo(String iddomain, String idditta,String idagente,String login,String idutente,String type,ArrayList<String> listSubAgent,String visible_document) {
			this.iddomain = iddomain;
			this.idditta = idditta;
			this.idagente = idagente;
			this.login = login;
			this.idutente = idutente;
			this.type = type;
			this.listSubAgent = listSubAgent;
			this.visible_document = visible_document;
		}
	}
	/**
	 * One entry parsed from the sub-agent grid sent with a user save. Only the agent id is written
	 * to the database.
	 */
	class SubAgent
	{
		String idagente;
		String description;

		SubAgent(String idagente, String description) {
			this.idagente = idagente;
			this.description = description;
		}
	}
	/**
	 * One document row. The stored file name is passed to the client and later comes back to
	 * processGetDocument.
	 */
	class Document
	{
		String iddomain;
		String idditta;
		String descrizione;
		/**
		 * File name as stored in the table. processGetDocument keeps only its last path segment.
		 */
		String documento;

		Document(String iddomain, String idditta,String descrizione,String documento) {
			this.iddomain = iddomain;
			this.idditta = idditta;
			this.descrizione = descrizione;
			this.documento = documento;
		}
	}
	/**
	 * Accepts a file when its name ends with the view id followed by ".html". For id "1234567",
	 * both "x1234567.html" and "1234567.html" match.
	 */
	public class FileView implements FilenameFilter {

		String id;
		public FileView(String id) {
			// The suffix is built once, so each accept call is a single endsWith check on the
			// name.
			this.id = id+".html";
		}
		public boolean accept(File dir, String name) {
			return name.endsWith(id);
		}
	}
}
