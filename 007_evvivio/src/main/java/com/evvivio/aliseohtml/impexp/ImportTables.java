package com.evvivio.aliseohtml.impexp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

public class ImportTables {
	/**
	 * Each row holds an Importer class name in this package, a file name used under both path
	 * prefixes, and a target table. Files are imported in this order.
	 */
	static String importers[][] = {
		{"ImportDitte", "ditte.txt", "ALISEO_DITTE"},
		{"ImportClientiAgenti", "cli_agenti.txt", "ALISEO_CLIENTI_AGENTI"},
		{"ImportClientiAgentiDocumenti", "cli_agenti_documenti.txt", "ALISEO_CLIENTI_AGENTI_DOCUMENTI"},
		{"ImportClientiCategorie", "cli_categorie.txt", "ALISEO_CLIENTI_CATEGORIE"},
		{"ImportClientiCategorieDocumenti", "cli_categorie_documenti.txt", "ALISEO_CLIENTI_CATEGORIE_DOCUMENTI"},
		{"ImportClienti", "cli_clienti.txt", "ALISEO_CLIENTI"},
		{"ImportClientiDocumenti", "cli_clienti_documenti.txt", "ALISEO_CLIENTI_DOCUMENTI"},
		{"ImportClientiZone", "cli_zone.txt", "ALISEO_CLIENTI_ZONE"},
		{"ImportClientiZoneDocumenti", "cli_zone_documenti.txt", "ALISEO_CLIENTI_ZONE_DOCUMENTI"},
		{"ImportFornitoriAgenti", "for_agenti.txt", "ALISEO_FORNITORI_AGENTI"},
		{"ImportFornitoriAgentiDocumenti", "for_agenti_documenti.txt", "ALISEO_FORNITORI_AGENTI_DOCUMENTI"},
		{"ImportFornitoriCategorie", "for_categorie.txt", "ALISEO_FORNITORI_CATEGORIE"},
		{"ImportFornitoriCategorieDocumenti", "for_categorie_documenti.txt", "ALISEO_FORNITORI_CATEGORIE_DOCUMENTI"},
		{"ImportFornitori", "for_fornitori.txt", "ALISEO_FORNITORI"},
		{"ImportFornitoriDocumenti", "for_fornitori_documenti.txt", "ALISEO_FORNITORI_DOCUMENTI"},
		{"ImportFornitoriZone", "for_zone.txt", "ALISEO_FORNITORI_ZONE"},
		{"ImportFornitoriZoneDocumenti", "for_zone_documenti.txt", "ALISEO_FORNITORI_ZONE_DOCUMENTI"},
	};
  
  
	/**
	 * Args are import path, save path, JDBC URL, user, password and domain. All imports share one
	 * transaction, which is rolled back on any exception.
	 */
	public static void main(String args[]) {
	
    if(args.length < 6) {
      System.err.println("Usage: java com.evvivio.aliseohtml.impexp.ImportTables [args]");
      System.err.println(" args: import-path-prefix save-path-prefix db-string user password webtopdomain");
      System.exit(0);
    }
		String imppath = args[0];
		String savepath = args[1];
    String db = args[2];
    String user = args[3];
    String password = args[4];
		String domain = args[5];
		// The prefixes are joined directly to file names, so each needs a trailing slash.
		if(!imppath.endsWith("/")) imppath += "/";
		if(!savepath.endsWith("/")) savepath += "/";
		
    Connection conn=null;
    byte buffer[] = new byte[4096];
    try {
      Class.forName("org.postgresql.Driver");
      String jdbcconn = db;
      conn = DriverManager.getConnection(jdbcconn, user, password);
      // Each table's delete and inserts are only committed together with every other table.
      conn.setAutoCommit(false);
			
			for (int i=0; i<importers.length; i++) {
				File file = new File(imppath + importers[i][1]);
				if (file.exists() && file.isFile()) {
					File oldfile = new File(savepath + importers[i][1]);
					boolean needUpdate = false;
					System.out.print("Checking " + importers[i][0] + "...");
					System.out.flush();
					// With no saved copy, the file is always imported.
					if (!oldfile.exists()) {
						needUpdate = true;
					} else {
						needUpdate = ImportTables.isDifferent(file, oldfile);
					}
					if (!needUpdate) {
						System.out.println("Ok!");
					} else {
						System.out.print("need update...");
						System.out.flush();
						FileInputStream fin = new FileInputStream(file);
						Importer importer = (Importer)Class.forName("com.evvivio.aliseohtml.impexp."+importers[i][0]).newInstance();
						BufferedReader in = new BufferedReader(new InputStreamReader(fin));
						importer.doImport(in, conn, importers[i][2], domain);
						in.close();
						System.out.println("...ok!");
					}
				}
			}
			// Saved copies are refreshed only after the commit. After a failure they stay old, so
			// the next run imports the same files again.
			conn.commit();
			for (int i=0; i<importers.length; i++) {
				File file = new File(imppath + importers[i][1]);
				if (file.exists() && file.isFile()) {
					File oldfile = new File(savepath + importers[i][1]);
					FileInputStream fin = new FileInputStream(file);
					FileOutputStream fout = new FileOutputStream(oldfile);
					int n = 0;
					// read returns -1 at end of file.
					while ((n = fin.read(buffer)) >= 0) {
						if (n > 0) fout.write(buffer, 0, n);
					}
					fin.close();
					fout.close();
				}
			}
			conn.commit();
			conn.close();
		} catch (Exception exc) {
	    System.out.println("error!");
			exc.printStackTrace();
			try {
				if (conn != null) conn.rollback();
			} catch (Exception exc2) {
				exc2.printStackTrace();
			}
		}
	}
	
  
  /**
   * Compares line by line. readLine drops line terminators, so "a\r\n" and "a\n" count as equal.
   * Extra lines in either file make the files differ.
   */
  public static boolean isDifferent(File file1, File file2) throws Exception {
    BufferedReader br1 = new BufferedReader(new InputStreamReader(new FileInputStream(file1)));
    FileInputStream fin2 = new FileInputStream(file2);
    BufferedReader br2 = new BufferedReader(new InputStreamReader(fin2));
    String line1, line2;
    boolean diff = false;
    while ((line1 = br1.readLine()) != null) {
      line2 = br2.readLine();
      if (line2 == null || !line2.equals(line1)) {
        diff = true;
        break;
      }
    }
    // the second file still has lines after the end of the first one
    if (line1 == null && br2.readLine() != null)
      diff = true;
    br1.close();
    br2.close();
    return diff;
  }
}
