/*
 * Tests the "sis" and "xstorage" report services on tables in the test database. setUp empties
 * nine tables, then seeds three parties, a development, a support and a travel rate, a site for
 * client C1 and that client's address. The report tests post a timesheet, read the report number
 * from the returned HTML, then check the stored totals and rows for that document. The remaining
 * tests cover the client and travel combos and a signature round trip through the domain's image
 * folder.
 */
package com.evvivio.webtop.sis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The services "sis" and "xstorage" on the "sis" data source (the test database) with a small price list. */
class SisServiceTest {

	static TestSupport.Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// Document, row and split tables are emptied too, so the totals read back belong to
			// this run's reports.
			for (String t : new String[] {"anagrafica", "moduli", "siti", "smoduli", "clienti", "documenti", "righe", "splitfatt", "splitcomp"}) {
				st.executeUpdate("DELETE FROM " + t);
			}
			// Of these three parties, GetComboClients returns two, with "Alfa Spa" first.
			st.executeUpdate("INSERT INTO anagrafica VALUES ('C1','Beta Srl','C'), ('E1','Alfa Spa','E'), ('F1','Gamma','F')");
			st.executeUpdate("INSERT INTO moduli VALUES ('M1','Sviluppo','A'), ('M2','Assistenza','B'), ('T1','Trasferta Milano','T')");
			// Site S1 belongs to client C1 and carries the 10% surcharge that saveReport expects.
			st.executeUpdate("INSERT INTO siti VALUES ('S1','C1',10)");
			// These hourly rates are 50 for M1, 40 for M2 and 30 for travel T1; the expected
			// totals are built from them.
			st.executeUpdate("INSERT INTO smoduli VALUES ('M1','S1',50), ('M2','S1',40), ('T1','TRASFE',30)");
			st.executeUpdate("INSERT INTO clienti VALUES ('C1','P01','Beta Srl','Via Roma 1','20100','Milano','MI')");
		}
		admin = TestSupport.login("admin@demo", "admin");
	}

	static JsonObject json(String service, String action, String... params) throws Exception {
		HttpResponse<String> r = admin.call(service, action, params);
		assertEquals(200, r.statusCode(), r.body());
		return JsonParser.parseString(r.body()).getAsJsonObject();
	}

	/**
	 * Appends the document filter to the given query and returns the first column of the first
	 * row.
	 */
	static BigDecimal total(String sql, int iddocumento) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery(sql + " WHERE iddocumento = " + iddocumento);
			rs.next();
			return rs.getBigDecimal(1);
		}
	}

	@Test
	void combos() throws Exception {
		JsonObject clients = json("sis", "GetComboClients");
		assertEquals(2, clients.get("totalCount").getAsInt());
		assertEquals("Alfa Spa", clients.getAsJsonArray("clients").get(0).getAsJsonObject().get("descrizione").getAsString());
		// The ST variant returns the same clients and the same count.
		assertEquals(clients, json("sis", "GetComboClientsST"));
		assertEquals("{\"trasferts\":[{\"id\":\"T1\",\"trasfert\":\"Trasferta Milano\"}],\"totaltrasfert\":1}",
				json("sis", "GetComboTrasferts").toString());
	}

	/** Sis: 6 hours of M1 with the site's 10% surcharge, 4 of M2 without, 2 of travel T1. */
	@Test
	void saveReport() throws Exception {
		// Expected net: M1 6 x 50 = 300 plus 10% (30), M2 4 x 40 = 160 with no surcharge, travel 2
		// x 30 = 60, for 550 in all.
		JsonObject r = json("sis", "SaveReport", "clreal", "C1", "clstat", "C1", "trftrasf", "T1", "dal", "2024-05-02", "al", "2024-05-31",
				"tot", "10", "gg", "2", "desc", "Analisi\nCollaudo", "note", "nessuna", "riferimento", "R1", "trasferta", "2", "firma", "true",
				"idtariffe0", "M1", "ore0", "6", "check0", "true", "idtariffe1", "M2", "ore1", "4", "check1", "false");
		assertTrue(r.get("success").getAsBoolean(), r.toString());
		String html = r.get("html").getAsString();
		assertTrue(html.contains("Beta Srl<br>Via Roma 1<br>Milano") && html.contains("<td>Trasferta Milano</td><td>T</td><td align=\"right\">2</td>")
				&& html.contains("<td>Collaudo</td>") && html.contains("service=sis&action=GetSignature"), html);
		// The report number is taken from the title, which ends with the report's end date.
		int id = Integer.parseInt(html.replaceAll("(?s).*Rapportino di intervento n\\. (\\d+) del 2024-05-31.*", "$1"));
		assertEquals(0, new BigDecimal("550").compareTo(total("SELECT totnetto FROM documenti", id)));
		// The surcharge is stored as a negative discount of 30, 10% of M1's 300.
		assertEquals(0, new BigDecimal("-30").compareTo(total("SELECT totsconto FROM documenti", id)));
		assertEquals(0, new BigDecimal("550").compareTo(total("SELECT sum(valore) FROM splitcomp", id)));
		// One row each for M1, M2 and travel.
		assertEquals(0, new BigDecimal("3").compareTo(total("SELECT count(*) FROM righe", id)));
	}

	/** XStorage builds its SQL as text and escapes the report: quotes and markup in the values, no travel. */
	@Test
	void saveReportXStorage() throws Exception {
		JsonObject r = json("xstorage", "SaveReport", "clreal", "C1", "clstat", "C1", "trftrasf", "", "dal", "2024-06-03", "al", "2024-06-04",
				"tot", "3", "gg", "1", "desc", "Rete <LAN> & Wi-Fi", "note", "dell'ufficio", "riferimento", "O'Brien", "trasferta", "", "firma", "true",
				"idtariffe0", "M2", "ore0", "3", "check0", "false");
		assertTrue(r.get("success").getAsBoolean(), r.toString());
		String html = r.get("html").getAsString();
		// Angle brackets, ampersand and apostrophe in the values come back as HTML entities.
		assertTrue(html.contains("Rete &lt;LAN&gt; &amp; Wi-Fi") && html.contains("dell&#39;ufficio")
				&& html.contains("service=xstorage&action=GetSignature"), html);
		int id = Integer.parseInt(html.replaceAll("(?s).*Rapportino di intervento n\\. (\\d+) del 2024-06-04.*", "$1"));
		// Expected net: 3 hours of M2 at 40, with no surcharge and no travel, is 120, in a single
		// row.
		assertEquals(0, new BigDecimal("120").compareTo(total("SELECT totnetto FROM documenti", id)));
		assertEquals(0, BigDecimal.ONE.compareTo(total("SELECT count(*) FROM righe", id)));
	}

	@Test
	void signature() throws Exception {
		Path images = Files.createTempDirectory("images");
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// The domain's image folder setting decides where the uploaded signature is stored.
			st.executeUpdate("UPDATE domainsettings SET value = '" + images + "' WHERE iddomain = 'demo' AND idsetting = 'webtop.images'");
		}
		HttpResponse<String> up = admin.upload("sis", "UploadSignature", "firma.jpg", "JFIF signature".getBytes(StandardCharsets.UTF_8));
		// The upload's reply is checked as text, not parsed as JSON.
		assertTrue(up.body().contains("success: true"), up.body());
		// The file is named after the user's login, admin.
		assertEquals("JFIF signature", Files.readString(images.resolve("admin_signature.jpg")));
		HttpResponse<String> get = admin.call("sis", "GetSignature", "nowriter", "true");
		assertEquals("JFIF signature", get.body());
		assertEquals("image/jpeg", get.headers().firstValue("Content-Type").orElse(""));
	}
}
