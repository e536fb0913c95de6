package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.sql.Connection;

public interface Importer {
	
	
	/**
	 * Receives the target table and domain id. The caller owns the connection and commits or rolls
	 * back.
	 */
	public void doImport(BufferedReader in, Connection conn, String table, String iddomain) throws Exception;
}
