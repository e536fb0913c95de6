package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class ImportFornitoriZoneDocumenti implements Importer {
	
	
	/**
	 * Rebuilds the domain's rows from ';'-separated lines. Fields one, three, five and six are
	 * used, and two and four are dropped.
	 */
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception {
		int n = 0;
		String line=null;
		PreparedStatement del = conn.prepareStatement("DELETE FROM "+table+" WHERE IDDOMAIN=?");
		del.setString(1, iddomain);
		del.executeUpdate();
		del.close();
		PreparedStatement stmt = conn.prepareStatement(
				"INSERT INTO "+table+" "+
					"(IDDOMAIN, IDDITTA, IDZONA, DESCRIZIONE, DOCUMENTO) "+
					"VALUES (?, ?, ?, ?, ?)"
		);
		try {
		while ((line = in.readLine()) != null) {
			StringTokenizer st = ImportUtilities.tokenize(line);
			if (!st.hasMoreTokens()) continue;
			String idditta = st.nextToken().trim();
			st.nextToken().trim();
			String idzona = st.nextToken().trim();
			st.nextToken().trim();
			String descrizione = st.nextToken().trim();
			String documento = st.nextToken().trim();
			
			stmt.setString(1, iddomain);
			stmt.setString(2, idditta);
			stmt.setString(3, idzona);
			stmt.setString(4, descrizione);
			stmt.setString(5, documento);
			n += stmt.executeUpdate();
		}
		System.out.print("Inseriti "+n+" nuovi records");
		} finally {
		if (stmt != null) stmt.close();
		}
	}
	
}
