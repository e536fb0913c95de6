/*
 * Serves the AJAX actions of a work-report feature over the "sis" data source. Two actions return
 * clients and travel tariffs as JSON for combo boxes. processSaveReport reads the report form and
 * writes one document with its rows and split entries in a single transaction. It then fills an
 * HTML template and returns it with the outcome. The signature actions store an uploaded image per
 * user in the images directory and stream it back, and the saved report's HTML refers to that
 * image. initialize must run before any action, because every database action uses the data source
 * it looks up.
 */
package com.evvivio.webtop.sis;

import com.google.gson.Gson;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;
import com.evvivio.webtop.util.classes.JsonResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class XStorageService extends WebTopService {
	
	/* variabili dell'applicazione */
	private Environment env;
	private WebTopApp wta = null;
	private WebTopDomain wtd = null;
	/**
	 * Connection pool for the "sis" data source; every database action takes a fresh connection
	 * from it and closes it in its finally block.
	 */
	private DataSource ds = null;
	private Calendar cal = Calendar.getInstance();

	/* inizializza le variabili dell'applicazione */
	@Override
	public void initialize(Environment env) {
		this.env = env;
		/* inizializzo webtopapp */
		wta = env.getWebTopApp();
		/* inizializzo webtopdomain */
		wtd = env.getWebTopDomain();
		/* assegno le variabili al pool di database */
		try {
			// A failed lookup is only printed, so the service still starts, but ds stays null.
			ds = wta.findDataSource("sis");
		}
		catch(Exception exc) { 
			exc.printStackTrace(); 
		}
	}
	
	/* cleanup */
	public void cleanup() {
	}
	
	/* aggiorna i server event di questo servizio */
	@Override
	public void updateServerEvents() {
	}

	/* elenco dei clienti */
    public void processGetComboClients(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    Connection con = null;
	    Statement stmt= null; 
	    ResultSet rs = null; 
	    String sql, id, dsc;
	    ComboClientElements clients = new ComboClientElements();
	    ComboClientRecord ccr;
	     
		id=null;
		dsc=null;
	    try {
	        con= ds.getConnection();
	        stmt= con.createStatement();
	        // Only records of type C or E, ordered by description; each row becomes one
	        // id/description pair in the combo list.
	        sql = "SELECT idanagrafica, descrizione FROM anagrafica WHERE tipo='C' OR tipo='E' ORDER BY descrizione ASC";
				System.out.println(sql);
	        rs= stmt.executeQuery(sql);
	        while (rs.next()) {
	        	id =rs.getString("idanagrafica");
	        	dsc =rs.getString("descrizione");
	        	ccr = new ComboClientRecord(id,dsc);
	        	clients.addRecord(ccr);
	        }
	    } catch (SQLException exc) { 
	        exc.printStackTrace(); 
	     } finally {
	        if (rs != null) try {rs.close();} catch(Exception exc){};
	        if (stmt != null) try {stmt.close();} catch(Exception exc){};
	        if (con != null) try{con.close();} catch(Exception exc){};
	     }
		// Gson writes the clients list together with totalCount; after a SQLException, any rows
		// read before the failure are still sent.
		Gson gson = new Gson();
		out.print(gson.toJson(clients));
	}
	    
	/* elenco dei clienti */
    public void processGetComboClientsST(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    Connection con = null;
	    Statement stmt= null; 
	    ResultSet rs = null; 
	    String sql, id, dsc;
	    ComboClientElements clients = new ComboClientElements();
	    ComboClientRecord ccr;
	     
		id=null;
		dsc=null;
	    try {
	        con= ds.getConnection();
	        stmt= con.createStatement();
	        // Same query and JSON shape as processGetComboClients; neither action reads the
	        // request.
	        sql = "SELECT idanagrafica, descrizione FROM anagrafica WHERE tipo='C' OR tipo='E' ORDER BY descrizione ASC";
				System.out.println(sql);
	        rs= stmt.executeQuery(sql);
	        while (rs.next()) {
	        	id =rs.getString("idanagrafica");
	        	dsc =rs.getString("descrizione");
	        	ccr = new ComboClientRecord(id,dsc);
	        	clients.addRecord(ccr);
	        }
	    } catch (SQLException exc) { 
	        exc.printStackTrace(); 
	     } finally {
	        if (rs != null) try {rs.close();} catch(Exception exc){};
	        if (stmt != null) try {stmt.close();} catch(Exception exc){};
	        if (con != null) try{con.close();} catch(Exception exc){};
	     }
		Gson gson = new Gson();
		out.print(gson.toJson(clients));
	}
	    
	/* elenco delle tariffe di trasferta */
    public void processGetComboTrasferts(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    Connection con = null;
	    Statement stmt= null; 
	    ResultSet rs = null; 
	    String sql, id, trasf;
	    CombotrasfertElements trasferts = new CombotrasfertElements();
	    CombotrasfertRecord ctr;
	     
		id=null;
		trasf=null;
	    try {
	        con= ds.getConnection();
	        stmt= con.createStatement();
	        // Lists the modules registered under site TRASFE, the same site processSaveReport uses
	        // for the travel line of a report.
	        sql = "SELECT smoduli.idmodulo, moduli.descrizione " +
					"FROM public.smoduli, public.moduli " +
					"WHERE smoduli.idmodulo = moduli.idmodulo AND smoduli.idsito = 'TRASFE'";
				System.out.println(sql);
	        rs= stmt.executeQuery(sql);
	        while (rs.next()) {
	        	id =rs.getString("idmodulo");
	        	trasf =rs.getString("descrizione");
	        	ctr = new CombotrasfertRecord(id,trasf);
	        	trasferts.addRecord(ctr);
	        }
	    } catch (SQLException exc) { 
	        exc.printStackTrace(); 
	     } finally {
	        if (rs != null) try {rs.close();} catch(Exception exc){};
	        if (stmt != null) try {stmt.close();} catch(Exception exc){};
	        if (con != null) try{con.close();} catch(Exception exc){};
	     }
		// The JSON carries the trasferts list and totaltrasfert; each entry holds id and trasfert.
		Gson gson = new Gson();
		out.print(gson.toJson(trasferts));
	}
	    
	/* salva il report */
    public void processSaveReport(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    Connection con = null;
	    Statement stmt= null; 
	    ResultSet rs = null; 
	    String sql;
		String idpagamento = null;  
	    String fdescrizione = null;  
	    String findirizzo = null;  
	    String fcap = null;
	    String fcitta = null;  
	    String fprovincia = null; 
		BigDecimal prezzo = null; 
	    BigDecimal maggiorazione = null;
	    BigDecimal bd0 = new BigDecimal("0"); 
	    BigDecimal bd100 = new BigDecimal("-100"); 
	    String idsito = null;
		String iddocumento = null;
		String idagenzia = null;

		// clreal is the client billed and looked up in clienti; clstat is stored as idclistat and,
		// with clreal, picks the agency code.
		String clreal = request.getParameter("clreal");
	    String clstat = request.getParameter("clstat");
	    String trftrasf = request.getParameter("trftrasf");
		String dal  = request.getParameter("dal");
	    String al = request.getParameter("al");
		String tot = request.getParameter("tot");
	    request.getParameter("gg");
	    String desc = request.getParameter("desc");
	    String note = request.getParameter("note");
		String riferimento = request.getParameter("riferimento");
		String trasferta = request.getParameter("trasferta");
		String firma = request.getParameter("firma");
		ArrayList<String> idtariffe = new ArrayList<String>();
		ArrayList<String> ore = new ArrayList<String>();
		ArrayList<Boolean> checkb = new ArrayList<Boolean>();
		ArrayList<Tariffa> tariffe = new ArrayList<Tariffa>();
		int counter1 = 0;
		// Tariff parameters are indexed from 0 and read until the first missing idtariffeN, so a
		// gap in numbering drops every later tariff; ore and check are taken at the same index.
		while (request.getParameter("idtariffe"+counter1)!=null) {
	      idtariffe.add(request.getParameter("idtariffe"+counter1));
	      ore.add(request.getParameter("ore"+counter1));
	      // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
	      // check value means no surcharge for that tariff.
	      checkb.add(Boolean.valueOf(request.getParameter("check"+counter1)));
		  counter1++;
		}
	    boolean retval = true;
	    String msg = "";

	    try {
	        con= ds.getConnection();
	        stmt= con.createStatement();
  	     
			// Everything up to the commit runs in one transaction, so a failure anywhere leaves no
			// partial document, rows or split entries.
			con.setAutoCommit(false);
			/* dati cliente reale*/
						sql = "SELECT idpagamento, fdescrizione, findirizzo, fcap, fcitta, fprovincia " +
							"FROM clienti " +
							"WHERE idcliente = '" + Utils.getSQLString(clreal) +"';";
			System.out.println(sql);
        	rs= stmt.executeQuery(sql);
        	// Only the first matching client row is read; its payment, invoice name and address
        	// are copied into the document and the report.
        	rs.next();
			idpagamento=rs.getString("idpagamento");
			fdescrizione=rs.getString("fdescrizione");
			findirizzo=rs.getString("findirizzo");
			fcap=rs.getString("fcap");
			fcitta=rs.getString("fcitta");
			fprovincia=rs.getString("fprovincia");
			rs.close();

			sql = "";
			
			/* read next sequence doc */
			sql = "SELECT NEXTVAL('seq_rapportini') AS iddocumento";
			System.out.println(sql);
        	// The document number comes from the seq_rapportini sequence and is used as the key of
        	// the document, its rows and both split tables.
        	rs= stmt.executeQuery(sql);
        	rs.next();
			iddocumento=rs.getString("iddocumento");
			// Agency 001 is used only when clreal is "2" and clstat is something else; every other
			// combination gets 999.
			if ((clreal.equals("2"))&&(!clstat.equals("2"))) {
				idagenzia = "001";
			}
			else {
				idagenzia = "999";
			}
			rs.close();

			sql = "";

			
			/* create new document */
			sql="INSERT INTO documenti ("+
				"idtipodocumento,anno,iddocumento,datadocumento,"+
				"idcliente,idagente,idagenzia,totlordo,totsconto,totnetto, "+
				"scontoagz,totnettissimo,idpagamento,riferimenti,note," +
				"campagna,idaliquota,idclistat,notespfatt,iddivisa, "+
				"cambio,idtrattamento,idservizio,descrizione)  VALUES ('C',"+
				"'"+Utils.getSQLString(al.substring(0,4))+"', "+ 
				"'"+Utils.getSQLString(iddocumento)+"', "+ 
				"'"+Utils.getSQLString(al)+"', "+
				"'"+Utils.getSQLString(clreal)+"', "+
				"'999', "+
				"'"+Utils.getSQLString(idagenzia)+"', "+
				"0, 0, 0,"+
				" 0, 0, "+  
				"'"+Utils.getSQLString(idpagamento)+"', "+ 
				"'"+Utils.getSQLString(riferimento)+"', "+ 
				"'"+Utils.getSQLString(note)+"', "+ 
				"'"+Utils.getSQLString(riferimento)+"'," +
				"'020', "+  
				"'"+Utils.getSQLString(clstat)+"', "+ 
				"'"+Utils.getSQLString(fdescrizione+"\n"+findirizzo+"\n"+fcap+" "+fcitta+" "+fprovincia)+"', "+
				"'EUR'," +
				" 1,'01','CONTR', "+ 
				"'"+Utils.getSQLString(desc)+"')";

				System.out.println(sql);
        	stmt.executeUpdate(sql);

			BigDecimal sumtotlordo = new BigDecimal(0); sumtotlordo.setScale(5);
			BigDecimal sumtotsconto = new BigDecimal(0); sumtotsconto.setScale(5);
			BigDecimal sumtotnetto = new BigDecimal(0); sumtotnetto.setScale(5);

			// Each requested tariff is looked up among the modules of the client's sites, and only
			// the first match is used. One Tariffa is always added per requested id, so positions
			// in tariffe stay aligned with the form.
			for (int i=0; i<idtariffe.size(); i++) {
				/* get other tariffs */
				sql = "";
				sql = "SELECT smoduli.prezzo, siti.maggiorazione, siti.idsito, moduli.descrizione, moduli.classetariffa  "+
				" FROM public.siti, public.smoduli, public.moduli "+
				" WHERE siti.idsito = smoduli.idsito AND smoduli.idmodulo = moduli.idmodulo "+
				"AND siti.idanagrafica = '"+Utils.getSQLString(clreal)+"' AND "+ 
				"smoduli.idmodulo ="+"'"+Utils.getSQLString(idtariffe.get(i))+"'";
				System.out.println(sql);
        		rs= stmt.executeQuery(sql);
				prezzo = bd0;
				maggiorazione = bd0;
				idsito = "";
				if (rs.next()) {
					prezzo = rs.getBigDecimal("prezzo");
			    	maggiorazione =  rs.getBigDecimal("maggiorazione");
					idsito = rs.getString("idsito");
					Tariffa tff = new Tariffa(idsito,idtariffe.get (i),rs.getString("descrizione"),rs.getString("classetariffa"),ore.get(i),
						checkb.get(i).booleanValue(),maggiorazione,prezzo);
					tariffe.add(tff);
				}
				/* no result */
				else {
					// An unmatched tariff gets a placeholder with an empty idsito; it writes no
					// database row and shows as an empty template line.
					Tariffa tff = new Tariffa("","","","","",false,bd0,bd0);
					tariffe.add(tff);
				}
				rs.close();
			}

			/* get travel tariff */
			sql = "SELECT moduli.descrizione, smoduli.prezzo "+
			" FROM public.smoduli, public.moduli WHERE smoduli.idmodulo = moduli.idmodulo "+
			"AND smoduli.idsito = 'TRASFE' "+
			"AND smoduli.idmodulo="+"'"+Utils.getSQLString(trftrasf)+"'";
			System.out.println(sql);
        		rs= stmt.executeQuery(sql);
			prezzo = bd0;
			maggiorazione = bd0;
			idsito = "";
			if (rs.next()) {
				prezzo = rs.getBigDecimal("prezzo");
			    	maggiorazione =  bd0;
				idsito = "TRASFE";
				Tariffa tff = new Tariffa(idsito,trftrasf,rs.getString("descrizione"),"T",trasferta,
					false,maggiorazione,prezzo);
				tariffe.add(tff);
			}
			/* no result */
			else {
				Tariffa tff = new Tariffa("","","","","",false,bd0,bd0);
				tariffe.add(tff);
			}
			rs.close();

			// Each non-placeholder entry yields one row in righe, one in splitfatt and one in
			// splitcomp, and its amounts are added to the document totals.
			for (int i=0; i<tariffe.size(); i++) {
				Tariffa tff = tariffe.get(i);
				if (tff.idsito.equals("")) continue; /* a tariff not found (e.g. no travel) only fills its line of the report */
				BigDecimal hour = new BigDecimal(tff.ore); hour.setScale(5);
				// The surcharge percentage is divided by -100, so the discount is negative and
				// raises the net. For price 40, ore "3", extra true and maggiorazione 25: lordo
				// 120, mult -0.25, sconto -30, netto 150. Without extra, netto equals lordo.
				BigDecimal maggmult = (tff.extra?tff.maggiorazione.divide(bd100):bd0);
				BigDecimal totlordo = tff.prezzo.multiply(hour); totlordo.setScale(5);
				BigDecimal totsconto = totlordo.multiply(maggmult);
				BigDecimal totnetto = totlordo.subtract(totsconto);

				/* create new document rows */
				sql = "";
				// idriga is the position in tariffe plus one, counting skipped placeholders, so
				// row numbers can have gaps. For example, if the second tariff is missing, the
				// rows are 1 and 3.
				sql="INSERT INTO righe (idtipodocumento, anno,iddocumento,idriga,datainizio,"+
					"datafine,idgestore,idsito,idmodulo, idformato,prezzo,quantita,"+
					"totlordo,psconto,totsconto,totnetto,idservizio) VALUES ('C', "+         
					"'"+Utils.getSQLString(al.substring(0,4))+"', "+ 
					"'"+iddocumento+"', '"+String.valueOf(i+1)+"', "+ 
					"'"+Utils.getSQLString(dal)+"', "+ 
					"'"+Utils.getSQLString(al)+"',"+
					"'000001', '"+tff.idsito+"','"+Utils.getSQLString(tff.idtariffa)+"',"+ 
					" '1', "+tff.prezzo+", "+  
					hour+", "+  
					totlordo+", "+  
					maggmult+", "+  
					totsconto+", "+
					totnetto+", "+
					"'CONTR'"+");";

				System.out.println(sql);
        		stmt.executeUpdate(sql);
				sumtotlordo = sumtotlordo.add(totlordo);
				sumtotsconto = sumtotsconto.add(totsconto);
				sumtotnetto = sumtotnetto.add(totnetto);

				/* create new charge */
				sql = "";
				// The split month is taken from characters 5 and 6 of al, and the year from its
				// first four.
				sql="INSERT INTO splitfatt(idtipodocumento, anno, iddocumento, idriga, "+
					"annosplit, mesesplit, valore, quantita, idservizio) VALUES ('C', "+
					"'"+Utils.getSQLString(al.substring(0,4))+"', "+
					"'"+iddocumento+"', "+
					(i+1)+", "+
					"'"+Utils.getSQLString(al.substring(0,4))+"', "+
					"'"+Utils.getSQLString(al.substring(5,7))+"', "+
					totnetto+", "+
					hour+", "+
					"'CONTR');";

				System.out.println(sql);
        		stmt.executeUpdate(sql);
 
				/* create split row in splitcomp */
				sql = "";
				// splitcomp receives exactly the same values as splitfatt for the row.
				sql="INSERT INTO splitcomp(idtipodocumento, anno, iddocumento, idriga, "+
					"annosplit, mesesplit, valore, quantita, idservizio) VALUES ('C', "+
					"'"+Utils.getSQLString(al.substring(0,4))+"', "+
					"'"+iddocumento+"', "+
					(i+1)+", "+
					"'"+Utils.getSQLString(al.substring(0,4))+"', "+
					"'"+Utils.getSQLString(al.substring(5,7))+"', "+
					totnetto+", "+
					hour+", "+
					"'CONTR');";
					
				System.out.println(sql);
        		stmt.executeUpdate(sql);
			}

			sql = "";
			// totnettissimo is set to the same sum as totnetto. The WHERE clause matches the key
			// used in the document insert.
			sql="UPDATE documenti SET totlordo ="+sumtotlordo+",totsconto="+sumtotsconto+
				",totnetto="+sumtotnetto+",totnettissimo="+sumtotnetto+" WHERE "+
				"idservizio = 'CONTR' AND idtipodocumento = 'C' AND "+
				"anno = '"+Utils.getSQLString(al.substring(0,4))+"' AND"+
				" iddocumento = '"+iddocumento+"' ;";

			System.out.println(sql);
        		stmt.executeUpdate(sql);
			// Committing only here makes the sequence read, the document, its rows, the splits and
			// the totals update visible together.
			con.commit();
		} catch (Exception exc) { 
	        exc.printStackTrace();
	        retval = false;
	        msg = exc.getMessage();
	        // On any failure the reply carries false and the exception message, while the HTML
	        // below is still built from whatever values were read before the failure.
	        if (con != null) try {con.rollback();} catch(Exception rbexc){};
	     } finally {
	        if (rs != null) try {rs.close();} catch(Exception exc){};
	        if (stmt != null) try {stmt.close();} catch(Exception exc){};
	        // Autocommit is restored before close, so the connection goes back to the pool in its
	        // default mode.
	        if (con != null) try{con.setAutoCommit(true);} catch(Exception exc){};
	        if (con != null) try{con.close();} catch(Exception exc){};
	     }

		// The template is filled whether or not the save succeeded; its fields are HTML-escaped
		// with escapeHtml.
		TextTemplate tt = new TextTemplate(this.getClass().getResourceAsStream("modello-rapportino.html")); 
		tt.setVar("descrizionecliente",escapeHtml(fdescrizione));
		tt.setVar("viacliente",escapeHtml(findirizzo));
		tt.setVar("luogocliente",escapeHtml(fcitta));
		tt.setVar("iddocumento",escapeHtml(iddocumento));
		/** insert tariffs var's */
		for (int i=0; i<tariffe.size(); i++) {
			// Template slots are numbered from 1 in tariffe order, so the travel tariff takes the
			// slot after the last form tariff.
			tt.setVar("tariffa"+(i+1),escapeHtml(tariffe.get(i).descrizione));
			tt.setVar("cl"+(i+1),escapeHtml(tariffe.get(i).classe));
			tt.setVar("ore"+(i+1),escapeHtml(tariffe.get(i).ore));
		}
		/** remove empty tariffs var's */
		for (int i=tariffe.size(); i<=12; i++) {
			tt.setVar("tariffa"+(i+1),"");
			tt.setVar("cl"+(i+1),"");
			tt.setVar("ore"+(i+1),"");
		}
		/** split description */
		BufferedReader br = new BufferedReader(new StringReader(desc));
		String line = null;
		int lc = 1;
		try {
			while ((line=br.readLine())!=null) {
				tt.setVar("descrizione"+lc,escapeHtml(line));
				lc++;
			}
		}
		catch(Exception exc) { exc.printStackTrace(); } 

		/**  remove empty description lines */
		for (int i=lc; i<=12; i++) {
				tt.setVar("descrizione"+i,"");
		}
		tt.setVar("totore",escapeHtml(tot));
		tt.setVar("trasf",escapeHtml(trasferta));
		tt.setVar("data",escapeHtml(al));
		// Notes longer than 100 characters are split: the first 100 go to note1 and the rest to
		// note2.
		if (note.length()> 100) {
			tt.setVar("note1",escapeHtml(note.substring(0,100)));
			tt.setVar("note2",escapeHtml(note.substring(100)));
		}
		else {
			tt.setVar("note1",escapeHtml(note));
			tt.setVar("note2","");
		}
		// When firma is "true", the report embeds an image served by this service's GetSignature
		// action for the current user.
		if (firma.equals("true")) {
			tt.setVar("firma","<img src='ServiceRequest?service=xstorage&action=GetSignature&nowriter=true'>");
		}
		else tt.setVar("firma","");
		String html = tt.parseTetmplate();

		// The reply combines the save outcome with the rendered HTML, serialized by Gson.
		Report risposta = new Report(retval,msg,html);
	    Gson gson = new Gson();
	    out.print(gson.toJson(risposta));
	}

	/* upload signature file */
    public void processUploadSignature(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String sout = null;

		try {
			// Parses the multipart request with limits taken from the domain's attachment size and
			// the environment's attachment directory.
			MultipartIterator iterator = new MultipartIterator(request, 65536, wtd.getMaxAttachmentSize(), env.getAttachDir());
            MultipartElement element = null;
            /* Iterate through elements of multipart/form-data */
            while ((element = iterator.getNextElement()) != null) {
                /* stop at the first element that is a named file */
                if (!element.isFile() || (element.getFileName() == null) || element.getFileName().length()<=0) {
					continue;
                }
                break;
            }
			/* save signature file in the images directory */
			File newfile  = new File(env.getWebTopDomain().getSetting("webtop.images")+"/"+env.getUserProfile().getUser()+"_signature.jpg");
			// The old file is deleted first because File.renameTo may fail when the target already
			// exists on some platforms.
			if(newfile.exists()) {
				newfile.delete();
			}
			if (!element.getFile().renameTo(newfile)) {
				throw new Exception("signature file not saved: " + newfile.getPath());
			}


				// A JSON-style reply whose success flag tells the upload form whether the file was
				// stored.
				sout = "{success: true, result: null, id: 'id', jsonrpc: '2.0' }";
		} catch (Exception exc) {
				exc.printStackTrace();
				sout = "{success: false, result: null, id: 'id', jsonrpc: '2.0' }";
		}
        out.print(sout);
	}

	/* get signature file */
	public void processGetSignature(HttpServletRequest request, HttpServletResponse response) {

		try {
			final String ctype = "image/jpeg";
			String fname = env.getUserProfile().getUser()+"_signature.jpg";
			response.setContentType(ctype);
			response.setHeader("Content-Disposition", "filename=\"" + fname + "\"");
			File newfile  = new File(env.getWebTopDomain().getSetting("webtop.images")+"/"+fname);
			// Streams the current user's signature file in 64 KB chunks straight to the response
			// output stream.
			InputStream is = new FileInputStream(newfile);
			try {
			OutputStream out = response.getOutputStream();
	        byte[] b = new byte[65536];
	        int len = 0;
	        while ((len = is.read(b)) != -1) out.write(b, 0, len);
	        out.flush();
			out.close();
			} finally {
			is.close();
			}
		} catch (Exception exc) {
				exc.printStackTrace();
		}
	}

	/** classe per ritorno Ajax **/
	class Report extends JsonResult {
		/**
		 * Rendered report HTML sent next to the result fields that JsonResult holds.
		 */
		String html;

		Report(boolean s,String m, String h) {
			super(s,m);
			html = h;
		}
	}

	/* **
	 * Classe per i dati ritornati dalla query al
	 * database da inserire in un array
	
	 */
	class ComboClientRecord {
		String id;
		String descrizione;
	
		ComboClientRecord(String id,String descrizione) {
			this.id = id;
			this.descrizione = descrizione;
		}
	}

	/* **
	 * legge i dati del database e li
	 * inserisce in un array utilizzando
	 * una classe interna
	
	 */
	class ComboClientElements {
	    /**
	     * Serialized by Gson as the clients list plus totalCount, which addRecord keeps equal to
	     * the list size.
	     */
	    ArrayList<ComboClientRecord> clients = new ArrayList<ComboClientRecord>();
	    int totalCount=0;
	        
		void addRecord(ComboClientRecord cr) {
			clients.add(cr);
			totalCount++;
	    }
	}
	

	/* **
	 * Classe per i dati ritornati dalla query al
	 * database da inserire in un array

	 */
	class CombotrasfertRecord {
		String id;
		String trasfert;
	
		CombotrasfertRecord(String id,String trasfert) {
			this.id = id;
			this.trasfert = trasfert;
		}
	}

	/* **
	 * legge i dati del database e li
	 * inserisce in un array utilizzando
	 * una classe interna

	 */
	class CombotrasfertElements {
	    /**
	     * totaltrasfert is kept equal to the list size by addRecord.
	     */
	    ArrayList<CombotrasfertRecord> trasferts = new ArrayList<CombotrasfertRecord>();
	    int totaltrasfert=0;
	        
		void addRecord(CombotrasfertRecord tr) {
			trasferts.add(tr);
			totaltrasfert++;
	    }
	}	

	/* tariffs classes */
	class Tariffa {
		/**
		 * ore stays text until the row loop parses it as a BigDecimal; an empty idsito marks a
		 * placeholder that writes no rows.
		 */
		String idtariffa; String descrizione; String classe; String ore; boolean extra;
		BigDecimal maggiorazione; BigDecimal prezzo; String idsito;

		Tariffa(String idsito,String idtariffa,String descrizione,String classe,
				String ore,boolean extra,BigDecimal maggiorazione,BigDecimal prezzo) {
			this.idsito = idsito;
			this.idtariffa = idtariffa;
			this.descrizione = descrizione;
			this.classe = classe;
			this.ore = ore;
			this.extra = extra;
			this.maggiorazione = maggiorazione;
			this.prezzo = prezzo;
		}
	}

	/* ritorna il carattere corretto per controllo booleano */
	public char truefalse(String s) {
		// Only the exact string "true" gives 't'; any other value gives 'f'.
		return ((s.equals("true"))?'t':'f');
	}

	/* converte il testo semplice per l'inserimento in html */
	private static String escapeHtml(String s) {
		// A null input comes back null. Each of the five special characters becomes its entity, so
		// "a<b" becomes "a&lt;b", and all other characters are copied unchanged.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
