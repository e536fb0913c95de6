/*
 * Runs the ERP table importer end to end against the test database and checks the rows it wrote
 * for domain imptest. The test copies the /aliseo test resources into a temporary import folder
 * and calls ImportTables.main with that folder, a save folder, the connection settings and the
 * domain. It then edits the folder between reruns to check that unchanged files are skipped and
 * that a bad file keeps a changed one from landing.
 */
package com.evvivio.aliseohtml.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvivio.TestSupport;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class ImportTablesTest {

	/** The shipped ERP files land in the domain's tables; only changed files, all in one transaction. */
	@Test
	void importsChangedFilesInOneTransaction() throws Exception {
		// Started first because the web application creates the schema on an empty database, and
		// the importer writes into those tables.
		TestSupport.webApp();
		Path imp = Files.createTempDirectory("aliseo-in"), save = Files.createTempDirectory("aliseo-save");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(getClass().getResource("/aliseo").toURI()))) {
			for (Path p : files) Files.copy(p, imp.resolve(p.getFileName()));
		}
		String[] args = {imp.toString(), save.toString(), System.getProperty("webtop.url"), System.getProperty("webtop.user"), System.getProperty("webtop.password"), "imptest"};
		ImportTables.main(args);
		// empty fields keep the later columns in place; for_zone_documenti.txt is read
		try (Connection con = TestSupport.dataSource().getConnection()) {
			assertEquals("K2", value(con, "SELECT idcategoria FROM aliseo_clienti WHERE iddomain='imptest' AND idditta='01' AND idcliente='C002'"));
			assertEquals("Catalogo", value(con, "SELECT descrizione FROM aliseo_clienti_documenti WHERE iddomain='imptest'"));
			assertEquals("Z9", value(con, "SELECT idzona FROM aliseo_fornitori_zone_documenti WHERE iddomain='imptest'"));
			// unchanged files are not imported again; a failing file rolls back the others; then the changed file lands
			String ditte = "SELECT count(*) FROM aliseo_ditte WHERE iddomain='imptest'";
			// The rows are removed directly, so the next run shows whether an unchanged ditte.txt
			// is imported again; the count must stay 0.
			con.createStatement().executeUpdate("DELETE FROM aliseo_ditte WHERE iddomain='imptest'");
			ImportTables.main(args);
			assertEquals("0", value(con, ditte));
			Files.writeString(imp.resolve("ditte.txt"), "01;Ditta Uno\n");
			// This cli_zone.txt has an empty second field, which the test expects to fail the run,
			// so the changed ditte.txt must not land either.
			Files.writeString(imp.resolve("cli_zone.txt"), "01;;Z1\n");
			ImportTables.main(args);
			assertEquals("0", value(con, ditte));
			// Restores the copy of cli_zone.txt that the importer kept in the save folder; the
			// next run then imports the changed ditte.txt, giving one row.
			Files.copy(save.resolve("cli_zone.txt"), imp.resolve("cli_zone.txt"), StandardCopyOption.REPLACE_EXISTING);
			ImportTables.main(args);
			assertEquals("1", value(con, ditte));
		}
	}

	private static String value(Connection con, String sql) throws Exception {
		try (ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
