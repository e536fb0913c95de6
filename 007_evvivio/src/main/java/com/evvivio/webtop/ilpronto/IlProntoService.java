/*
 * Answers the back-office requests of a WebTop service: orders, customers and their login users,
 * the disegni catalogue with its images and colours, superarticoli groupings, special users and a
 * portal open flag. Each process method reads servlet request parameters, runs SQL on one of the
 * two data sources that initialize looks up, and writes its reply. Replies are JsonResult JSON,
 * hand-built JavaScript object literals, an HTML page wrapped in such a literal, or a streamed
 * XLSX file. The fields set by initialize are the only state the methods share, so it has to run
 * before any handler. buildDisegniQuery is the one helper, feeding both the catalogue grid and its
 * Excel export; a few handlers start external programs through /bin/sh or a configured Shell, with
 * command lines taken from the main settings.
 */
package com.evvivio.webtop.ilpronto;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.IntegrityConstraintViolationException;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.commons.web.json.JsonHashMap;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.Shell;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.bol.WebTopSettings;
import com.evvivio.webtop.util.IOUtils;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;
import com.evvivio.webtop.util.Utils;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class IlProntoService extends WebTopService {

    /**
     * Main data source, used by every database handler except the two portal-status ones.
     */
    private DataSource ds;
    /**
     * Assigned only after both data source lookups succeed. Supplies the main settings, the
     * current user profile, the domain's upload limits and the replace helper used on quoted
     * values.
     */
    private Environment env;
    /**
     * Second data source, read by processGetPortalStatus and written by processSetPortalStatus,
     * and used nowhere else.
     */
    private DataSource sbds;

    public IlProntoService() {
        super();
    }
    
    /**
     * Each lookup goes through the web application by JNDI name. A NamingException is only
     * printed, and it skips the assignments after the failing lookup. If the first lookup fails,
     * all three fields stay null; if the second fails, sbds and env stay null. Handlers that later
     * dereference them then throw.
     */
    @Override
    public void initialize(Environment env) {
        try {
            ds=env.getWebTopApp().findDataSource("alteaweb");
            sbds=env.getWebTopApp().findDataSource("sitebuilder");
            this.env = env;
        } catch (NamingException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Nothing is held between requests: connections, statements and VFS objects are opened and
     * closed inside the request handlers.
     */
    @Override
    public void cleanup() {
    }

    /**
     * Left empty; this service pushes no server events.
     */
    @Override
    public void updateServerEvents() {
    }

    /**
     * Exposes a single client setting, website.url, read from the main settings into a
     * WebTopSettings. Any exception, including one from the settings lookup, becomes a failed
     * JsonResult carrying the exception message.
     */
    public void processGetSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        WebTopSettings settings=null;
        WebTopApp wta=this.env.getWebTopApp();
        
        try {
            settings=new WebTopSettings();
            settings.addSetting("website.url", wta.getMainSetting("ilpronto", "website.url"));
            
            new JsonResult(settings).printTo(out);
        } catch(Exception ex) {
            new JsonResult(false, ex.getMessage()).printTo(out);
        }
    }

    public void processSetTodoOrders(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // A request without ids leaves ids null. The NullPointerException at ids.length is then
        // thrown inside the try and produces the F reply.
        String[] ids = request.getParameterValues("ids");
        String todo = request.getParameter("todo");

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            for (int i=0; i<ids.length; i++) {
                stmt.executeUpdate("UPDATE ORDINIWEB SET TODO = '" + StringUtils.replace(todo, "'", "''") + "' WHERE CODICE='" + StringUtils.replace(ids[i], "'", "''") + "'");
            }
            // The reply is a JavaScript object literal with unquoted keys and single-quoted
            // strings, not strict JSON. It holds result 'T' here and 'F' from the catch below,
            // inside a one-element order array.
            out.println("{");
            out.println("order: [");
            out.print("{result:'T'}");
            out.println("]");
            out.println("}");
        } catch (Exception exc) {
            out.println("{");
            out.println("order: [");
            out.print("{result:'F'}");
            out.println("]");
            out.println("}");
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Lists every order whose evaso is not 'S', joined to its customer on both code and agent, as
     * a JavaScript literal with a vieworders array. The client receives one element per order.
     */
    public void processGetOrders(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean opened = false;

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            // pezzi and prezzi come from correlated subqueries over DETTAGLIOORDINIWEB rows with
            // the same codice and agente, converting the text columns with TO_NUMBER. pezzi sums
            // the quantities, and prezzi sums price times quantity. Example: two detail rows,
            // quantity 2 at 10.00 and quantity 3 at 4.50, give pezzi 5 and prezzi 20.00 + 13.50 =
            // 33.50.
            rs = stmt.executeQuery(
                "SELECT ordiniweb.dataordine, " +
                "       ordiniweb.codice, " +
                "       ordiniweb.login, " +
                "       ordiniweb.cliente, " +
                "       CLIENTI.DESCRIZIONE AS DESCRIZIONECLIENTE, " +
                "       (SELECT SUM(TO_NUMBER(quantita,'999999999')) FROM DETTAGLIOORDINIWEB WHERE codice = ORDINIWEB.CODICE AND agente = ORDINIWEB.agente) as pezzi, " +
                "       (SELECT SUM(TO_NUMBER(prezzo,'999999.99')*TO_NUMBER(quantita,'999999999')) FROM DETTAGLIOORDINIWEB WHERE codice = ORDINIWEB.CODICE AND agente = ORDINIWEB.agente) as prezzi, " +
                "        ordiniweb.divisa, " +
                "       ordiniweb.todo " +
                "FROM ORDINIWEB,CLIENTI " +
                "WHERE ORDINIWEB.evaso != 'S' " +
                "AND CLIENTI.CODICE=ORDINIWEB.CLIENTE " +
                "AND CLIENTI.AGENTE=ORDINIWEB.AGENTE  "
            );
            
            out.println("{");
            out.println("vieworders: [");
            // opened records that the array header has been written, so the catch can close the
            // brackets. If the query itself fails, nothing at all is written.
            opened = true;
            
            // first suppresses the comma before the first element, so the elements come out
            // comma-separated with no trailing comma.
            boolean first=true;
            String ordineAgente="";
            while (rs.next()) {
                ordineAgente="";
                
                // An order is flagged as an agent order when its login differs from its customer
                // code; otherwise ordineAgente stays empty. ordineAgente is reset at the top of
                // each row so a flag never carries over.
                if (!rs.getString("login").equals(rs.getString("CLIENTE")))
                    ordineAgente="S\u00ec";
                
                int todo=rs.getInt("todo");
                // dataordine is read as text with the year in characters 0-3, the month in 5-6 and
                // the day from character 8 onwards, that is a dash-separated year-month-day
                // layout. Text in another layout throws, and the catch then ends the output.
                int yyyy=Integer.parseInt(rs.getString("dataordine").substring(0,4));
                int mm=Integer.parseInt(rs.getString("dataordine").substring(5,7));
                int dd=Integer.parseInt(rs.getString("dataordine").substring(8));
                
                if (!first) out.print(",");
                out.print(
                    "{" +
                    "data:new Date(" + yyyy +"," + (mm-1) +"," + dd + ")," +
                    "codice:'" + Utils.jsEscape(rs.getString("codice")) + "'," +
                    "cliente:'" + Utils.jsEscape(rs.getString("DESCRIZIONECLIENTE")) + "'," +
                    "pezzi:'" + Utils.jsEscape(rs.getString("pezzi")) + "'," +
                    "prezzi:'" + Utils.jsEscape(rs.getString("prezzi")) + "'," +
                    "divisa:'" + Utils.jsEscape(rs.getString("divisa")) + "'," +
                    "ordage:'" + ordineAgente + "'," +
                    "todo:'" + todo + "'" +
                    "}"
                );
                
                first=false;
            }

            out.println("]");
            out.println("}");
        } catch (Exception exc) {
            // Each element is fully built as a string before it is printed, so no half element is
            // left behind. Closing the brackets here gives the client a complete literal holding
            // the rows written so far.
            if (opened) {
                out.println("]");
                out.println("}");
            }
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Renders the single order chosen by the codice parameter as an HTML page: a header table of
     * order fields, then a grid of its detail lines. The whole page is sent js-escaped as the
     * htmlSrc string of a one-element viewhtmlorder array.
     */
    public void processGetHtmlOrder(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            // A second Statement is needed because the detail query runs while rs is still open.
            // Under JDBC, executing a Statement again closes the ResultSet it returned before.
            stmt2 = con.createStatement();
            
            rs = stmt.executeQuery(
                "SELECT ordiniweb.dataordine," +
                "ordiniweb.codice," +
                "ordiniweb.agente," +
                "(SELECT DESCRIZIONE FROM agenti WHERE codice = ORDINIWEB.agente) AS DESCRIZIONEAGENTE," +
                "ordiniweb.login," +
                "ordiniweb.cliente," +
                "CLIENTI.DESCRIZIONE AS DESCRIZIONECLIENTE," +
                "ordiniweb.destinatario," +
                "(SELECT DESCRIZIONE FROM DESTINATARI WHERE codice = ORDINIWEB.DESTINATARIO AND agente = ORDINIWEB.agente) AS DESCRIZIONEDESTINATARIO," +
                "(SELECT SUM(TO_NUMBER(quantita,'999999999')) FROM DETTAGLIOORDINIWEB WHERE codice = ORDINIWEB.CODICE AND agente = ORDINIWEB.agente) as pezzi," +
                "(SELECT SUM(TO_NUMBER(prezzo,'999999.99')*TO_NUMBER(quantita,'999999999')) FROM DETTAGLIOORDINIWEB WHERE codice = ORDINIWEB.CODICE AND agente = ORDINIWEB.agente) as prezzi," +
                " ordiniweb.divisa," +
                " ordiniweb.note1," +
                " ordiniweb.note2," +
                " ordiniweb.todo " +
                "FROM ORDINIWEB,CLIENTI " +
                "WHERE ORDINIWEB.CODICE = '" + StringUtils.replace(request.getParameter("codice"), "'", "''") + "' " +
                "AND CLIENTI.CODICE=ORDINIWEB.CLIENTE " +
                "AND CLIENTI.AGENTE=ORDINIWEB.AGENTE  "
            );

            // The page is built by string concatenation. The closing table, body and html tags are
            // appended after the if, so an unknown codice still yields a reply: a page with only
            // the opening markup and those closing tags.
            String htmlSrc="";
            htmlSrc+="<html> ";
            htmlSrc+="<head> ";
            htmlSrc+="<Title>Ordine IlPronto</title> ";
            htmlSrc+="<style type='text/css'> ";
            htmlSrc+="table{ ";
            htmlSrc+="  font-family: Tahoma, Arial, Helvetica; ";
            htmlSrc+="  font-size: 12px; ";
            htmlSrc+="} ";
            htmlSrc+="</style> ";
            htmlSrc+="</head> ";
            htmlSrc+="<body text='#000000' bgcolor='#FFFFFF' link='#0000EF' vlink='#51188E' alink='#FF0000'> ";
            htmlSrc+="<table border=0> ";

            if (rs.next()) {
                int todo=rs.getInt("todo");
                String sTodo="Sospeso";
                if (todo==1) sTodo="Cancellare"; else if (todo==2) sTodo="Importare"; else if (todo==3) sTodo="Cambio Merce";
                
                String destinatario="il cliente";
                // A destinatario of "0" is displayed as il cliente. Otherwise the recipient code
                // is shown in parentheses, followed by its description from DESTINATARI for the
                // same agent.
                if (!rs.getString("destinatario").equals("0"))
                    destinatario="("+rs.getString("DESTINATARIO")+") "+rs.getString("DESCRIZIONEDESTINATARIO");
                
                // Same agent-order test as in processGetOrders, shown here as SI or NO.
                String ordineAgente="NO";
                if (!rs.getString("login").equals(rs.getString("CLIENTE")))
                    ordineAgente="SI";
                
                int yyyy=Integer.parseInt(rs.getString("dataordine").substring(0,4));
                int mm=Integer.parseInt(rs.getString("dataordine").substring(5,7));
                int dd=Integer.parseInt(rs.getString("dataordine").substring(8));

                htmlSrc += "<tr><td width=150><b>Ordine IlPronto:</b></td><td>" + StringEscapeUtils.escapeHtml4(rs.getString("codice")) + "</td></tr> ";
                // The date is shown day/month/year without zero padding, because the parsed ints
                // are concatenated as they are; month text 03, for example, prints as 3.
                htmlSrc += "<tr><td width=150><b>Data Ordine:</b></td><td>" + dd +"/"+mm+"/"+yyyy + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b>Ordine Agente:</b></td><td><b>" + ordineAgente + "</b></td></tr> ";
                htmlSrc += "<tr><td width=150><b>Cliente:</b></td><td><b>(" + StringEscapeUtils.escapeHtml4(rs.getString("CLIENTE")) + ") " + StringEscapeUtils.escapeHtml4(rs.getString("DESCRIZIONECLIENTE"))+"</b></td></tr> ";
                htmlSrc += "<tr><td width=150><b>Destinatario:</b></td><td>" + StringEscapeUtils.escapeHtml4(destinatario) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b>Agente:</b></td><td>(" + StringEscapeUtils.escapeHtml4(rs.getString("AGENTE")) + ") " + StringEscapeUtils.escapeHtml4(rs.getString("DESCRIZIONEAGENTE")) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b>Nr. Pezzi:</b></td><td>" + StringEscapeUtils.escapeHtml4(rs.getString("pezzi")) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b>Importo:</b></td><td>" + StringEscapeUtils.escapeHtml4(rs.getString("prezzi")) + " " + StringEscapeUtils.escapeHtml4(rs.getString("divisa")) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b>Stato:</b></td><td><b>" + sTodo+"</b></td></tr> ";
                htmlSrc += "<tr><td width=150><b>Note</b></td><td>" + StringEscapeUtils.escapeHtml4(rs.getString("note1")) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b></b></td><td>" + StringEscapeUtils.escapeHtml4(rs.getString("note2")) + "</td></tr> ";
                htmlSrc += "<tr><td width=150><b></b></td><td></td></tr> ";
                htmlSrc += "</table> ";
                htmlSrc+="<br> ";

                // The detail query is a UNION of two branches over this order's CODICE and AGENTE.
                // Rows whose TAGLIA is not *** fill VR1..VR10 with the TAGLIA and QT1..QT10 with
                // the QUANTITA found at POSIZIONE 1..10 for the same DISEGNO and VARIANTE. Rows
                // with TAGLIA *** get an empty VARIANTE, labels made of Col plus the position, and
                // quantities matched on DISEGNO alone. coalesce turns missing positions into empty
                // text. The UNION takes its column names from the first branch.
                rs2=stmt2.executeQuery(
                    "SELECT  DISTINCT "+
                    "        CODICE, "+
                    "        AGENTE, "+
                    "        SETTORE, "+
                    "        MODELLO, "+
                    "        DISEGNO, "+
                    "        ARTICOLO, "+
                    "        VARIANTE, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=1 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR1, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=1 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT1, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=2 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR2, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=2 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT2, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=3 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR3, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=3 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT3, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=4 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR4, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=4 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT4, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=5 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR5, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=5 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT5, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=6 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR6, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=6 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT6, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=7 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR7, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=7 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT7, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=8 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR8, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=8 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT8, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=9 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR9, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=9 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT9, "+
                    "        coalesce((SELECT TAGLIA   FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=10 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS VR10, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=10 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO AND OW.VARIANTE=POW.VARIANTE),'') AS QT10, "+
                    "        TO_NUMBER(prezzo,'999999999.99') as prezzo "+
                    "FROM   DETTAGLIOORDINIWEB POW "+
                    "WHERE  codice='" + rs.getString("CODICE") + "' and agente='"+rs.getString("AGENTE")+"' and TAGLIA!='***' "+
                    "UNION "+
                    "SELECT  DISTINCT "+
                    "        CODICE, "+
                    "        AGENTE, "+
                    "        SETTORE, "+
                    "        MODELLO, "+
                    "        DISEGNO, "+
                    "        ARTICOLO, "+
                    "        '' AS VARIANTE, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=1 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR1, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=1 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT1, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=2 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR12, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=2 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT2, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=3 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR3, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=3 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT3, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=4 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR4, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=4 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT4, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=5 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR5, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=5 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT5, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=6 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR6, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=6 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT6, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=7 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR7, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=7 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT7, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=8 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR8, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=8 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT8, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=9 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR9, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=9 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT9, "+
                    "        coalesce((SELECT 'Col'||OW.POSIZIONE  FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=10 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS VR10, "+
                    "        coalesce((SELECT QUANTITA FROM DETTAGLIOORDINIWEB OW WHERE OW.POSIZIONE=10 AND OW.CODICE=POW.CODICE AND OW.AGENTE=POW.AGENTE AND OW.DISEGNO=POW.DISEGNO),'') AS QT10, "+
                    "        TO_NUMBER(prezzo,'999999999.99') as prezzo "+
                    "FROM   DETTAGLIOORDINIWEB POW "+
                    "WHERE  codice='" + rs.getString("CODICE") + "' and agente='"+rs.getString("AGENTE")+"' and TAGLIA='***' "
                );
                // Detail grid: one heading row, then two table rows for each detail line, with ten
                // variant columns between Colore and Prezzo.
                htmlSrc+="<table border=1 celpadding='0' cellspacing='0' width='100%'> ";
                htmlSrc+="<tr> ";
                htmlSrc+="<td>&nbsp;Disegno</td> ";
                htmlSrc+="<td>&nbsp;Colore</td> ";
                htmlSrc+="<td align=center colspan=10>Varianti</td> ";
                htmlSrc+="<td ALIGN=RIGHT >Prezzo&nbsp;</td> ";
                htmlSrc+="</tr> ";

                int rows=0;
                String bgcolor="";
                while (rs2.next()) {
                    // rows++ alternates two background colours. The first line (rows 0) gets
                    // #ffffcc, the second #d0d0d0, the third #ffffcc again, and so on; both table
                    // rows of a line share the colour.
                    if (rows++ % 2 == 0)
                        bgcolor="#ffffcc";
                    else
                        bgcolor="#d0d0d0";

                    htmlSrc+="<tr BGCOLOR=" + bgcolor + "> ";
                    // disegno, variante and prezzo use rowspan=2 and so cover both rows of a line.
                    // The first row carries the ten VR labels and the second the ten QT
                    // quantities, so label i stands directly above quantity i.
                    htmlSrc+="<td rowspan=2>&nbsp;" + rs2.getString("disegno") + "</td> ";
                    htmlSrc+="<td rowspan=2>&nbsp;" + rs2.getString("variante") + "</td> ";
                    for (int i=1; i<=10; i++)
                        htmlSrc+="<td ALIGN=CENTER width=50>&nbsp;" + rs2.getString("VR"+i) + "</td> ";
                    htmlSrc+="<td ALIGN=RIGHT rowspan=2>" + rs2.getString("prezzo") + "&nbsp;</td> ";
                    htmlSrc+="</tr> ";
                    htmlSrc+="<tr BGCOLOR=" + bgcolor + "> ";
                    for (int i=1; i<=10; i++)
                        htmlSrc+="<td ALIGN=RIGHT width=50>&nbsp;" + rs2.getString("QT" + i) + "</td> ";
                    htmlSrc+="</tr> ";
                }
            }

            htmlSrc+="</table> ";
            htmlSrc+="</body> ";
            htmlSrc+="</html> ";

            // The entire HTML page goes through Utils.jsEscape into one single-quoted string. On
            // any exception nothing is written at all, because the catch only prints the stack
            // trace.
            out.println("{");
            out.println("viewhtmlorder: [");
            out.print(
                "{htmlSrc:'" + Utils.jsEscape(htmlSrc) + "'" +
                "}"
            );
            out.println("]");
            out.println("}");
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (rs2 != null) try {rs2.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (stmt2 != null) try {stmt2.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    public void processSetTodoCustomerUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        String[] ids = request.getParameterValues("ids");
        String todo = request.getParameter("todo");
        
        try {
            con = ds.getConnection();
            String sql = "UPDATE USERS SET todo = ? WHERE (cliente = ?) AND (login = ?)";
            stmt = con.prepareStatement(sql);
            // Autocommit is switched off before the loop and commit follows it. The updates
            // therefore form one transaction, and a SQLException on any row rolls all of them
            // back.
            con.setAutoCommit(false);
            
            // each id is "cliente|login"
            String[] split = null;
            for(String id : ids) {
                // commons-lang split merges adjacent separators and returns no empty tokens, so
                // each id needs both a non-empty cliente and a non-empty login.
                split = StringUtils.split(id, "|");
                StatementUtils.setInt(stmt, 1, Integer.valueOf(todo));
                StatementUtils.setString(stmt, 2, split[0]);
                StatementUtils.setString(stmt, 3, split[1]);
                
                stmt.executeUpdate();
            }
            con.commit();
            
            out.println(new JsonResult().toJson());
        } catch(SQLException ex) {
            DbUtils.rollbackQuietly(con);
            out.println(new JsonResult(false, "Error during DeleteCustomerUsers").toJson());
        } finally {
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }

    public void processGetCustomerUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String cliente = request.getParameter("cliente");
        
        try {
            con = ds.getConnection();
            String sql = "SELECT login, cliente, password, todo FROM users WHERE (cliente = ?)";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, cliente);
            
            rs = stmt.executeQuery();
            ArrayList<JsonHashMap> items = new ArrayList<>();
            
            JsonHashMap item = null;
            while(rs.next()) {
                item = new JsonHashMap();
                item.put("login", rs.getString("login"));
                item.put("cliente", rs.getString("cliente"));
                item.put("password", rs.getString("password"));
                item.put("todo", String.valueOf(rs.getInt("todo")));
                items.add(item);
            }
            
            out.println(new JsonResult(items).toJson());
        } catch(SQLException ex) {
            out.println(new JsonResult(false, "Error during GetCustomerUsers").toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }

    public void processAddCustomerUser(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            String cliente = ServletUtils.getStringParameter(request, "cliente", true);
            String email = ServletUtils.getStringParameter(request, "email", true);
            
            con = ds.getConnection();
            String sql = "INSERT INTO users (cliente,login,username,email,todo) VALUES ("+StatementUtils.buildPlaceholderList(5)+")";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, cliente);
            StatementUtils.setString(stmt, 2, email);
            StatementUtils.setString(stmt, 3, "");
            StatementUtils.setString(stmt, 4, email);
            StatementUtils.setInt(stmt, 5, 2);
            try {
                stmt.executeUpdate();
            } catch(SQLException ex1) {
                // The SQLException passes through DbUtils.proxyException. A constraint violation
                // reaches the catch below as IntegrityConstraintViolationException and is answered
                // with the message that the address is already assigned. Any other error gets the
                // generic message.
                throw DbUtils.proxyException(ex1);
            }
            
            out.println(new JsonResult().toJson());
        } catch(IntegrityConstraintViolationException ex) {
			out.println(new JsonResult(false, "L'indirizzo specificato è già stato assegnato.").toJson());
        } catch(Exception ex) {
          out.println(new JsonResult(false, "Error during AddCustomerUser").toJson());
        } finally {
			StatementUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(con);
        }
    }

    /**
     * Deletes the users rows named in ids, each in the form cliente|login, inside one transaction
     * like processSetTodoCustomerUsers. Either all deletions commit together, or the first
     * SQLException rolls them all back.
     */
    public void processDeleteCustomerUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        String[] ids = request.getParameterValues("ids");
        
        try {
            con = ds.getConnection();
            String sql = "DELETE FROM users WHERE (cliente = ?) AND (login = ?)";
            stmt = con.prepareStatement(sql);
            con.setAutoCommit(false);
            
            // each id is "cliente|login"
            String[] split = null;
            for(String id : ids) {
                split = StringUtils.split(id, "|");
                StatementUtils.setString(stmt, 1, split[0]);
                StatementUtils.setString(stmt, 2, split[1]);
                
                stmt.executeUpdate();
            }
            
            con.commit();
            
            out.println(new JsonResult().toJson());
        } catch(SQLException ex) {
            DbUtils.rollbackQuietly(con);
            out.println(new JsonResult(false, "Error during DeleteCustomerUsers").toJson());
        } finally {
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Searches CLIENTI, left-joined to AGENTI through the customer's AGENTE, using whichever of
     * the thirteen filter parameters are non-blank. The text filters are case-insensitive
     * substring matches with quotes doubled.
     */
    public void processGetCustomers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String codice = request.getParameter("codice");
        String descrizione = request.getParameter("cliente");
        String indirizzo = request.getParameter("indirizzo");
        String citta = request.getParameter("citta");
        String provincia = request.getParameter("provincia");
        String idagente = request.getParameter("idagente");
        String agente = request.getParameter("agente");
        String nazione = request.getParameter("nazione");
        String email = request.getParameter("email");
        String todo = request.getParameter("todo");
        String active = request.getParameter("active");
        String reset = request.getParameter("reset");
        String disabled = request.getParameter("disabled");
        
        // where starts empty; the first clause added opens it with WHERE and each later one with
        // AND. Example: codice ab and citta xy give WHERE UPPER(CLIENTI.CODICE) LIKE '%AB%' AND
        // UPPER(CLIENTI.CITTA) LIKE '%XY%'. With at least one filter, a condition requiring a
        // non-empty CLIENTI.email is appended as well, so customers without an address never
        // appear.
        String where="";
        if (codice!=null && !codice.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.CODICE) LIKE '%"+StringUtils.replace(codice.toUpperCase(), "'", "''")+"%' ";
        }
        if (descrizione!=null && !descrizione.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.DESCRIZIONE) LIKE '%"+StringUtils.replace(descrizione.toUpperCase(), "'", "''")+"%' ";
        }
        if (indirizzo!=null && !indirizzo.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.INDIRIZZO) LIKE '%"+StringUtils.replace(indirizzo.toUpperCase(), "'", "''")+"%' ";
        }
        if (citta!=null && !citta.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.CITTA) LIKE '%"+StringUtils.replace(citta.toUpperCase(), "'", "''")+"%' ";
        }
        if (provincia!=null && !provincia.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.PROVINCIA) LIKE '%"+StringUtils.replace(provincia.toUpperCase(), "'", "''")+"%' ";
        }
        if (idagente!=null && !idagente.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(AGENTI.CODICE) LIKE '%"+StringUtils.replace(idagente.toUpperCase(), "'", "''")+"%' ";
        }
        if (agente!=null && !agente.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(AGENTI.DESCRIZIONE) LIKE '%"+StringUtils.replace(agente.toUpperCase(), "'", "''")+"%' ";
        }
        if (nazione!=null && !nazione.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(AGENTI.NAZIONE) LIKE '%"+StringUtils.replace(nazione.toUpperCase(), "'", "''")+"%' ";
        }
        if (email!=null && !email.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(CLIENTI.EMAIL) LIKE '%"+StringUtils.replace(email.toUpperCase(), "'", "''")+"%' ";
        }
        if (todo!=null && !todo.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+=" ((SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO = '"+StringUtils.replace(todo, "'", "''")+"'))>0) ";
        }
        if (active!=null && !active.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            if (active.equals("1"))
                where+=" ((SELECT COUNT(*) FROM USERS WHERE USERS.CLIENTE=CLIENTI.CODICE)>0) ";
            else
                where+=" ((SELECT COUNT(*) FROM USERS WHERE USERS.CLIENTE=CLIENTI.CODICE)=0) ";
        }
        if (reset!=null && !reset.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            if (reset.equals("1"))
                where+=" ((SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=0))>0) ";
            else
                where+=" ((SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=0))=0) ";
        }
        if (disabled!=null && !disabled.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            if (disabled.equals("1"))
                where+=" ((SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=1))>0) ";
            else
                where+=" ((SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=1))=0) ";
        }
        // without any filter nothing is returned
        if (where.equals(""))
            where="WHERE 1=0 ";
        else
            where+="AND (CLIENTI.email IS NOT NULL AND CLIENTI.email != '') ";

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            // DISTINCT removes repeated result rows. The three correlated counts feed the active,
            // reset and disabled flags of each item.
            String sql="SELECT "+
                        "distinct clienti.codice, "+
                        "clienti.descrizione, "+
                        "clienti.indirizzo, "+
                        "clienti.citta, "+
                        "clienti.provincia, "+
                        "agenti.codice as idagente, "+
                        "agenti.descrizione as agente, "+
                        "agenti.nazione as nazione, "+
                        "clienti.email, "+
                        "(SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE)) as users_count, "+
                        "(SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=0)) as reset_count, "+
                        "(SELECT COUNT(*) FROM USERS WHERE (USERS.CLIENTE=CLIENTI.CODICE) AND (USERS.TODO=1)) as disabled_count "+
                        "FROM CLIENTI LEFT JOIN AGENTI ON (AGENTE = AGENTI.CODICE) "+
                        where;

            // Prints the assembled statement to standard output before running it.
            System.out.println(sql);

            rs = stmt.executeQuery(sql);
            ArrayList<JsonHashMap> items = new ArrayList<>();
            
            JsonHashMap item = null;
            while(rs.next()) {
                item = new JsonHashMap();
                item.put("codice", rs.getString("codice"));
                item.put("cliente", rs.getString("descrizione"));
                item.put("indirizzo", rs.getString("indirizzo"));
                item.put("citta", rs.getString("citta"));
                item.put("provincia", rs.getString("provincia"));
                item.put("idagente", rs.getString("idagente"));
                item.put("agente", rs.getString("agente"));
                item.put("nazione", rs.getString("nazione"));
                item.put("email", rs.getString("email"));
                // Each flag is 1 when its count is above zero and 2 otherwise. For example,
                // users_count 3 gives active 1, and users_count 0 gives active 2. These match the
                // 1/other codes that the active, reset and disabled filters accept.
                item.put("active", (rs.getInt("users_count")>0)?"1":"2");
                item.put("reset", (rs.getInt("reset_count")>0)?"1":"2");
                item.put("disabled", (rs.getInt("disabled_count")>0)?"1":"2");
                items.add(item);
            }
            
            out.println(new JsonResult(items).toJson());
        } catch (Exception exc) {
            exc.printStackTrace();
            out.println(new JsonResult(false, "Error during GetCustomers").toJson());
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Starts the command configured as sendpassword.command for the e-mail address of the current
     * user profile, not one taken from the request. The reply is a JavaScript literal with
     * sendPassword set to running or error.
     */
    public void processSendPassword(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        out.println("{");
        try {
            // the command line is the setting sendpassword.command ({0}: the user's e-mail), run by a shell
            String cmd = StringUtils.defaultIfEmpty(env.getWebTopApp().getMainSetting("ilpronto", "sendpassword.command"), "pfexec nohup su - alteaweb -c \"/altea/alteaweb/bin/SendPassword {0} >/dev/null 2>&1\" &");
            String email = env.getUserProfile().getEmailAddress();
            // The address may contain only letters, digits and the characters . _ % + @ -, since
            // it is substituted into a shell command line. Anything else, spaces or quotes
            // included, throws and produces the error reply.
            if(!email.matches("[A-Za-z0-9._%+@-]+")) throw new Exception(MessageFormat.format("Invalid e-mail address [{0}].", email));
            // The command runs through /bin/sh -c, so redirections and a trailing & take effect.
            // exec returns once the process has started, so running means launched, not finished.
            // MessageFormat treats single quotes in the pattern as quoting, so a configured
            // command needing a literal single quote has to double it.
            Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", MessageFormat.format(cmd, email)});
            out.println("sendPassword: 'running'");
        } catch (Exception exc) {
            out.println("sendPassword: 'error'");
        }
        out.println("}");
    }

    /**
     * Upserts the web description of one disegno: an UPDATE first, and when no row matched, an
     * INSERT of a DISEGNI_DESCRIZIONE row that uses value for both DESCRIZIONE and DESCRIZIONEWEB.
     */
    public void processSetDescrizioneDisegno(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String disegno = request.getParameter("disegno");
        String value = request.getParameter("value");
        
        // quotes are rebuilt inside the SQL literal
        value = env.getWebTopApp().replace(value,'\'',"'||CHR(39)||'");
        // With each quote of value swapped for '||CHR(39)||', the value l'abito becomes
        // l'||CHR(39)||'abito. Inside the SQL literal this closes the string, concatenates the CHR
        // call and reopens it. disegno instead uses the usual doubled quote.
        disegno = StringUtils.replace(disegno, "'", "''");

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            int nrrow=stmt.executeUpdate("UPDATE DISEGNI_DESCRIZIONE SET DESCRIZIONEWEB = '"+value+"' "+
                                         "WHERE DISEGNO='" + disegno + "'"
                                        );
            // nrrow is the count of updated rows, so 0 means the disegno had no description row
            // yet and one is inserted.
            if (nrrow<=0)
                stmt.executeUpdate("INSERT INTO DISEGNI_DESCRIZIONE (DISEGNO,DESCRIZIONE,DESCRIZIONEWEB) VALUES ('"+
                                   disegno+"','"+value+"','"+value+"') "
                                  );
            out.println(new JsonResult().toJson());
        } catch (Exception exc) {
            DbUtils.rollbackQuietly(con);
            exc.printStackTrace();
            out.println(new JsonResult(false).toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Sets ABILITATO in DISEGNI_IMMAGINI to the abilitato value for each pair disegni[i],
     * varianti[i]. The two repeated parameters are paired by position, so varianti needs at least
     * as many entries as disegni; otherwise the index error lands in the catch and the F reply is
     * sent. Only existing image rows change.
     */
    public void processDisegnoAbilitato(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String[] disegni = request.getParameterValues("disegni");
        String[] varianti = request.getParameterValues("varianti");
        String abilitato = StringUtils.replace(request.getParameter("abilitato"), "'", "''");

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            for (int i=0; i<disegni.length; i++)
                stmt.executeUpdate("UPDATE DISEGNI_IMMAGINI SET ABILITATO = '"+abilitato+"' "+
                                              "WHERE DISEGNO='"+StringUtils.replace(disegni[i], "'", "''")+"' "+
                                              "AND VARIANTE='"+StringUtils.replace(varianti[i], "'", "''")+"' "
                                              );
            // Same T/F literal shape as processSetTodoOrders, but under the key customer.
            out.println("{");
            out.println("customer: [");
            out.print("{result:'T'}");
            out.println("]");
            out.println("}");
        } catch (Exception exc) {
            out.println("{");
            out.println("customer: [");
            out.print("{result:'F'}");
            out.println("]");
            out.println("}");
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }
        
    /**
     * Builds the catalogue query used by both processGetDisegni and processExportDisegni, so the
     * grid and the Excel file apply identical filters. The text filters are case-insensitive
     * substring matches. When no filter is set at all, WHERE 1=0 makes the query match nothing.
     */
    private String buildDisegniQuery(HttpServletRequest request) throws Exception {
        String disegno = request.getParameter("disegno");
        String descrizione = request.getParameter("descrizione");
        String descrizionecomm = request.getParameter("descrizionecomm");
        // qta1 and qta2 are read as Integers, so they enter the SQL as digits without quoting.
        // Each takes effect only together with its operator parameter.
        Integer qta1 = ServletUtils.getIntParameter(request, "qta1", false);
        String opqta1 = ServletUtils.getStringParameter(request, "opqta1", false);
        Integer qta2 = ServletUtils.getIntParameter(request, "qta2", false);
        String opqta2 = ServletUtils.getStringParameter(request, "opqta2", false);
        String abilitato = request.getParameter("abilitato");
        String immagine = request.getParameter("immagine");
        
        String where="";
        if (disegno!=null && !disegno.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(disegni_disponibilita.disegno) LIKE '%"+StringUtils.replace(disegno.toUpperCase(), "'", "''")+"%' ";
        }
        if (descrizione!=null && !descrizione.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(disegni_descrizione.descrizione) LIKE '%"+StringUtils.replace(descrizione.toUpperCase(), "'", "''")+"%' ";
        }
        if (descrizionecomm!=null && !descrizionecomm.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            where+="UPPER(disegni_descrizione.descrizione_commerciale) LIKE '%"+StringUtils.replace(descrizionecomm.toUpperCase(), "'", "''")+"%' ";
        }
        if (qta1!=null && !StringUtils.isEmpty(opqta1)) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            // opqta1 greater gives >, less gives <, and any other value gives =. Example: qta1 10
            // with opqta1 less adds a test that disponibilita < 10. The column is cast to text and
            // converted back to a number with PostgreSQL :: casts before the comparison.
            if (opqta1.equals("greater")) {
                where+="(to_number((disegni_disponibilita.disponibilita)::text, '99999999'::text) > " + qta1 + ") ";
            } else if (opqta1.equals("less")) {
                where+="(to_number((disegni_disponibilita.disponibilita)::text, '99999999'::text) < " + qta1 + ") ";
            }else {
                where+="(to_number((disegni_disponibilita.disponibilita)::text, '99999999'::text) = " + qta1 + ") ";
            }
        }
        if (qta2!=null && !StringUtils.isEmpty(opqta2)) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            // Same operator rule for qta2, applied to disponibilita2.
            if (opqta2.equals("greater")) {
                where+="(to_number((disegni_disponibilita.disponibilita2)::text, '99999999'::text) > " + qta2 + ") ";
            } else if (opqta2.equals("less")) {
                where+="(to_number((disegni_disponibilita.disponibilita2)::text, '99999999'::text) < " + qta2 + ") ";
            } else {
                where+="(to_number((disegni_disponibilita.disponibilita2)::text, '99999999'::text) = " + qta2 + ") ";
            }
        }
        if (abilitato!=null && !abilitato.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            // abilitato S keeps rows whose image row is enabled. Any other non-blank value keeps
            // rows whose image row is N or that have no image row at all, which matches the
            // COALESCE(...,'N') in the select list.
            if (abilitato.trim().equals("S"))
                where+="UPPER(disegni_immagini.ABILITATO) LIKE 'S' ";
            else {
                where+="(UPPER(disegni_immagini.ABILITATO) LIKE 'N' OR NOT EXISTS ";
                where+="(SELECT DISEGNO FROM disegni_immagini WHERE disegni_disponibilita.DISEGNO=disegni_immagini.DISEGNO AND disegni_disponibilita.VARIANTE=disegni_immagini.VARIANTE)) ";
            }
        }
        if (immagine!=null && !immagine.trim().equals("")) {
            if (where.equals(""))
                where+="WHERE ";
            else
                where+="AND ";
            // immagine S requires an image row for the disegno/variante pair, and any other value
            // requires its absence. The immagine column in the select list is derived differently:
            // it is S when ABILITATO is non-null.
            if (immagine.trim().equals("S"))
                where+="EXISTS ";
            else
                where+="NOT EXISTS ";
            where+="(SELECT DISEGNO FROM disegni_immagini WHERE disegni_disponibilita.DISEGNO=disegni_immagini.DISEGNO AND disegni_disponibilita.VARIANTE=disegni_immagini.VARIANTE)";
        }
        // without any filter nothing is returned
        if (where.equals(""))
            where="WHERE 1=0 ";
        
        // disegni_disponibilita drives the query, and every other table is LEFT JOINed, so rows
        // without description, image or colour data are kept with NULLs. descol and descolweb are
        // two aliases of colori that resolve the colore and coloreweb codes separately.
        return "SELECT  distinct "+
                    "disegni_disponibilita.disegno AS disegno, "+
                    "disegni_disponibilita.variante AS variante, "+
                    "disegni_disponibilita.taglia AS taglia, "+
                    "to_number((disegni_disponibilita.disponibilita)::text, '99999999'::text) AS disponibilita, "+
                    "to_number((disegni_disponibilita.disponibilita2)::text, '99999999'::text) AS disponibilita2, "+
                    "COALESCE(disegni_immagini.ABILITATO,'N') AS abilitato, "+
                    "CASE WHEN disegni_immagini.ABILITATO IS NULL THEN 'N' ELSE 'S' END AS immagine, "+
                    "disegni_descrizione.descrizione AS descrizione, "+
                    "disegni_descrizione.descrizioneweb AS descrizioneweb, "+
                    "disegni_descrizione.descrizione_commerciale AS descrizione_commerciale, "+
                    "varianti_colore.colore AS colore, "+
                    "descol.descrizione AS descrizionecolore, "+
                    "varianti_colore.coloreweb AS coloreweb, "+
                    "descolweb.descrizione AS descrizionecoloreweb "+
                "FROM disegni_disponibilita "+
                "LEFT JOIN disegni_descrizione ON disegni_disponibilita.DISEGNO=disegni_descrizione.DISEGNO "+
                "       LEFT JOIN disegni_immagini ON disegni_disponibilita.DISEGNO=disegni_immagini.DISEGNO AND DISEGNI_DISPONIBILITA.VARIANTE=DISEGNI_IMMAGINI.VARIANTE "+
                "LEFT JOIN varianti_colore ON disegni_disponibilita.disegno=varianti_colore.disegno AND disegni_disponibilita.variante=varianti_colore.variante "+
                "LEFT JOIN colori AS descol ON varianti_colore.colore=descol.codice "+
                "LEFT JOIN colori AS descolweb ON varianti_colore.coloreweb=descolweb.codice "+
                where;
    }
    
    /**
     * Runs buildDisegniQuery and returns one item per row in a JsonResult. On any exception only
     * the stack trace is printed and no reply body is written.
     */
    public void processGetDisegni(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql=buildDisegniQuery(request);
            con = ds.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            ArrayList<JsonHashMap> items=new ArrayList<>();
            
            JsonHashMap item=null;
            while (rs.next()) {
                item=new JsonHashMap();
                // id joins disegno, variante and taglia with |, for example D1|02|M, giving each
                // grid row a key built from those three columns.
                item.put("id", rs.getString("disegno")+"|"+rs.getString("variante")+"|"+rs.getString("taglia"));
                item.put("disegno", rs.getString("disegno"));
                item.put("variante", rs.getString("variante"));
                item.put("taglia", rs.getString("taglia"));
                item.put("disponibilita", rs.getInt("disponibilita"));
                item.put("disponibilita2", rs.getInt("disponibilita2"));
                item.put("abilitato", rs.getString("abilitato"));
                item.put("immagine", rs.getString("immagine"));
                item.put("descrizione", rs.getString("descrizione"));
                item.put("descrizioneweb", rs.getString("descrizioneweb"));
                item.put("descrizione_commerciale", rs.getString("descrizione_commerciale"));
                item.put("colore", rs.getString("colore"));
                item.put("descrizionecolore", rs.getString("descrizionecolore"));
                item.put("coloreweb", rs.getString("coloreweb"));
                item.put("descrizionecoloreweb", rs.getString("descrizionecoloreweb"));

                // the web description wins (marked with *), otherwise the commercial one
                String desc="";
                String mark="";
                // desc starts empty, so the first test only checks descrizioneweb. A web
                // description is used and marked with *. Otherwise the commercial description is
                // used without a mark. If neither exists, desc stays empty.
                if (StringUtils.isEmpty(desc) && !StringUtils.isEmpty(rs.getString("descrizioneweb"))) {
                    desc=rs.getString("descrizioneweb");
                    mark="*";
                }
                if (StringUtils.isEmpty(desc) && !StringUtils.isEmpty(rs.getString("descrizione_commerciale")))
                    desc=rs.getString("descrizione_commerciale");
                
                // group reads disegno [descrizione] - [desc]mark, for example D1 [Base] - [Web
                // text]*. MessageFormat prints a null descrizione as the text null.
                item.put("group", MessageFormat.format("{0} [{1}] - [{2}]{3}", rs.getString("disegno"), rs.getString("descrizione"), desc, mark));
                items.add(item);
            }

            out.println(new JsonResult(items).toJson());
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Writes the rows of buildDisegniQuery into a one-sheet XLSX workbook sent as export.xlsx. It
     * takes no PrintWriter because the body is binary and goes straight to
     * response.getOutputStream().
     */
    public void processExportDisegni(HttpServletRequest request, HttpServletResponse response) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String sql=buildDisegniQuery(request);
            con = ds.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            
            XSSFWorkbook wb=new XSSFWorkbook();
            XSSFSheet sh=wb.createSheet("Export");
            
            // Row 0 holds the fourteen headings; disponibilita is headed Giacenza and
            // disponibilita2 Disponibilità. Data rows start at 1 because i is incremented before
            // createRow.
            XSSFRow row=sh.createRow(0);
            row.createCell(0).setCellValue("Disegno");
            row.createCell(1).setCellValue("Descrizione");
            row.createCell(2).setCellValue("Descrizione Commerciale");
            row.createCell(3).setCellValue("Descrizione Web");
            row.createCell(4).setCellValue("Variante");
            row.createCell(5).setCellValue("Taglia");
            row.createCell(6).setCellValue("Giacenza");
            row.createCell(7).setCellValue("Disponibilità");
            row.createCell(8).setCellValue("Colore");
            row.createCell(9).setCellValue("Descrizione Colore");
            row.createCell(10).setCellValue("Colore Web");
            row.createCell(11).setCellValue("Descrizione Colore Web");
            row.createCell(12).setCellValue("Abilitato");
            row.createCell(13).setCellValue("Immagine");
            
            int i=0;
            while (rs.next()) {
                i++;
                row=sh.createRow(i);
                row.createCell(0).setCellValue(rs.getString("disegno"));
                row.createCell(1).setCellValue(rs.getString("descrizione"));
                row.createCell(2).setCellValue(rs.getString("descrizione_commerciale"));
                row.createCell(3).setCellValue(rs.getString("descrizioneweb"));
                row.createCell(4).setCellValue(rs.getString("variante"));
                row.createCell(5).setCellValue(rs.getString("taglia"));
                // getInt turns a NULL quantity into 0, so such cells show 0 rather than staying
                // empty.
                row.createCell(6).setCellValue(rs.getInt("disponibilita"));
                row.createCell(7).setCellValue(rs.getInt("disponibilita2"));
                row.createCell(8).setCellValue(rs.getString("colore"));
                row.createCell(9).setCellValue(rs.getString("descrizionecolore"));
                row.createCell(10).setCellValue(rs.getString("coloreweb"));
                row.createCell(11).setCellValue(rs.getString("descrizionecoloreweb"));
                row.createCell(12).setCellValue(rs.getString("abilitato"));
                row.createCell(13).setCellValue(rs.getString("immagine"));
            }

            String filename="export.xlsx";
            // The headers are set before the workbook is written because they must precede the
            // body. If an exception comes earlier, no file is sent and only the trace is printed.
            ServletUtils.setFileStreamHeaders(response, ServletUtils.guessContentTypeFromName(filename), "attachment", filename);
            wb.write(response.getOutputStream());
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Returns the colori table as id/value pairs sorted by description, for use as a choice list.
     */
    public void processGetColori(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            con = ds.getConnection();
            String sql = "SELECT codice, descrizione FROM colori ORDER BY descrizione ASC";
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            ArrayList<JsonHashMap> items = new ArrayList<>();
            
            JsonHashMap item = null;
            
            // leading empty choice
            item = new JsonHashMap();
            // The entry has an empty id and a non-breaking space as its value, and it is added
            // before the database rows so it sits first in the list.
            item.put("id", "");
            item.put("value", "\u00A0");
            items.add(item);
            
            while(rs.next()) {
                item = new JsonHashMap();
                item.put("id", rs.getString("codice"));
                item.put("value", rs.getString("descrizione"));
                items.add(item);
            }
            
            out.println(new JsonResult(items).toJson());
        } catch(SQLException ex) {
            out.println(new JsonResult(false, "Error during GetColori").toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Upserts coloreweb for one disegno/variante pair in varianti_colore, with the same quote
     * handling as processSetDescrizioneDisegno. An UPDATE runs first, then an INSERT when no row
     * matched; the INSERT sets only disegno, variante and coloreweb.
     */
    public void processSetColoreVariante(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        String disegno = request.getParameter("disegno");
        String variante = request.getParameter("variante");
        String value = request.getParameter("value");
        
        // quotes are rebuilt inside the SQL literal
        value = env.getWebTopApp().replace(value, '\'', "'||CHR(39)||'");
        disegno = StringUtils.replace(disegno, "'", "''");
        variante = StringUtils.replace(variante, "'", "''");

        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            int nrrow=stmt.executeUpdate("UPDATE varianti_colore SET coloreweb = '"+value+"' "+
                                         "WHERE disegno='"+disegno+"' AND variante='"+variante+"'"
                                        );
            // nrrow 0 means no varianti_colore row exists yet for the pair, so one is created.
            if (nrrow<=0) {
                stmt.executeUpdate("INSERT INTO varianti_colore (disegno,variante,coloreweb) VALUES ('"+
                                   disegno+"','"+variante+"','"+value+"') "
                                  );
            }
            
            out.println(new JsonResult().toJson());
        } catch (Exception exc) {
            DbUtils.rollbackQuietly(con);
            exc.printStackTrace();
            out.println(new JsonResult(false).toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Stores the first uploaded file as an image of a disegno/variante in the directory named by
     * the imagearchive.temppath setting, which is a Commons VFS URI. It then runs the configured
     * converter command on the stored file through a Shell built from imageconverter.shell. The
     * reply is a JsonResult, carrying the exception message on failure.
     */
    public void processUploadImage(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        WebTopApp wta = env.getWebTopApp();
        WebTopDomain wtd = env.getWebTopDomain();
        MultipartIterator miter = null;
        MultipartElement mel = null;
        FileObject afo = null;
        FileObject tfo = null;
        FileObject ifo = null;
        
        try {
            String disegno = ServletUtils.getStringParameter(request, "disegno", null);
            String variante = ServletUtils.getStringParameter(request, "variante", null);
            String type = ServletUtils.getStringParameter(request, "type", true);
            
            // stop at the first uploaded file
            miter = new MultipartIterator(request, 65536, wtd.getMaxAttachmentSize(), wtd.getTempPath());
            while((mel = miter.getNextElement()) != null) {
                if(mel.isFile() && mel.getFileName() != null && mel.getFileName().length() > 0) {
                    break;
                }
            }
            
            String vfsTempPath = wta.getMainSetting("ilpronto", "imagearchive.temppath");
            if(StringUtils.isEmpty(vfsTempPath)) throw new Exception(MessageFormat.format("Missing configuration [{0}].", "imagearchive.temppath"));
            
            FileSystemManager fsm = VFS.getManager();
            FileSystemOptions opts = new FileSystemOptions();
            // For sftp URIs, setUserDirIsRoot(false) makes the path in the URI resolve from the
            // server's root rather than from the login user's home directory.
            if(StringUtils.startsWith(vfsTempPath, "sftp")) {
                SftpFileSystemConfigBuilder sftpfscb = SftpFileSystemConfigBuilder.getInstance();
                sftpfscb.setUserDirIsRoot(opts, false);
            }
            afo = fsm.resolveFile(vfsTempPath, opts);
            // Example: disegno D1, variante 02 and type worn give D1 v02 worn.jpg, and any other
            // type gives D1 v02.jpg. The name is later part of the path substituted into the
            // converter command.
            String filename = MessageFormat.format("{0} v{1}{2}.jpg", disegno, variante, type.equals("worn")?" worn":"");
            // Names containing path separators, $, backquotes, quotes or line breaks are refused.
            // The parent check two lines below also refuses any name whose resolved parent is not
            // the archive directory itself.
            if(StringUtils.containsAny(filename, "/\\$`\"'\r\n")) throw new Exception(MessageFormat.format("Invalid image name [{0}].", filename));
            ifo = afo.resolveFile(filename);
            if(!afo.getName().equals(ifo.getName().getParent())) throw new Exception(MessageFormat.format("Invalid image name [{0}].", filename));
            // The content is copied first into a file with a random UUID name in the same
            // directory and then moved onto the final name. The final name therefore appears only
            // once the copy has finished.
            tfo = afo.resolveFile(UUID.randomUUID().toString());
            tfo.createFile();
            FileInputStream fis = new FileInputStream(mel.getFile());
            IOUtils.copyStream(fis, tfo.getContent().getOutputStream());
            fis.close();
            tfo.moveTo(ifo);
            // ipath is the path part of the resolved name, without scheme or host, and it is what
            // the converter command pattern receives as {0}.
            String ipath = ifo.getName().getPath();
            ifo.close();
            tfo.close();
            afo.close();
            
            String shellUri = wta.getMainSetting("ilpronto", "imageconverter.shell");
            if(StringUtils.isEmpty(shellUri)) throw new Exception(MessageFormat.format("Missing configuration [{0}].", "imageconverter.shell"));
            String shellCmd = wta.getMainSetting("ilpronto", "imageconverter.shell.command");
            if(StringUtils.isEmpty(shellCmd)) throw new Exception(MessageFormat.format("Missing configuration [{0}].", "imageconverter.shell.command"));
            
            // Both converter settings are checked before the Shell is created. The command pattern
            // is formatted with MessageFormat, so single quotes in it are treated as quoting.
            Shell shell = new Shell(shellUri);
            shell.execute(MessageFormat.format(shellCmd, ipath));
            
            out.println(new JsonResult().toJson());
        } catch(Exception ex) {
            out.println(new JsonResult(false, ex.getMessage()).toJson());
            
        } finally {
            // ifo and afo are closed again here so they are also released on the failure path. tfo
            // and the input stream are closed only on the success path above.
            if (ifo != null) {
                try { ifo.close(); } catch(Exception ex) {}
            }
            if (afo != null) {
                try { afo.close(); } catch(Exception ex) {}
            }
        }
    }
    
    /**
     * Launches convimages.command through /bin/sh -c, or a built-in default when the setting is
     * empty. It answers running once the process has started and error if the launch threw; the
     * command's own result is not awaited.
     */
    public void processImportImages(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        out.println("{");
        try {
            // the command line is the setting convimages.command, run by a shell
            String cmd = StringUtils.defaultIfEmpty(env.getWebTopApp().getMainSetting("ilpronto", "convimages.command"), "su - root -c \"nohup /iserver/evvivio/sbin/convimages &\"");
            Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd});
            out.println("convimages: 'running'");
        } catch (Exception exc) {
            out.println("convimages: 'error'");
        }
        out.println("}");
    }

    /**
     * Lists, as id/value pairs sorted by description, only the articoli whose siweb is 'S'.
     */
    public void processGetArticoli(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            con = ds.getConnection();
            String sql = "SELECT codice, descrizione FROM articoli WHERE (siweb='S') ORDER BY descrizione ASC";
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            ArrayList<JsonHashMap> items = new ArrayList<>();
            
            JsonHashMap item = null;
            while(rs.next()) {
                item = new JsonHashMap();
                item.put("id", rs.getString("codice"));
                item.put("value", rs.getString("descrizione"));
                items.add(item);
            }
            
            out.println(new JsonResult(items).toJson());
        } catch(SQLException ex) {
            out.println(new JsonResult(false, "Error during GetArticoli").toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Dispatches on crud to list, create, update or delete in superarticoli, and any other crud
     * value writes no reply. create and update take a JSON object in data, while delete takes a
     * JSON string holding the code. Every failure gets the same generic error reply.
     */
    public void processManageSuperarticoli(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                con = ds.getConnection();
                String sql = "SELECT codice, descrizione FROM superarticoli ORDER BY descrizione ASC";
                stmt = con.prepareStatement(sql);
                rs = stmt.executeQuery();
                ArrayList<JsonHashMap> items = new ArrayList<>();
            
                JsonHashMap item = null;
                while(rs.next()) {
                    item = new JsonHashMap();
                    item.put("id", rs.getString("codice"));
                    item.put("codice", rs.getString("codice"));
                    item.put("descrizione", rs.getString("descrizione"));
                    items.add(item);
                }

                out.println(new JsonResult(items).toJson());

            } else if(crud.equals("create")) {
                JsonHashMap item = JsonResult.gson.fromJson(request.getParameter("data"), JsonHashMap.class);
            
                con = ds.getConnection();
                String sql = "INSERT INTO superarticoli VALUES (?,?)";
                stmt = con.prepareStatement(sql);
                // The code is left-padded with zeros to four characters, so 7 becomes 0007, while
                // longer codes are kept as they are. The INSERT has no column list, so the two
                // values go in table column order.
                StatementUtils.setString(stmt, 1, StringUtils.leftPad((String)item.get("codice"), 4, "0"));
                StatementUtils.setString(stmt, 2, (String)item.get("descrizione"));
                stmt.executeUpdate();
            
                out.println(new JsonResult().toJson());
            
            } else if(crud.equals("update")) {
                JsonHashMap item = JsonResult.gson.fromJson(request.getParameter("data"), JsonHashMap.class);
                
                con = ds.getConnection();
                String sql = "UPDATE superarticoli SET codice = ?, descrizione = ? WHERE (codice = ?)";
                stmt = con.prepareStatement(sql);
                // codice is the new code, padded as on create, and id is the current code that
                // selects the row to change.
                StatementUtils.setString(stmt, 1, StringUtils.leftPad((String)item.get("codice"), 4, "0"));
                StatementUtils.setString(stmt, 2, (String)item.get("descrizione"));
                StatementUtils.setString(stmt, 3, (String)item.get("id"));
                stmt.executeUpdate();
                
                out.println(new JsonResult().toJson());
            
            } else if(crud.equals("delete")) {
                // The superarticolo is deleted first, then its links in superarticoli_articoli
                // with the same id. The first statement is closed before the variable is reused,
                // leaving only the second for the finally block.
                String id = JsonResult.gson.fromJson(request.getParameter("data"), String.class);
                
                con = ds.getConnection();
                String sql = "DELETE FROM superarticoli WHERE (codice = ?)";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, id);
                stmt.executeUpdate();
                StatementUtils.closeQuietly(stmt);
                sql = "DELETE FROM superarticoli_articoli WHERE (superarticolo = ?)";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, id);
                stmt.executeUpdate();
                
                out.println(new JsonResult().toJson());
            }
        } catch(Exception ex) {
            out.println(new JsonResult(false, "Error during GetSuperarticoli").toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Applies the same crud dispatch to the article links of a superarticolo. list and delete use
     * the superart request parameter, while create and update read superarticolo from the data
     * object. In update, articolo is the new article code and id the current one.
     */
    public void processManageArticoliSuperarticolo(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String superart = request.getParameter("superart");
        
        try {
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                con = ds.getConnection();
                // Links are LEFT JOINed to articoli, so a link whose article is missing still
                // appears, with a NULL descrizionearticolo. The rows come sorted by article code.
                String sql = "SELECT superarticoli_articoli.superarticolo, superarticoli_articoli.articolo, articoli.descrizione AS descrizionearticolo"+
                             " FROM superarticoli_articoli LEFT JOIN articoli ON (superarticoli_articoli.articolo=articoli.codice)"+
                             "WHERE (superarticolo = ?)"+
                             "ORDER BY articolo ASC";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, superart);
                rs = stmt.executeQuery();
                ArrayList<JsonHashMap> items = new ArrayList<>();
            
                JsonHashMap item = null;
                while(rs.next()) {
                    item = new JsonHashMap();
                    item.put("id", rs.getString("articolo"));
                    item.put("superarticolo", rs.getString("superarticolo"));
                    item.put("articolo", rs.getString("articolo"));
                    item.put("descrizionearticolo", rs.getString("descrizionearticolo"));
                    items.add(item);
                }

                out.println(new JsonResult(items).toJson());

            } else if(crud.equals("create")) {
                JsonHashMap item = JsonResult.gson.fromJson(request.getParameter("data"), JsonHashMap.class);
            
                con = ds.getConnection();
                String sql = "INSERT INTO superarticoli_articoli VALUES (?,?)";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, (String)item.get("superarticolo"));
                StatementUtils.setString(stmt, 2, (String)item.get("articolo"));
                stmt.executeUpdate();
                
                out.println(new JsonResult().toJson());
            
            } else if(crud.equals("update")) {
                JsonHashMap item = JsonResult.gson.fromJson(request.getParameter("data"), JsonHashMap.class);
                
                con = ds.getConnection();
                String sql = "UPDATE superarticoli_articoli SET articolo = ? WHERE (superarticolo = ?) AND (articolo = ?)";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, (String)item.get("articolo"));
                StatementUtils.setString(stmt, 2, (String)item.get("superarticolo"));
                StatementUtils.setString(stmt, 3, (String)item.get("id"));
                stmt.executeUpdate();
                
                out.println(new JsonResult().toJson());
            
            } else if(crud.equals("delete")) {
                String articolo = JsonResult.gson.fromJson(request.getParameter("data"), String.class);
                
                con = ds.getConnection();
                String sql = "DELETE FROM superarticoli_articoli WHERE (superarticolo = ?) AND (articolo = ?)";
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, superart);
                StatementUtils.setString(stmt, 2, articolo);
                stmt.executeUpdate();
                
                out.println(new JsonResult().toJson());
            }
        } catch(Exception ex) {
            out.println(new JsonResult(false, "Error during ManageArticoliSuperarticolo").toJson());
        } finally {
            RSUtils.closeQuietly(rs);
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Lists the logins in specialusers, joined with users to add their cliente and username, as a
     * JavaScript literal with a specialusers array. On failure only the trace is printed.
     */
    public void processGetSpecialUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(
                "SELECT specialusers.login,users.cliente,users.username "+
                "FROM specialusers,users WHERE specialusers.login=users.login "
            );
            
            out.println("{");
            out.println("specialusers: [");
            
            boolean first=true;
            
            while (rs.next()) {
                // The comma is printed before every element except the first, as in
                // processGetOrders.
                if (!first) out.print(",");
                    out.print(
                        "{login:'"+Utils.jsEscape(rs.getString("login"))+"',"+
                         "cliente:'"+Utils.jsEscape(rs.getString("cliente"))+"',"+
                         "username:'"+Utils.jsEscape(rs.getString("username"))+"',"+
                        "}"
                    );
                first=false;
            }

            out.println("]");
            out.println("}");
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Deletes each login named in ids from specialusers with its own statement. The reply is
     * {result:'T'}, or {result:'F'} with the js-escaped exception message.
     */
    public void processDeleteSpecialUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        String[] ids = request.getParameterValues("ids");
        
        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            for (int i=0; i<ids.length; i++)
                stmt.executeUpdate("delete from specialusers where login='"+StringUtils.replace(ids[i], "'", "''")+"'");

            out.println("{ result:'T' }");
        } catch (Exception exc) {
            out.println("{ result:'F', message: '"+Utils.jsEscape(exc.getMessage())+"' }");            
            exc.printStackTrace();
        } finally {
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    /**
     * Inserts each login named in ids into specialusers, one statement per login.
     */
    public void processAddSpecialUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        String[] ids = request.getParameterValues("ids");
        
        try {
            con = ds.getConnection();
            stmt = con.createStatement();
            
            // logins that cannot be inserted (e.g. already present) are skipped
            for (int i=0; i<ids.length; i++) {
                // A SQLException on one login is swallowed, so the remaining logins are still
                // tried and the reply stays T even if none was added.
                try {
                    stmt.executeUpdate("insert into specialusers (login) values ('"+StringUtils.replace(ids[i], "'", "''")+"')");
                } catch(SQLException ex) {
               }
            }

            out.println("{ result:'T' }");
        } catch (Exception exc) {
            out.println("{ result:'F', message: '"+Utils.jsEscape(exc.getMessage())+"' }");            
            exc.printStackTrace();
        } finally {
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }
    
    /**
     * Reads the portal open flag from sitesettings in the second data source, for idsite 1, and
     * replies with result and open.
     */
    public void processGetPortalStatus(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            con = sbds.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("SELECT value FROM sitesettings WHERE idsite=1 and name='ilpronto.open' ");
            boolean open=true;
            // A missing row counts as open, and so does any stored value other than the exact text
            // false. A NULL value throws on equals and is reported as F.
            if (rs.next())
                open=!rs.getString("value").equals("false");
            out.println("{ result: 'T', open: "+open+" }");
        } catch (Exception exc) {
            out.println("{ result: 'F', message: '"+Utils.jsEscape(exc.getMessage())+"' }");            
            exc.printStackTrace();
        } finally {
            if (rs != null) try {rs.close();} catch (SQLException exc) {}
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }

    public void processSetPortalStatus(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        Statement stmt = null;
        
        String sopen = request.getParameter("open");
        // Only the exact value true opens the portal, while anything else, True included, stores
        // false. The parameter is read before the try, so a missing open parameter throws out of
        // the method without any reply.
        boolean open = sopen.equals("true");
                
        try {
            con = sbds.getConnection();
            stmt = con.createStatement();
            
            // The boolean is written as the text true or false, the values processGetPortalStatus
            // tests. Only an existing row is updated; when none exists nothing changes and the
            // reply is still T.
            stmt.executeUpdate("update sitesettings set value='"+open+"' where idsite=1 and name='ilpronto.open'");
            
            out.println("{ result:'T' }");
        } catch (Exception exc) {
            out.println("{ result:'F', message: '"+Utils.jsEscape(exc.getMessage())+"' }");            
            exc.printStackTrace();
        } finally {
            if (stmt != null) try {stmt.close();} catch (SQLException exc) {}
            if (con != null) try {con.close();} catch (SQLException exc) {}
        }
    }
}
