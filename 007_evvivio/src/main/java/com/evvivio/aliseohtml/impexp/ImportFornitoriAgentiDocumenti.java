/*
 * Rebuilds one domain's per-agent supplier document list from semicolon-separated lines. The
 * domain's rows are deleted first. Each line with tokens then gives company, agent code,
 * description and a document path, and the path is shortened to start at "/html/". Six tokens are
 * read per line, with fields 1 and 3 read into nome only to skip them.
 */
package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * 
 * ASCII dei documenti per agente (campi separati da ';')
 * 
 * 0 : ditta
 * 2 : codice agente
 * 4 : descrizione
 * 5 : nome file
 * 
 */
public class ImportFornitoriAgentiDocumenti implements Importer {
	
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception {
	    int n = 0;
        
        String line = null;
        StringTokenizer st = null;
        String idditta = null;
	    String idagente=null;
	    String descrizione=null;
	    String nome=null;
	    String documento=null;
	    Statement stmt = null;
        
        stmt = conn.createStatement();
        try {
        // Svuoto preventivamente la tabella per il dominio
        stmt.executeUpdate("DELETE FROM "+table+" WHERE IDDOMAIN='"+iddomain+"'");
        while((line=in.readLine())!=null) {
            st = ImportUtilities.tokenize(line);
            // Blank lines are skipped; a line with fewer than six tokens throws
            // NoSuchElementException and ends the import.
            if(!st.hasMoreTokens()) continue;
            
            idditta = ImportUtilities.escape(st.nextToken().trim());
            nome=st.nextToken().trim();
		    idagente=ImportUtilities.escape(st.nextToken().trim());
 		    // Field 3 is skipped through nome so that the description comes from field 4.
 		    nome=st.nextToken().trim();
		    descrizione=ImportUtilities.escape(st.nextToken().trim());
		    documento=ImportUtilities.escape(st.nextToken().trim());
		    // Conservo solo il percorso a partire da /html/
		    if (documento.indexOf("/html/")>0) {
		    	 documento = documento.substring(documento.indexOf("/html/"));
		    }
		
            
            n+=stmt.executeUpdate("INSERT INTO "+table+" (IDDOMAIN, IDDITTA, IDAGENTE, DESCRIZIONE, DOCUMENTO) "+
            		"VALUES ("+
            		"'"+iddomain+"',"+
            		"'"+idditta+"',"+
            		"'"+idagente+"',"+
            		"'"+descrizione+"',"+
            		"'"+documento+"' "+
            		")");

        }
        // n is the sum of the insert update counts.
        System.out.print("Inseriti "+n+" nuovi records");
        } finally {
        // The statement is closed on every exit from the try; the connection is not.
        if(stmt != null) stmt.close();
        }
	}
	
}
