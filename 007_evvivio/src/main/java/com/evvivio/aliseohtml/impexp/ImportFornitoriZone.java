package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class ImportFornitoriZone implements Importer {
	
	
	/**
	 * Deletes the domain's rows, then inserts one row per line. Fields one, three and four are
	 * used and the second is dropped.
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
					"(IDDOMAIN, IDDITTA, IDZONA, DESCRIZIONE) "+
					"VALUES (?, ?, ?, ?)"
    );
    try {
		while ((line = in.readLine()) != null) {
      StringTokenizer st = ImportUtilities.tokenize(line);
      // Blank or all-';' lines are skipped.
      if (!st.hasMoreTokens()) continue;
			String idditta = st.nextToken().trim();
			st.nextToken().trim();
			String idzona = st.nextToken().trim();
			String descrizione = st.nextToken().trim();
			
			stmt.setString(1, iddomain);
			stmt.setString(2, idditta);
			stmt.setString(3, idzona);
			stmt.setString(4, descrizione);
			n += stmt.executeUpdate();
		}
    System.out.print("Inseriti "+n+" nuovi records");
    } finally {
    if (stmt != null) stmt.close();
    }
	}
  
}
