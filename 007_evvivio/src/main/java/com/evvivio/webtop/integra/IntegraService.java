/*
 * Serves Integra requests for WebTop by printing JSON to the supplied writer. initialize must run
 * first: it caches the environment, application and domain, and reads the integra.ip domain
 * setting that prefixes every menu and grid link. The tree menu handler builds its nodes through
 * addJsonArray. The id that method gives a branch node is the same string the handler matches on
 * the next request, so expanding a branch calls back with that id. The toolbar handlers save, list
 * and delete per-user settings keyed "toolbar." plus a node id. Each opens and closes its own main
 * database connection and reports a success flag.
 */
package com.evvivio.webtop.integra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.util.SQLBuffer;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebTop Integra service
 */
public class IntegraService extends WebTopService {

    /**
     * Kept from initialize; the toolbar handlers ask it for the user profile whose login and
     * domain scope their rows.
     */
    private Environment env;
    /**
     * Source of the main database connection that each toolbar handler opens and closes within a
     * single request.
     */
    private WebTopApp wta = null;
    /**
     * Domain used both for reading integra.ip and for storing toolbar settings.
     */
    private WebTopDomain wtd = null;
    /**
     * Base address read once in initialize and prepended to every link; it starts empty, so links
     * built before initialize would be bare paths such as /integra/servlet/harc109.
     */
    String ip = "";
	
	
    /**
     * Must run before any process method, since they dereference env, wta and wtd; if integra.ip
     * changes later, the cached ip is not refreshed, although processGetIpSettings reports the new
     * value.
     */
    @Override
    public void initialize(Environment env) {
        this.env = env;
        wta = env.getWebTopApp();
        wtd = env.getWebTopDomain();

        ip = wtd.getSetting("integra.ip");
    }
    
    @Override
    public void cleanup()
    {
        
    }
    
    
    @Override
    public void updateServerEvents() {
        
    }
    
