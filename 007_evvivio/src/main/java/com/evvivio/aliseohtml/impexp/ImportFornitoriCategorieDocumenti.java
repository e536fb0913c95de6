/*
 * Rebuilds one domain's per-category supplier document list from semicolon-separated lines. After
 * the domain's rows are deleted, each line with tokens supplies company, category code,
 * description and a document path, and the path is trimmed to start at "/html/". Six tokens are
 * consumed per line, and fields 1 and 3 are overwritten by the read that follows them.
 */
package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * 
 * ASCII dei documenti per categoria (campi separati da ';')
 * 
 * 0 : ditta
 * 2 : categoria
 * 4 : descrizione
 * 5 : nome file
 * 
 */
public class ImportFornitoriCategorieDocumenti implements Importer {
	
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception {
	    int n = 0;
        
        String line = null;
        StringTokenizer st = null;
        String idditta = null;
	    String documento=null;
	    String descrizione=null;
	    String idcategoria=null;
	    Statement stmt = null;
        
        // Outside the try, so an exception here skips the finally block.
        stmt = conn.createStatement();
        try {
        // Svuoto preventivamente la tabella per il dominio
        stmt.executeUpdate("DELETE FROM "+table+" WHERE IDDOMAIN='"+iddomain+"'");
        while((line=in.readLine())!=null) {
            st = ImportUtilities.tokenize(line);
            if(!st.hasMoreTokens()) continue;
            
            idditta = ImportUtilities.escape(st.nextToken().trim());
            // Field 1 is consumed and replaced immediately by field 2, the category code.
            idcategoria=st.nextToken().trim();
            idcategoria=ImportUtilities.escape(st.nextToken().trim());
            // Field 3 is consumed here and replaced by field 4, the stored description.
            descrizione=st.nextToken().trim();
		    descrizione=ImportUtilities.escape(st.nextToken().trim());
		    documento=ImportUtilities.escape(st.nextToken().trim());
		    // Conservo solo il percorso a partire da /html/
		    if (documento.indexOf("/html/")>0) {
		    	 documento = documento.substring(documento.indexOf("/html/"));
		    }
		
            n+=stmt.executeUpdate("INSERT INTO "+table+" (IDDOMAIN, IDDITTA, IDCATEGORIA, DESCRIZIONE, DOCUMENTO) "+
            		"VALUES ("+
            		"'"+iddomain+"',"+
            		"'"+idditta+"',"+
            		"'"+idcategoria+"',"+
            		"'"+descrizione+"',"+
            		"'"+documento+"' "+
            		")");

        }
        // print writes the count with no trailing line break.
        System.out.print("Inseriti "+n+" nuovi records");
        } finally {
        if(stmt != null) stmt.close();
        }
	}
	
}
