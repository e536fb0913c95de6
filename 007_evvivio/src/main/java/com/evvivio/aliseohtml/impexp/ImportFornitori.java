/*
 * Loads a semicolon-separated supplier file into the given table for one domain. The domain's
 * existing rows are deleted first, then one row is inserted for each line that yields tokens. Ten
 * tokens are consumed per line: fields 0, 2, 3, 4, 6 and 8 are stored, and fields 1, 5, 7 and 9
 * are read only to advance the tokenizer.
 */
package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * 
 * ASCII del file fornitori (campi separati da ';')
 * 
 * 0 : ditta
 * 2 : codice fornitore
 * 3 : descrizione
 * 4 : agente
 * 6 : zona
 * 8 : categoria
 * gli altri campi vengono scartati
 * 
 */
public class ImportFornitori implements Importer {
	
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception {
	    int n = 0;
        
        String line = null;
        StringTokenizer st = null;
        String idditta = null;
        String idfornitore=null;
	    String descrizione=null;
	    String idagente=null;
	    String ragagente=null;
	    String idzona=null;
	    String ragzona=null;
	    String idcategoria=null;
	    String ragcategoria=null;
	    Statement stmt = null;
        
        // Created outside the try, so an exception here leaves the method before the finally
        // block.
        stmt = conn.createStatement();
        try {
        // Svuoto preventivamente la tabella per il dominio
        stmt.executeUpdate("DELETE FROM "+table+" WHERE IDDOMAIN='"+iddomain+"'");
        while((line=in.readLine())!=null) {
            st = ImportUtilities.tokenize(line);
            // Lines without tokens are skipped; any other line needs all ten tokens or nextToken
            // throws NoSuchElementException.
            if(!st.hasMoreTokens()) continue;
            
            idditta = ImportUtilities.escape(st.nextToken().trim());
            // Field 1 is read into ragagente only to skip it; the variable is overwritten with
            // field 5 below.
            ragagente=st.nextToken().trim();
            idfornitore=ImportUtilities.escape(st.nextToken().trim());
		    descrizione=ImportUtilities.escape(st.nextToken().trim());
		    idagente=ImportUtilities.escape(st.nextToken().trim());
		    ragagente=st.nextToken().trim();
		    idzona=ImportUtilities.escape(st.nextToken().trim());
		    ragzona=st.nextToken().trim();
		    idcategoria=ImportUtilities.escape(st.nextToken().trim());
		    // Field 9 is read but not inserted, so extra trailing fields beyond it are ignored.
		    ragcategoria=st.nextToken().trim();
            
            // table and iddomain are concatenated as passed in, and the other six values have gone
            // through ImportUtilities.escape.
            n+=stmt.executeUpdate("INSERT INTO "+table+" (IDDOMAIN, IDDITTA, IDFORNITORE, DESCRIZIONE, "+
            		"IDAGENTE, IDZONA, IDCATEGORIA) "+
            		"VALUES ("+
            		"'"+iddomain+"',"+
            		"'"+idditta+"',"+
            		"'"+idfornitore+"',"+
            		"'"+descrizione+"',"+
            		"'"+idagente+"',"+
            		"'"+idzona+"',"+
            		"'"+idcategoria+"' "+
            		")");

        }
        // The method does not commit or roll back, so persistence of the delete and the inserts
        // depends on the connection.
        System.out.print("Inseriti "+n+" nuovi records");
        } finally {
        if(stmt != null) stmt.close();
        }
	}
	
}