    /**
     * Returns the children of one tree node as a JSON array. The client sends the id of the node
     * it expands; the root is integraroot, and each branch id comes from addJsonArray, e.g. the
     * branch Archivi gets id menu.archivi, and the next call with that id lists the archive
     * entries.
     */
    public void processGetTreeMenu(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
	
	// The parameter is required: without it node is null and the equals call below throws
	// NullPointerException.
	String node=request.getParameter("node");
	JsonArray arraymenu=new JsonArray();


	// An id matching none of the tests falls through every branch, and the response is the empty
	// array [].
	if(node.equals("integraroot")) {
		arraymenu=addJsonArray(arraymenu,"Archivi","",false,"icon-archivi");
		arraymenu=addJsonArray(arraymenu,"Documenti","",false,"icon-documenti");
		arraymenu=addJsonArray(arraymenu,"Dossier","",false,"icon-dossier");
		arraymenu=addJsonArray(arraymenu,"Workflow","",false,"icon-workflow");
	}
	else if(node.equals("menu.archivi")) {
		arraymenu=addJsonArray(arraymenu,"Aziende",ip+"/integra/servlet/harc109",true,null);
		arraymenu=addJsonArray(arraymenu,"Settori",ip+"/integra/servlet/harc160",true,null);
		arraymenu=addJsonArray(arraymenu,"Concorrenti",ip+"/integra/servlet/harc570",true,null);
		arraymenu=addJsonArray(arraymenu,"Prodotti",ip+"/integra/servlet/harc370",true,null);
		arraymenu=addJsonArray(arraymenu,"Regioni",ip+"/integra/servlet/harc730",true,null);
		arraymenu=addJsonArray(arraymenu,"Zone",ip+"/integra/servlet/harc1110",true,null);
		arraymenu=addJsonArray(arraymenu,"Tipi Soggetto",ip+"/integra/servlet/harc1200",true,null);
		arraymenu=addJsonArray(arraymenu,"Anagrafiche Generali",ip+"/integra/servlet/harc240",true,null);
		arraymenu=addJsonArray(arraymenu,"Clienti",ip+"/integra/servlet/harc560",true,null);
		arraymenu=addJsonArray(arraymenu,"Prospect",ip+"/integra/servlet/harc710",true,null);
		arraymenu=addJsonArray(arraymenu,"Fornitori",ip+"/integra/servlet/harc680",true,null);
		arraymenu=addJsonArray(arraymenu,"Fornitori Potenziali",ip+"/integra/servlet/harc830",true,null);
		arraymenu=addJsonArray(arraymenu,"Altri soggetti",ip+"/integra/servlet/harc600",true,null);
		arraymenu=addJsonArray(arraymenu,"Raccoglitori condivisi",ip+"/integra/servlet/harc840",true,null);
		arraymenu=addJsonArray(arraymenu,"Liste di distribuzione",ip+"/integra/servlet/hdoc400",true,null);
		// Branch entry: leaf false gives it id menu.databasesoggetti, which the next test expands.
		arraymenu=addJsonArray(arraymenu,"Database Soggetti","",false,"icon-databasesoggetti");
	}
	else if(node.equals("menu.databasesoggetti")) {
		arraymenu=addJsonArray(arraymenu,"Definizione gruppi",ip+"/integra/servlet/harc880",true,null);
		arraymenu=addJsonArray(arraymenu,"Gruppi",ip+"/integra/servlet/harc890",true,null);
		arraymenu=addJsonArray(arraymenu,"Indicatori e campi",ip+"/integra/servlet/harc1190",true,null);
		arraymenu=addJsonArray(arraymenu,"Categorie sconti",ip+"/integra/servlet/harc1120",true,null);
		arraymenu=addJsonArray(arraymenu,"Caratteristiche",ip+"/integra/servlet/harc1130",true,null);
		arraymenu=addJsonArray(arraymenu,"Profili",ip+"/integra/servlet/harc1160",true,null);
	}
	else if(node.equals("menu.documenti")) {
		arraymenu=addJsonArray(arraymenu,"Registrazione documenti",ip+"/integra/servlet/huplancio",true,null);
		arraymenu=addJsonArray(arraymenu,"Ricerca documenti",ip+"/integra/servlet/hdoc135",true,null);
		arraymenu=addJsonArray(arraymenu,"Ultimi documenti usati",ip+"/integra/servlet/hdoc135r",true,null);
		arraymenu=addJsonArray(arraymenu,"Carrelli documenti",ip+"/integra/servlet/hdlv640",true,null);
		arraymenu=addJsonArray(arraymenu,"Spedizione massiva",ip+"/integra/servlet/hdlv710",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti da autorizzare",ip+"/integra/servlet/hdoc200",true,null);
		arraymenu=addJsonArray(arraymenu,"In attesa di autorizzazione",ip+"/integra/servlet/hdoc210",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti da visionare",ip+"/integra/servlet/havv160",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti bloccati",ip+"/integra/servlet/hdoc690",true,null);
		arraymenu=addJsonArray(arraymenu,"Avvisi e inoltri in sospeso",ip+"/integra/servlet/havv110",true,null);
		arraymenu=addJsonArray(arraymenu,"Coda documenti da inviare",ip+"/integra/servlet/hdlv170",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti da smistare",ip+"/integra/servlet/hent100b",true,null);
		arraymenu=addJsonArray(arraymenu,"Doocumenti pubblici ricevuti",ip+"/integra/servlet/hent219",true,null);
		arraymenu=addJsonArray(arraymenu,"Report Documenti",ip+"/integra/servlet/hdoc730",true,null);
		arraymenu=addJsonArray(arraymenu,"Log invio documenti utente",ip+"/integra/servlet/hdlv160a",true,null);
		// Branch entry with id menu.databasedocumenti, matched by the following test.
		arraymenu=addJsonArray(arraymenu,"Database documenti","",false,null);
	}
	else if(node.equals("menu.databasedocumenti")) {
		arraymenu=addJsonArray(arraymenu,"Tipi documento",ip+"/integra/servlet/hdoc110",true,null);
		arraymenu=addJsonArray(arraymenu,"Formati documento",ip+"/integra/servlet/hdoc120",true,null);
		arraymenu=addJsonArray(arraymenu,"Caratteristiche",ip+"/integra/servlet/hdoc470",true,null);
		arraymenu=addJsonArray(arraymenu,"Profili",ip+"/integra/servlet/hdoc490",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi per settore",ip+"/integra/servlet/hdoc340",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi per utente",ip+"/integra/servlet/hdoc240",true,null);
		arraymenu=addJsonArray(arraymenu,"Testi messaggi",ip+"/integra/servlet/havv120",true,null);
		arraymenu=addJsonArray(arraymenu,"Copertine fax",ip+"/integra/servlet/hdlv130",true,null);
		arraymenu=addJsonArray(arraymenu,"Contenitori di ricezione",ip+"/integra/servlet/hent200",true,null);
		arraymenu=addJsonArray(arraymenu,"Regole di ricezione",ip+"/integra/servlet/hent210",true,null);
		arraymenu=addJsonArray(arraymenu,"Acquisizione da file system",ip+"/integra/servlet/hcfs110",true,null);
		arraymenu=addJsonArray(arraymenu,"Gestione documenti",ip+"/integra/servlet/hdoc130",true,null);
		arraymenu=addJsonArray(arraymenu,"Legami e revisioni",ip+"/integra/servlet/hdoc630",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti non più validi",ip+"/integra/servlet/hdoc230",true,null);
		arraymenu=addJsonArray(arraymenu,"Controllo allegati",ip+"/integra/servlet/hdoc780",true,null);
		// Branch entry with id menu.protocolli, expanded by the next test.
		arraymenu=addJsonArray(arraymenu,"Protocolli","",false,null);
	}
	else if(node.equals("menu.protocolli")) {
		arraymenu=addJsonArray(arraymenu,"Tipi registro",ip+"/integra/servlet/hdoc350",true,null);
		arraymenu=addJsonArray(arraymenu,"Causali",ip+"/integra/servlet/hprt100",true,null);
		arraymenu=addJsonArray(arraymenu,"Mezzi recapito",ip+"/integra/servlet/hprt110",true,null);
		arraymenu=addJsonArray(arraymenu,"Documenti non più validi","",true,null);
		arraymenu=addJsonArray(arraymenu,"Nominativi",ip+"/integra/servlet/hprt115",true,null);
		arraymenu=addJsonArray(arraymenu,"Destinatari",ip+"/integra/servlet/hprt210",true,null);
		arraymenu=addJsonArray(arraymenu,"Prenotazione protocollo",ip+"/integra/servlet/hprt248",true,null);
		arraymenu=addJsonArray(arraymenu,"Registrazione prot. prenotati",ip+"/integra/servlet/hprt180",true,null);
		arraymenu=addJsonArray(arraymenu,"Archiviazione doc. protocollati",ip+"/integra/servlet/hprt409",true,null);
		arraymenu=addJsonArray(arraymenu,"Ricerca protocolli",ip+"/integra/servlet/hprt130",true,null);
		arraymenu=addJsonArray(arraymenu,"Stampa registro",ip+"/integra/servlet/hprt200",true,null);
	}
	else if(node.equals("menu.dossier")) {
		arraymenu=addJsonArray(arraymenu,"Famiglie dossier",ip+"/integra/servlet/hdsr100",true,null);
		arraymenu=addJsonArray(arraymenu,"Dossier",ip+"/integra/servlet/hdsr110",true,null);
		arraymenu=addJsonArray(arraymenu,"Ricerca dossier",ip+"/integra/servlet/hdsr250",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi utente/dossier",ip+"/integra/servlet/hdsr180",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi settore/dossier",ip+"/integra/servlet/hdsr190",true,null);
		arraymenu=addJsonArray(arraymenu,"Query","",false,null);
	}
	else if(node.equals("menu.query")) {
		arraymenu=addJsonArray(arraymenu,"Famiglie query",ip+"/integra/servlet/hdsr160",true,null);
		arraymenu=addJsonArray(arraymenu,"Query",ip+"/integra/servlet/hdsr170",true,null);
		arraymenu=addJsonArray(arraymenu,"Ricerca documenti da query",ip+"/integra/servlet/hdsr230",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi utente/query",ip+"/integra/servlet/hdsr200",true,null);
		arraymenu=addJsonArray(arraymenu,"Permessi settore/query",ip+"/integra/servlet/hdsr210",true,null);
	}
	else if(node.equals("menu.workflow")) {
		arraymenu=addJsonArray(arraymenu,"Team",ip+"/integra/servlet/hwkf110",true,null);
		arraymenu=addJsonArray(arraymenu,"Famiglie",ip+"/integra/servlet/hwkf260",true,null);
		arraymenu=addJsonArray(arraymenu,"Definizione",ip+"/integra/servlet/hwkf130",true,null);
		arraymenu=addJsonArray(arraymenu,"Azioni da eseguire",ip+"/integra/servlet/hwkf199",true,null);
		// Both entries open the same hwkf199 path and differ only in text, and therefore in id:
		// azionidaeseguire and azioniurgentidaeseguire.
		arraymenu=addJsonArray(arraymenu,"Azioni urgenti da eseguire",ip+"/integra/servlet/hwkf199",true,null);
		arraymenu=addJsonArray(arraymenu,"Di competenza",ip+"/integra/servlet/hwkf220",true,null);
		arraymenu=addJsonArray(arraymenu,"Del connettore","",true,null);
		// A branch that also carries a link: its id becomes menu.collaboration and expands to the
		// collaboration entries, while the link is still sent.
		arraymenu=addJsonArray(arraymenu,"Collaboration",ip+"/integra/servlet/hwkf300",false,null);
	}
	else if(node.equals("menu.collaboration")) {
		arraymenu=addJsonArray(arraymenu,"Room da autorizzare",ip+"/integra/servlet/hcol260",true,null);
		arraymenu=addJsonArray(arraymenu,"Richieste di room",ip+"/integra/servlet/hcol120",true,null);
		arraymenu=addJsonArray(arraymenu,"Richieste di moderazione",ip+"/integra/servlet/hcol160",true,null);
		arraymenu=addJsonArray(arraymenu,"Room di competenza",ip+"/integra/servlet/hcol170",true,null);
		arraymenu=addJsonArray(arraymenu,"Partecipazioni room",ip+"/integra/servlet/hcol190",true,null);
		// Spaces are dropped, so Job e scadenze becomes menu.jobescadenze, the id tested next.
		arraymenu=addJsonArray(arraymenu,"Job e scadenze","",false,null);
	}
	else if(node.equals("menu.jobescadenze")) {
		arraymenu=addJsonArray(arraymenu,"Tipi job",ip+"/integra/servlet/hsca130",true,null);
		arraymenu=addJsonArray(arraymenu,"Da pianificare",ip+"/integra/servlet/hsca140",true,null);
		arraymenu=addJsonArray(arraymenu,"Pianificati",ip+"/integra/servlet/hsca180",true,null);
		arraymenu=addJsonArray(arraymenu,"Avvisi scadenza",ip+"/integra/servlet/hsca150",true,null);
		arraymenu=addJsonArray(arraymenu,"Da concludere",ip+"/integra/servlet/hsca160",true,null);
		arraymenu=addJsonArray(arraymenu,"Di competenza",ip+"/integra/servlet/hsca190",true,null);
	}

	// Prints compact JSON, e.g.
	// [{"id":"menu.archivi","text":"Archivi","leaf":false,"link":"","iconCls":"icon-archivi"},...].
	out.println(arraymenu);

    }

    /**
     * Appends one tree node to the given array and returns that same array, so callers can
     * reassign it in a chain. The id is the text with spaces removed and lower-cased, prefixed
     * with menu. for branches: Tipi Soggetto as a leaf gives tipisoggetto, and Database Soggetti
     * as a branch gives menu.databasesoggetti.
     */
    public JsonArray addJsonArray(JsonArray array,String text,String link,boolean leaf,String icon) {
    	JsonObject sout=new JsonObject();
		String menu="";
	
		if(leaf==false) menu="menu.";
    	// Only spaces are removed, so other characters stay: Permessi utente/dossier becomes
    	// permessiutente/dossier. Texts repeated in different branches, such as Profili, yield
    	// identical ids.
    	sout.addProperty("id", menu+text.replace(" ","").toLowerCase());
    	sout.addProperty("text", text);
    	sout.addProperty("leaf", leaf);

	// link is always written, even when empty; Gson would store a null link as JSON null.
	sout.addProperty("link", link);
	// iconCls is omitted when icon is null, which every leaf in this file passes.
	if(icon!=null) sout.addProperty("iconCls",icon);


    	array.add(sout);
    	return array;
    }


    /**
     * Stores one toolbar button for the current user. With nodeid aziende, text Aziende and link
     * /integra/servlet/harc109, the setting is toolbar.aziende and its value is
     * aziende,Aziende,/integra/servlet/harc109, which processGetToolbarSettings splits back by
     * position.
     */
    public void processSaveToolbarSettings(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
	
	String nodeid=request.getParameter("nodeid");
	String nodetext=request.getParameter("nodetext");
	String nodelink=request.getParameter("nodelink");
	// A missing parameter is concatenated as the text null, because Java string concatenation
	// turns null into "null".
	String value=nodeid+","+nodetext+","+nodelink;
	String setting="toolbar."+nodeid;

	Connection con=null;
	Statement stmt=null;
	SQLBuffer sb1=new SQLBuffer(SQLBuffer.Type.INSERT,"users");
	JsonObject sout=new JsonObject();
	boolean success=false;
	
	try {
		// Written before any connection is opened; if this succeeds and the later SQL fails, the
		// setting stays stored while success is reported false.
		wtd.setServiceSetting("integra",env.getUserProfile(),setting,value);

		con=wta.getMainConnection();
		stmt=con.createStatement();

		// The statement runs only when sb1 reports fields; no field is added to it in this method,
		// so on that path success rests on setServiceSetting and on creating the statement.
		if (sb1.hasFields()) {
		sb1.setWhere("iddomain='"+env.getUserProfile().getIDDomain()+" and login='"+env.getUserProfile().getUser()+"'");
		stmt.executeUpdate(sb1.getSQL());
		}
		// Reached only when no SQLException was thrown; any other exception leaves the method
		// after the finally block, and nothing is printed.
		success=true;
	} 
	catch(SQLException exc) { exc.printStackTrace(); }
	finally {
		// Close errors are swallowed, so a failing statement close still lets the connection
		// close.
		if (stmt!=null) {try { stmt.close();} catch (Exception exc) {}}
		if(con!=null) {try { con.close();} catch (Exception exc) {}}
	}
	// The response is either {"success":true} or {"success":false}.
	sout.addProperty("success", success);
	out.println(sout);
    }

    /**
     * Lists the current user's saved toolbar buttons as
     * {"buttons":[{"id":..,"text":..,"link":..}],"success":..}. Rows are selected by login,
     * domain, service integra and a setting id starting with toolbar., the key format
     * processSaveToolbarSettings builds.
     */
    public void processGetToolbarSettings(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
	PreparedStatement stmt=null;
	ResultSet rset=null;
	Connection con=null;
	JsonArray arraybutton=new JsonArray();
	JsonObject sout=new JsonObject();
	boolean success=false;
	
	try {
	con=wta.getMainConnection();
	// There is no ORDER BY, so buttons come back in whatever order the database returns the rows.
	stmt=con.prepareStatement("select value from service_settings where login=? and service='integra' and iddomain=? and  idsetting like 'toolbar.%'");
	stmt.setString(1,env.getUserProfile().getUser());
	stmt.setString(2,env.getUserProfile().getIDDomain());

	rset=stmt.executeQuery();
	while (rset.next()) {
		String value=rset.getString("value");
		// keep trailing empty fields, e.g. an empty link
		String[] v=value.split(",",-1);

		if(v.length>0) {
			JsonObject node=new JsonObject();
			// Fields are taken by position: aziende,Aziende,/integra/servlet/harc109 gives id
			// aziende, text Aziende and link /integra/servlet/harc109.
			node.addProperty("id",v[0]);
			node.addProperty("text",v[1]);
			node.addProperty("link",v[2]);
			arraybutton.add(node);
		}
	}

	// If reading fails partway, success stays false, but the buttons already read are still sent.
	success=true;
	}
	catch(SQLException exc) { exc.printStackTrace(); }
	finally {
		// Closed in reverse order of opening, each close guarded so that a failure does not skip
		// the rest.
		if (rset!=null) {try { rset.close();} catch (Exception exc) {}}
		if (stmt!=null) {try { stmt.close();} catch (Exception exc) {}}
		if (con!=null) {try { con.close();} catch (Exception exc) {}}
	}

	// buttons is always present; it is empty when no row matched or the query failed before the
	// first row.
	sout.add("buttons",arraybutton);
	sout.addProperty("success",success);
	out.println(sout);
    }
    
    /**
     * Deletes one saved toolbar button; id is the node id without the toolbar. prefix, which is
     * added here to rebuild the key processSaveToolbarSettings stored.
     */
    public void processRemoveToolbarSettings(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
    	
    	String id=request.getParameter("id");
    	PreparedStatement stmt=null;
    	Connection con=null;
    	JsonObject sout=new JsonObject();
    	boolean success=false;
    	
    	try {
    	con=wta.getMainConnection();
    	stmt=con.prepareStatement("delete from service_settings where login=? and service='integra' and iddomain=? and  idsetting=?");
    	stmt.setString(1,env.getUserProfile().getUser());
    	stmt.setString(2,env.getUserProfile().getIDDomain());
    	// A missing id parameter becomes the key toolbar.null.
    	stmt.setString(3,"toolbar."+id);
    	
    	// Deleting a key that does not exist affects zero rows and still reports success.
    	stmt.executeUpdate();
		
    	success=true;
    	}
    	catch(SQLException exc) { exc.printStackTrace(); }
    	finally {
    		if (stmt!=null) {try { stmt.close();} catch (Exception exc) {}}
    		if (con!=null) {try { con.close();} catch (Exception exc) {}}
    	}
    	
    	sout.addProperty("success",success);   	
    	out.println(sout);
        }
        
    /**
     * Reads integra.ip from the domain on each call, not the value cached in ip, and always
     * reports success as true.
     */
    public void processGetIpSettings(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
		JsonObject sout=new JsonObject();
		sout.addProperty("success", true);
		sout.addProperty("ip", wtd.getSetting("integra.ip"));

		out.println(sout);
	}

    /**
     * Builds a fixed grid of four program alerts as {"programGrid":[...]}, each row holding
     * iconcol, program, alert and link; nothing in it comes from the request or the database.
     */
    public void processGetProgram(HttpServletRequest request,HttpServletResponse response,PrintWriter out) {
		JsonObject sout=new JsonObject();
		JsonArray array=new JsonArray();
		JsonObject first=new JsonObject();
		JsonObject second=new JsonObject();
		JsonObject third=new JsonObject();
		JsonObject fourth=new JsonObject();
		
		// Icon names alternate: the first and third rows use error, the second and fourth use
		// alert.
		first.addProperty("iconcol","error");
		second.addProperty("iconcol","alert");
		third.addProperty("iconcol","error");
		fourth.addProperty("iconcol","alert");

		first.addProperty("program","Registrazione Documenti");
		first.addProperty("alert","Attenzione! Verificare documento n.1");

		second.addProperty("program","Definizione gruppi");
		second.addProperty("alert","Gruppo principale non impostato.");

		third.addProperty("program","Fornitori");
		third.addProperty("alert","Attenzione! Controllare dati fornitore n.3");

		fourth.addProperty("program","Avvisi e inoltri in sospeso");
		fourth.addProperty("alert","Verificare le impostazioni generali.");

		// Each link reuses the path of the menu entry with the same program name in
		// processGetTreeMenu, e.g. Fornitori with harc680.
		first.addProperty("link",ip + "/integra/servlet/huplancio");
		second.addProperty("link",ip + "/integra/servlet/harc880");
		third.addProperty("link",ip + "/integra/servlet/harc680");
		fourth.addProperty("link",ip + "/integra/servlet/havv110");

		array.add(first);
		array.add(second);
		array.add(third);
		array.add(fourth);

		// Rows keep the order in which they were added.
		sout.add("programGrid",array);
		out.println(sout);
	}
}
