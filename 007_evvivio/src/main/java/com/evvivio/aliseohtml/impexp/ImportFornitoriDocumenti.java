package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class ImportFornitoriDocumenti implements Importer {
	
	
	/**
	 * Replaces all rows of this domain in the table with one row per non-blank line. Fields are
	 * split on ';'. Fields two to four are read and dropped.
	 */
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception {
    int n = 0;
		String line=null;
    PreparedStatement del = conn.prepareStatement("DELETE FROM "+table+" WHERE IDDOMAIN=?");
    try {
    del.setString(1, iddomain);
    del.executeUpdate();
    } finally {
    del.close();
    }
    PreparedStatement stmt = conn.prepareStatement(
				"INSERT INTO "+table+" "+
					"(IDDOMAIN, IDDITTA, DESCRIZIONE, DOCUMENTO) "+
					"VALUES (?, ?, ?, ?)"
    );
    try {
		while ((line = in.readLine()) != null) {
      StringTokenizer st = ImportUtilities.tokenize(line);
      // A line made only of ';' has no tokens and is skipped.
      if (!st.hasMoreTokens()) continue;
			String idditta = st.nextToken().trim();
			st.nextToken().trim();
			st.nextToken().trim();
			st.nextToken().trim();
			String descrizione = st.nextToken().trim();
			String documento = st.nextToken().trim();
      // Keeps the path from the first "/html/" on, e.g. "x/html/a.pdf" becomes "/html/a.pdf". At
      // index 0 it is left as is.
      if(documento.indexOf("/html/") > 0) {
        documento = (documento.substring(documento.indexOf("/html/")));
      }
			
			stmt.setString(1, iddomain);
			stmt.setString(2, idditta);
			stmt.setString(3, descrizione);
			stmt.setString(4, documento);
			n += stmt.executeUpdate();
		}
    System.out.print("Inseriti "+n+" nuovi records");
    } finally {
    if (stmt != null) stmt.close();
    }
	}
}
