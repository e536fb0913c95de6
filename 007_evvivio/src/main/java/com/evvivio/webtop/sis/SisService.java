/*
 * Serves HTTP actions that read client and travel-module lists from the "sis" data source as JSON,
 * save a work report as a billing document, and store or stream a per-user signature image.
 * initialize must run before any handler, since they all use the Environment, domain and
 * DataSource fields it sets. processSaveReport writes a documenti header, then righe, splitfatt
 * and splitcomp rows for each priced tariff, then the header totals, all in one transaction. It
 * then fills the modello-rapportino.html template and returns its HTML inside a JSON result,
 * whether or not the save succeeded.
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
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class SisService extends WebTopService {
	
	private Environment env;
	private WebTopApp wta=null;
	private WebTopDomain wtd=null;
	/**
	 * Stays null if the lookup in initialize threw, and then no handler can open a connection.
	 */
	private DataSource ds=null;
	private Calendar cal=Calendar.getInstance();
	
	public void initialize(Environment env) {
		
		this.env=env;
		wta=env.getWebTopApp();
		wtd=env.getWebTopDomain();
		
		try {
			// A failed lookup is only printed, so initialization goes on with ds still null.
			ds=wta.findDataSource("sis");
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		
	}
    
	/**
	 * Nothing to release here, because every handler opens and closes its own connection.
	 */
	public void cleanup() {
		
	}

	public void updateServerEvents() {
		
	}

	/**
	 * Prints anagrafica entries of tipo C or E, sorted by description, as JSON: a clients array of
	 * id/descrizione pairs plus totalCount. On an SQLException the status becomes 500, but
	 * whatever rows were read so far are still printed.
	 */
	public void processGetComboClients(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		
		String sql=null;
		String id=null;
		String dsc=null;
		
		ComboClientElements clients=new ComboClientElements();
		
		try {
			con=ds.getConnection();
			stmt=con.createStatement();
			
			sql="SELECT idanagrafica, descrizione FROM anagrafica WHERE tipo='C' OR tipo='E' ORDER BY descrizione ASC";

			System.out.println(sql);
			
			rs=stmt.executeQuery(sql);
			
			while(rs.next()) {
				
				id=rs.getString("idanagrafica");
				dsc=rs.getString("descrizione");
				ComboClientRecord ccr=new ComboClientRecord(id,dsc);
				
				clients.addRecord(ccr);
				
			}

		}
		catch(SQLException exc) {
			exc.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		finally {
			
			// Closes result set, statement and connection in that order; each close swallows its
			// own failure so the later ones still run.
			if(rs!=null) try { rs.close(); } catch(Exception exc) { }
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) { }
			if(con!=null) try { con.close(); } catch(Exception exc) { }
			
		}

		Gson gson=new Gson();
		out.print(gson.toJson(clients));
		
	}
	
	/**
	 * Same query and JSON as processGetComboClients, except that an SQLException leaves the
	 * response status unchanged, so the caller sees a normal status with a possibly partial or
	 * empty list.
	 */
	public void processGetComboClientsST(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		
		String sql=null;
		String id=null;
		String dsc=null;
		
		ComboClientElements clients=new ComboClientElements();
		
		try {
			con=ds.getConnection();
			stmt=con.createStatement();
			
			sql="SELECT idanagrafica, descrizione FROM anagrafica WHERE tipo='C' OR tipo='E' ORDER BY descrizione ASC";

			System.out.println(sql);
			
			rs=stmt.executeQuery(sql);
			
			while(rs.next()) {
				
				id=rs.getString("idanagrafica");
				dsc=rs.getString("descrizione");
				ComboClientRecord ccr=new ComboClientRecord(id,dsc);
				
				clients.addRecord(ccr);
				
			}

		}
		catch(SQLException exc) {
			exc.printStackTrace();
		}
		
		finally {
			
			if(rs!=null) try { rs.close(); } catch(Exception exc) { }
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) { }
			if(con!=null) try { con.close(); } catch(Exception exc) { }
			
		}

		Gson gson=new Gson();
		out.print(gson.toJson(clients));
		
	}
	
	/**
	 * Prints the modules attached to site TRASFE with their descriptions as a trasferts array plus
	 * totaltrasfert; a failure sets status 500 and still prints the partial list.
	 */
	public void processGetComboTrasferts(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		
		String sql=null;
		String id=null;
		String trasf=null;
		
		CombotrasfertElements trasferts=new CombotrasfertElements();
		
		try {
			con=ds.getConnection();
			stmt=con.createStatement();
			
			sql="SELECT smoduli.idmodulo, moduli.descrizione FROM public.smoduli, public.moduli " +
                "WHERE smoduli.idmodulo = moduli.idmodulo AND smoduli.idsito = 'TRASFE'";
			
			System.out.println(sql);
			
			rs=stmt.executeQuery(sql);
			
			while(rs.next()) {
				
				id=rs.getString("idmodulo");
				trasf=rs.getString("descrizione");
				CombotrasfertRecord ctr=new CombotrasfertRecord(id,trasf);
				
				trasferts.addRecord(ctr);
				
			}

		}
		catch(SQLException exc) {
			exc.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		finally {
			
			if(rs!=null) try { rs.close(); } catch(Exception exc) { }
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) { }
			if(con!=null) try { con.close(); } catch(Exception exc) { }
			
		}

		Gson gson=new Gson();
		out.print(gson.toJson(trasferts));
		
	}
	
	/**
	 * Returns 't' only for exactly "true" (case matters) and 'f' for any other string; a null
	 * argument throws NullPointerException.
	 */
	public char truefalse(String s){
		
		return s.equals("true") ? 't' : 'f';
		
	}
	
	public void processSaveReport(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con=null;
		Statement stmt=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		
		String sql=null;
		String idpagamento=null;
		String fdescrizione=null; 
		String findirizzo=null; 
		String fcap=null; 
		String fcitta=null; 
		String fprovincia=null; 
		BigDecimal prezzo=null; 
		BigDecimal maggiorazione=null; 
		// Holds -100, not 100, so dividing a surcharge percentage by it yields a negative
		// fraction.
		BigDecimal bd0=new BigDecimal("0"); 
		BigDecimal bd100=new BigDecimal("-100"); 
		String idsito=null; 
		String iddocumento=null;
		String idagenzia=null;
		
		// clreal is the client key for the clienti and siti lookups and the document, clstat is
		// stored as idclistat, and al must have at least 7 characters because its characters 0-3
		// become the year and 5-6 the month, as in a YYYY-MM-DD string.
		String clreal=request.getParameter("clreal");
		String clstat=request.getParameter("clstat");
		String trftrasf=request.getParameter("trftrasf");
		String dal=request.getParameter("dal");
		String al=request.getParameter("al");
		String tot=request.getParameter("tot");
		request.getParameter("gg");
		String desc=request.getParameter("desc");
		String note=request.getParameter("note");
		String riferimento=request.getParameter("riferimento");
		String trasferta=request.getParameter("trasferta");
		String firma=request.getParameter("firma");
		
		ArrayList<String> idtariffe=new ArrayList<String>();
		ArrayList<String> ore=new ArrayList<String>();
		ArrayList<Boolean> checkb=new ArrayList<Boolean>();
		ArrayList<Tariffa> tariffe;
		tariffe=new ArrayList<Tariffa>();
		
		// Reads indexed triples idtariffeN, oreN, checkN from N=0 until the first missing
		// idtariffeN; checkN counts as true only for "true" in any case, so a missing one is
		// false.
		int counter1=0;
		while(request.getParameter("idtariffe"+counter1)!=null) {
			idtariffe.add(request.getParameter("idtariffe"+counter1));
			ore.add(request.getParameter("ore"+counter1));
			checkb.add(Boolean.valueOf(request.getParameter("check"+counter1)));
			counter1++;
		}
		
		boolean retval=true;
		String msg="";
		
		try {
			con=ds.getConnection();
			stmt=con.createStatement();
			
			// With auto-commit off, header, lines, splits and totals become visible together at
			// commit, or are all undone by the rollback in the catch.
			con.setAutoCommit(false);
			sql="SELECT idpagamento, fdescrizione, findirizzo, fcap, fcitta, fprovincia " +
					"FROM clienti WHERE idcliente = ?";
			
			System.out.println(sql);
			
			pstmt=con.prepareStatement(sql);
			pstmt.setString(1,clreal);
			rs=pstmt.executeQuery();
			
			// If the client has no row, the getString calls throw and the whole save rolls back.
			rs.next();
			idpagamento = rs.getString("idpagamento");
			fdescrizione = rs.getString("fdescrizione");
			findirizzo = rs.getString("findirizzo");
			fcap = rs.getString("fcap");
			fcitta = rs.getString("fcitta");
			fprovincia = rs.getString("fprovincia");
			
			rs.close();
			pstmt.close();
			
			sql="";
			
			// The PostgreSQL sequence value becomes the document id shared by the header and every
			// line, and it is consumed even if the transaction later rolls back.
			sql="SELECT NEXTVAL('seq_rapportini') AS iddocumento";
			
			System.out.println(sql);
			
			rs=stmt.executeQuery(sql);
			
			rs.next();
			
			iddocumento = rs.getString("iddocumento");
						
			// Agency "001" applies only when clreal is "2" and clstat is not "2"; every other case
			// gets "999".
			if (clreal.equals("2") && !clstat.equals("2")) idagenzia = "001"; else idagenzia = "999";
			
			rs.close();
			
			sql="";
			
			// The totals start at zero and are overwritten by the final UPDATE; riferimento fills
			// both riferimenti and campagna, and notespfatt receives the billing name, street, and
			// postcode, city and province on three lines, where a null part is written as the text
			// "null".
			sql = "INSERT INTO documenti (idtipodocumento,anno,iddocumento,datadocumento,idcliente,idagente,idagenzia,totlordo,totsconto,totnetto, "+
				  "scontoagz,totnettissimo,idpagamento,riferimenti,note,campagna,idaliquota,idclistat,notespfatt,iddivisa, "+
				  "cambio,idtrattamento,idservizio,descrizione) "+
				  " VALUES ('C', ?, ?, "+
				  "?, ?, "+
				  "'999', ?, "+
				  "0, 0, 0,"+
				  " 0, 0, ?, ?, "+
				  "?, ?,"+
				  "'020', ?, ?, "+
				  "'EUR',"+
				  " 1,'01','CONTR', ?)";
			
				  System.out.println(sql);
			
				  pstmt=con.prepareStatement(sql);
				  // Types.OTHER sends each string without a declared type, so the server converts
				  // it to the column's type.
				  pstmt.setObject(1,al.substring(0, 4),Types.OTHER);
				  pstmt.setObject(2,iddocumento,Types.OTHER);
				  pstmt.setObject(3,al,Types.OTHER);
				  pstmt.setObject(4,clreal,Types.OTHER);
				  pstmt.setObject(5,idagenzia,Types.OTHER);
				  pstmt.setObject(6,idpagamento,Types.OTHER);
				  pstmt.setObject(7,riferimento,Types.OTHER);
				  pstmt.setObject(8,note,Types.OTHER);
				  pstmt.setObject(9,riferimento,Types.OTHER);
				  pstmt.setObject(10,clstat,Types.OTHER);
				  pstmt.setObject(11,fdescrizione + "\n" + findirizzo + "\n" + fcap + " " + fcitta + " " + fprovincia,Types.OTHER);
				  pstmt.setObject(12,desc,Types.OTHER);
				  pstmt.executeUpdate();
				  pstmt.close();
				  
				  BigDecimal sumtotlordo=new BigDecimal(0);
				  sumtotlordo.setScale(5);
				  
				  BigDecimal sumtotsconto=new BigDecimal(0);
				  sumtotsconto.setScale(5);
				  
				  BigDecimal sumtotnetto=new BigDecimal(0);
				  sumtotnetto.setScale(5);
				  
				  // Only the first matching site row is used. An unmatched tariff still adds a
				  // blank entry, which keeps later tariffs in their report slot and is skipped
				  // when pricing.
				  for(int i=0;i<idtariffe.size();i++){
					
					sql="";
					  
					sql = "SELECT smoduli.prezzo, siti.maggiorazione, siti.idsito, moduli.descrizione, moduli.classetariffa   FROM public.siti, public.smoduli, public.moduli "+
					     							"WHERE siti.idsito = smoduli.idsito AND smoduli.idmodulo = moduli.idmodulo AND siti.idanagrafica = ? AND "+
					     							"smoduli.idmodulo = ?";
					
					System.out.println(sql);
					
					pstmt=con.prepareStatement(sql);
					pstmt.setString(1,clreal);
					pstmt.setString(2,idtariffe.get(i));
					rs=pstmt.executeQuery();
					
					prezzo=bd0;
					maggiorazione=bd0;
					idsito="";
					
					if(rs.next()){ 

						prezzo=rs.getBigDecimal("prezzo");
						maggiorazione=rs.getBigDecimal("maggiorazione");
						idsito=rs.getString("idsito");
						
 						Tariffa tff=new Tariffa(idsito,idtariffe.get(i),rs.getString("descrizione"),rs.getString("classetariffa"),ore.get(i),checkb.get(i).booleanValue(),maggiorazione,prezzo);                                                                                                     
						tariffe.add(tff);
						
					}
					
					else{
						
						Tariffa tff=new Tariffa("","","","","",false,bd0,bd0);                                                                                                     
						tariffe.add(tff);						
						
					}
					
					rs.close();
					pstmt.close();
					
				}
				
			 	// The travel entry is always appended last, matched or not; it takes its hours
			 	// from the trasferta parameter, class "T", and never gets a surcharge.
			 	sql = "SELECT moduli.descrizione, smoduli.prezzo  FROM public.smoduli, public.moduli WHERE smoduli.idmodulo = moduli.idmodulo AND smoduli.idsito = 'TRASFE' "+
					  "AND smoduli.idmodulo = ?";
				
				  System.out.println(sql);
			
				  pstmt=con.prepareStatement(sql);
				  pstmt.setString(1,trftrasf);
				  rs=pstmt.executeQuery();
					
				  prezzo=bd0;
				  maggiorazione=bd0;
				  idsito="";
					
				  if(rs.next()){

					  prezzo=rs.getBigDecimal("prezzo");
					  maggiorazione=bd0;
					  idsito="TRASFE";
						
					  Tariffa tff=new Tariffa(idsito,trftrasf,rs.getString("descrizione"),"T",trasferta,false,maggiorazione,prezzo); 
					  
					  tariffe.add(tff);
									  
				  }
				  else{
						
					  Tariffa tff=new Tariffa("","","","","",false,bd0,bd0);    
					  
					  tariffe.add(tff);		
					
				  }
					
				  rs.close();
				  pstmt.close();
						
				  for(int i=0;i<tariffe.size();i++) {
					
					Tariffa tff=tariffe.get(i);
					if(tff.idsito.equals("")) continue; // a tariff not found (e.g. no travel) only fills its line of the report
					
					// A missing or non-numeric hours value throws here and rolls back the whole
					// save.
					BigDecimal hour=new BigDecimal(tff.ore);
					hour.setScale(5, RoundingMode.HALF_UP);
					
					// The surcharge applies only when the entry's check flag is set; e.g.
					// maggiorazione 20 gives maggmult -0.2, so a gross of 150 gets totsconto -30
					// and totnetto 150 - (-30) = 180.
					BigDecimal maggmult=tff.extra ? tff.maggiorazione.divide(bd100) : bd0;
					
					BigDecimal totlordo=tff.prezzo.multiply(hour);
					totlordo.setScale(5, RoundingMode.HALF_UP);
					
					BigDecimal totsconto=totlordo.multiply(maggmult);
					
					BigDecimal totnetto=totlordo.subtract(totsconto);
					
					sql="";
					
					// Each priced entry writes a righe row and then splitfatt and splitcomp rows
					// with the same idriga, net value and quantity, assigned to al's year and
					// month.
					sql = "INSERT INTO righe (idtipodocumento, anno,iddocumento,idriga,datainizio,datafine,idgestore,idsito,idmodulo, "+
						   "idformato,prezzo,quantita,totlordo,psconto,totsconto,totnetto,idservizio) VALUES "+
						   "('C', ?, ?, '"+(i+1)+"', ?, ?,"+
						   "'000001', ?, ?,"+
						   " '1', ?, ?, ?, ?, ?, ?, "+
						   "'CONTR'"+
						   ")";
				
					System.out.println(sql);
						
					pstmt=con.prepareStatement(sql);
					pstmt.setObject(1,al.substring(0, 4),Types.OTHER);
					pstmt.setObject(2,iddocumento,Types.OTHER);
					pstmt.setObject(3,String.valueOf(dal),Types.OTHER);
					pstmt.setObject(4,al,Types.OTHER);
					pstmt.setObject(5,tff.idsito,Types.OTHER);
					pstmt.setObject(6,tff.idtariffa,Types.OTHER);
					pstmt.setBigDecimal(7,tff.prezzo);
					pstmt.setBigDecimal(8,hour);
					pstmt.setBigDecimal(9,totlordo);
					pstmt.setBigDecimal(10,maggmult);
					pstmt.setBigDecimal(11,totsconto);
					pstmt.setBigDecimal(12,totnetto);
				  	pstmt.executeUpdate();
				  	pstmt.close();
				  	
				  	// Running sums over priced entries only; they become the header totals below.
				  	sumtotlordo=sumtotlordo.add(totlordo);
					
				  	sumtotsconto=sumtotsconto.add(totsconto);
					  
				  	sumtotnetto=sumtotnetto.add(totnetto);
					 
				  	sql="";
					  
				  	sql="INSERT INTO splitfatt(idtipodocumento, anno, iddocumento, idriga, annosplit, mesesplit, "+
					"valore, quantita, idservizio) VALUES ('C', ?, ?, "+(i+1)+", ?, ?, "+
					"?, ?, '"+
					"CONTR')";
					
				  	System.out.println(sql);
					
				  	pstmt=con.prepareStatement(sql);
				  	pstmt.setObject(1,al.substring(0, 4),Types.OTHER);
				  	pstmt.setObject(2,iddocumento,Types.OTHER);
				  	pstmt.setObject(3,al.substring(0, 4),Types.OTHER);
				  	pstmt.setObject(4,al.substring(5, 7),Types.OTHER);
				  	pstmt.setBigDecimal(5,totnetto);
				  	pstmt.setBigDecimal(6,hour);
				  	pstmt.executeUpdate();
				  	pstmt.close();
					
				  	sql="";
					  
				  	sql="INSERT INTO splitcomp(idtipodocumento, anno, iddocumento, idriga, annosplit, mesesplit, "+
					"valore, quantita, idservizio) VALUES ('C', ?, ?, "+(i+1)+", ?, ?, "+
					"?, ?, '"+
					"CONTR')";
					
					System.out.println(sql);
					
					pstmt=con.prepareStatement(sql);
					pstmt.setObject(1,al.substring(0, 4),Types.OTHER);
					pstmt.setObject(2,iddocumento,Types.OTHER);
					pstmt.setObject(3,al.substring(0, 4),Types.OTHER);
					pstmt.setObject(4,al.substring(5, 7),Types.OTHER);
					pstmt.setBigDecimal(5,totnetto);
					pstmt.setBigDecimal(6,hour);
					pstmt.executeUpdate();
					pstmt.close();
				  
				  }
				  
				  sql="";
				  
				  // Finds the header by service, type, year and id; totnettissimo is set equal to
				  // totnetto, and the commit follows only after this update succeeds.
				  sql="UPDATE documenti SET totlordo = ?,totsconto= ?,totnetto= ?,"+
				  "totnettissimo= ? WHERE "+
				  "idservizio = 'CONTR' AND idtipodocumento = 'C' AND "+
				  "anno = ? AND"+ 
				  " iddocumento = ?";
				  
				  System.out.println(sql);
				  
				  pstmt=con.prepareStatement(sql);
				  pstmt.setBigDecimal(1,sumtotlordo);
				  pstmt.setBigDecimal(2,sumtotsconto);
				  pstmt.setBigDecimal(3,sumtotnetto);
				  pstmt.setBigDecimal(4,sumtotnetto);
				  pstmt.setObject(5,al.substring(0, 4),Types.OTHER);
				  pstmt.setObject(6,iddocumento,Types.OTHER);
				  pstmt.executeUpdate();
				  con.commit();
					  
				
		}
		
		catch(Exception exc) {
			
			// Any failure sets retval false, uses the exception message as msg, and rolls back;
			// the template below is still rendered from whatever values were read.
			exc.printStackTrace();
			retval=false;
			msg=exc.getMessage();
			if(con!=null) try { con.rollback(); } catch(Exception ex) { }
			
		}
		
		finally {
			
			if(rs!=null) try { rs.close(); } catch(Exception exc) { }
			if(pstmt!=null) try { pstmt.close(); } catch(Exception exc) { }
			if(stmt!=null) try { stmt.close(); } catch(Exception exc) { }
			// Restores auto-commit before closing, so the connection is not handed back in
			// manual-commit mode.
			if(con!=null) try { con.setAutoCommit(true); } catch(Exception exc) { }
			if(con!=null) try { con.close(); } catch(Exception exc) { }
			
		}		
		
		TextTemplate tt=new TextTemplate(this.getClass().getResourceAsStream("modello-rapportino.html"));
		
		tt.setVar("descrizionecliente",fdescrizione);
		tt.setVar("viacliente",findirizzo);
		tt.setVar("luogocliente",fcitta);
		tt.setVar("iddocumento",iddocumento);
		
		// Slots are filled in tariffe order, travel last; the next loop blanks the rest up to slot
		// 13, e.g. three tariffs plus travel fill 1-4 and blank 5-13.
		for(int i=0;i<tariffe.size();i++) {
			
			tt.setVar("tariffa"+(i+1),tariffe.get(i).descrizione);
			tt.setVar("cl"+(i+1),tariffe.get(i).classe);
			tt.setVar("ore"+(i+1),tariffe.get(i).ore);
			
		}
		
		for(int i=tariffe.size();i<=12; i++) {
			
			tt.setVar("tariffa"+(i+1),"");
			tt.setVar("cl"+(i+1),"");
			tt.setVar("ore"+(i+1),"");
			
		}
		
		// Each line of desc fills descrizione1, descrizione2 and so on; the loop after it blanks
		// the remaining slots up to 12.
		BufferedReader br=new BufferedReader(new StringReader(desc));
		String line=null;
		int lc=1;
		
		try {
			
			while((line=br.readLine())!=null) {
			
				tt.setVar("descrizione"+lc,line);
				lc++;
			
			}
		
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		
		for(int i=lc;i<=12;i++) {
			
			tt.setVar("descrizione"+i,"");
			
		}
			
		tt.setVar("totore",tot);
		tt.setVar("trasf",trasferta);
		tt.setVar("data",al);
		
		// The first 100 characters go to note1 and the rest, of any length, to note2, so 130
		// characters split into 100 and 30.
		if(note.length()>100) {
			
			tt.setVar("note1",note.substring(0,100));
			tt.setVar("note2",note.substring(100));
			
		}
			
		else {
			
			tt.setVar("note1",note);
			tt.setVar("note2","");
			
		}
		
		// Only the exact string "true" embeds the image; it loads through a GetSignature service
		// URL rather than being inlined.
		if(firma.equals("true")){
			
			tt.setVar("firma","<img src='ServiceRequest?service=sis&action=GetSignature&nowriter=true'>");
			
		}
			
		else {
			
			tt.setVar("firma","");
			
		}
      
        String html=tt.parseTetmplate();
		Report risposta=new Report(retval,msg,html);
		Gson gson=new Gson();
        out.print(gson.toJson(risposta));
	
	}
	
	/**
	 * Carries the rendered report HTML next to the success flag and message handled by JsonResult,
	 * so one JSON object reports both outcome and document.
	 */
	class Report extends JsonResult {
		
		String html;
		
		Report(boolean retval,String msg,String html) {
			
			super(retval,msg);
			this.html=html;
			
		}
		
	}		
	
	class ComboClientRecord {
		
		String id;
		String descrizione;
		
		ComboClientRecord(String id,String descrizione) {
			
			this.id=id;
			this.descrizione=descrizione;
			
		}
		
	}
	
	/**
	 * totalCount counts records added through addRecord, which is how the handlers fill the list.
	 */
	class ComboClientElements {
		
		ArrayList<ComboClientRecord> clients;
		int totalCount=0;
		
		ComboClientElements() {
			
			clients=new ArrayList<ComboClientRecord>();
			
		}
		
		void addRecord(ComboClientRecord cr) {
			
			clients.add(cr);
			totalCount++;
			
		}
		
	}
	
	class CombotrasfertRecord {
		
		String id;
		String trasfert;
		
		CombotrasfertRecord(String id,String trasf) {
			
			this.id=id;
			this.trasfert=trasf;
			
		}
		
	}
	
	class CombotrasfertElements {
		
		ArrayList<CombotrasfertRecord> trasferts;
		int totaltrasfert=0;
		
		CombotrasfertElements() {
			
			trasferts=new ArrayList<CombotrasfertRecord>();
			
		}
		
		void addRecord(CombotrasfertRecord tr) {
			
			trasferts.add(tr);
			totaltrasfert++;
			
		}
		
	}
											
	/**
	 * One report line. An empty idsito marks an unmatched placeholder that is shown but never
	 * priced, extra decides whether the site surcharge applies, and ore stays text until pricing
	 * parses it.
	 */
	class Tariffa {
		
		String idtariffa;
		String descrizione;
		String classe;
		String ore;
		boolean extra;
		BigDecimal maggiorazione;
		BigDecimal prezzo;
		String idsito;
		
		Tariffa(String idsito,String idtariffa,String descrizione,String classe,String ore,boolean extra,BigDecimal maggiorazione,BigDecimal prezzo){
			
			this.idsito=idsito;
			this.idtariffa=idtariffa;
			this.descrizione=descrizione;
			this.classe=classe;
			this.ore=ore;
			this.extra=extra;
			this.maggiorazione=maggiorazione;
			this.prezzo=prezzo;
			
		}
		
	}	
	
	
	/**
	 * Scans the multipart request, stopping at the first file element with a non-empty name, and
	 * moves it to <webtop.images>/<user>_signature.jpg, replacing any earlier file. If no such
	 * element exists, element is null, the rename throws, and the failure reply is printed.
	 */
	public void processUploadSignature(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	
		String sout=null;
		
		try {
			
			MultipartIterator iterator=new MultipartIterator(request,65536,wtd.getMaxAttachmentSize(),env.getAttachDir());
			MultipartElement element=null;
			
			while((element=iterator.getNextElement())!=null) {
				
				if((element.isFile())&&(element.getFileName()!=null)&&(element.getFileName().length()>0)) {
					
					break;
					
				}
				
			}
			
			File newfile=new File(env.getWebTopDomain().getSetting("webtop.images")+"/"+env.getUserProfile().getUser()+"_signature.jpg");
			
			if(newfile.exists()) {
				
				newfile.delete();
				
			}
			
			// renameTo returns false rather than throwing, so its result is turned into an
			// exception to reach the failure reply.
			if(!element.getFile().renameTo(newfile)) throw new Exception("Signature file not stored");
			sout="{success: true, result: null, id: 'id', jsonrpc: '2.0' }";
			
		}
		catch(Exception exc) {
			exc.printStackTrace();
			sout="{success: false, result: null, id: 'id', jsonrpc: '2.0' }";
		}
		
		out.print(sout);
		
	}
	
	/**
	 * Streams the current user's signature file in 64 KiB chunks as image/jpeg. A missing file
	 * throws after the headers are set and is only printed, so the body stays empty.
	 */
	public void processGetSignature(HttpServletRequest request, HttpServletResponse response) {
	
		try {
			
			String ctype="image/jpeg";
			String fname=env.getUserProfile().getUser()+"_signature.jpg";
			
			response.setContentType(ctype);
			response.setHeader("Content-Disposition","filename=\""+fname+"\"");
			
			File newfile=new File(env.getWebTopDomain().getSetting("webtop.images")+"/"+fname);
			
			InputStream is=new FileInputStream(newfile);
			try {
			OutputStream out=response.getOutputStream();
			
			byte[] b=new byte[65536];
			int len=0;
			
			while((len=is.read(b))!=-1) {
				
				out.write(b,0,len);
				
			}
			
			out.flush();
			out.close();
			}
			finally {
				// The input file is closed even when writing to the response fails.
				is.close();
			}
			
		}
		
		catch(Exception exc) {
			
			exc.printStackTrace();
			
		}
		
	}
	
}
