/*
 * Exercises the "ilpronto" service as an admin over HTTP against the alteaweb and sitebuilder
 * tables. setUp runs once: it empties the tables, seeds one fixed data set and points the
 * service's program settings at a record script that appends each call to calls.log in a temp
 * directory. All tests share that data and the admin client, and some of them change it. Each test
 * therefore restores or deletes what it adds, where later tests rely on the original state.
 * assertRecorded polls the log because the service starts its programs without waiting for them.
 */
package com.evvivio.webtop.ilpronto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service "ilpronto" on the shop's tables (schemas alteaweb and sitebuilder of the test database); the shop
 * host's programs are the stand-in stubs/ilpronto/record, writing to a temporary log.
 */
class IlProntoServiceTest {

	/**
	 * Set once in setUp. admin is the logged-in client every call uses; dir receives uploaded
	 * images, and log is the file the record script writes.
	 */
	static TestSupport.Client admin;
	static Path dir, log;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		dir = Files.createTempDirectory("ilpronto");
		log = dir.resolve("calls.log");
		// Prefix of every command setting: it sets ILPRONTO_STUB_LOG for the script and runs it,
		// e.g. ILPRONTO_STUB_LOG=/tmp/ilpronto1/calls.log sh stubs/ilpronto/record SendPassword
		// {0}.
		String rec = "ILPRONTO_STUB_LOG=" + log + " sh stubs/ilpronto/record ";
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// Every table the tests read is emptied, so rows left by earlier runs cannot change
			// counts or orderings.
			for (String t : new String[] {"ordiniweb", "dettaglioordiniweb", "clienti", "agenti", "destinatari", "users", "specialusers",
					"disegni_descrizione", "disegni_immagini", "disegni_disponibilita", "colori", "varianti_colore", "articoli",
					"superarticoli", "superarticoli_articoli"}) {
				st.executeUpdate("DELETE FROM alteaweb." + t);
			}
			st.executeUpdate("INSERT INTO alteaweb.agenti VALUES ('A1','Mario Rossi','Italia')");
			st.executeUpdate("INSERT INTO alteaweb.clienti VALUES ('C1','Bianchi Srl','A1','Via Po 3','Torino','TO','info@bianchi.example.com'),"
					+ " ('C2','Verdi Spa','A1','Via Dante 5','Milano','MI','info@verdi.example.com')");
			st.executeUpdate("INSERT INTO alteaweb.destinatari VALUES ('D1','A1','Magazzino Nord')");
			// W2 differs from W1 in its last columns, and webOrders checks that it stays out of
			// GetOrders.
			st.executeUpdate("INSERT INTO alteaweb.ordiniweb VALUES ('W1','A1','2024-05-02','A1','C1','D1','EUR','urgente','',0,'N'),"
					+ " ('W2','A1','2024-05-03','C1','C1','0','EUR','','',2,'S')");
			// Two rows of ART1 at 10.50 with quantities 2 and 3 give the expected order totals:
			// pezzi 5 and prezzi 5 × 10.50 = 52.50.
			st.executeUpdate("INSERT INTO alteaweb.dettaglioordiniweb VALUES ('W1','A1','U','P','D100','ART1','01','S','2','10.50',1),"
					+ " ('W1','A1','U','P','D100','ART1','01','M','3','10.50',2)");
			st.executeUpdate("INSERT INTO alteaweb.users VALUES ('C2','anna@verdi.example.com','x','Anna','anna@verdi.example.com',2)");
			st.executeUpdate("INSERT INTO alteaweb.disegni_disponibilita VALUES ('D100','01','S',5,3), ('D100','01','M',0,0)");
			st.executeUpdate("INSERT INTO alteaweb.disegni_descrizione VALUES ('D100','Polo','','Polo cotone')");
			st.executeUpdate("INSERT INTO alteaweb.disegni_immagini VALUES ('D100','01','N')");
			st.executeUpdate("INSERT INTO alteaweb.colori VALUES ('BL','Blu'), ('RS','Rosso')");
			st.executeUpdate("INSERT INTO alteaweb.varianti_colore VALUES ('D100','01','BL',NULL)");
			st.executeUpdate("INSERT INTO alteaweb.articoli VALUES ('ART1','Polo','S'), ('ART2','Camicia','S'), ('ART3','Vecchio','N')");
			// An upsert, so the settings hold these values whether or not the rows already exist
			// in the test database.
			PreparedStatement ps = con.prepareStatement("INSERT INTO settings (idsetting, value) VALUES (?, ?) ON CONFLICT (idsetting) DO UPDATE SET value = EXCLUDED.value");
			// temppath is a file URI of the temp directory. The service fills {0}, e.g. with the
			// stored image path that images() expects in the convert line.
			String[][] settings = {{"ilpronto.imagearchive.temppath", dir.toUri().toString()}, {"ilpronto.imageconverter.shell", "local://localhost"},
					{"ilpronto.imageconverter.shell.command", rec + "convert \"{0}\""}, {"ilpronto.sendpassword.command", rec + "SendPassword {0}"},
					{"ilpronto.convimages.command", rec + "convimages"}};
			for (String[] s : settings) {
				ps.setString(1, s[0]);
				ps.setString(2, s[1]);
				ps.executeUpdate();
			}
		}
		admin = TestSupport.login("admin@demo", "admin");
	}

	/**
	 * Only the HTTP status is checked here, because many actions return JavaScript-style text such
	 * as {result:'T'} rather than strict JSON.
	 */
	static String call(String action, String... params) throws Exception {
		HttpResponse<String> r = admin.call("ilpronto", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	static JsonObject json(String action, String... params) throws Exception {
		return JsonParser.parseString(call(action, params)).getAsJsonObject();
	}

	/**
	 * Fails unless the reply's success flag is true, then returns its data array.
	 */
	static JsonArray data(String action, String... params) throws Exception {
		JsonObject o = json(action, params);
		assertTrue(o.get("success").getAsBoolean(), o.toString());
		return o.getAsJsonArray("data");
	}

	/**
	 * Returns the first column of the first row, or null when the query finds nothing.
	 */
	static String query(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits for the stand-in's log to hold the line (the programs run in the background). */
	static void assertRecorded(String line) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds, before the final check. The log may
		// not exist until the first program writes to it.
		for (int i = 0; i < 50 && !(Files.exists(log) && Files.readAllLines(log).contains(line)); i++) Thread.sleep(100);
		assertTrue(Files.readAllLines(log).contains(line), line);
	}

	@Test
	void webOrders() throws Exception {
		assertEquals("http://shop.example.com/", json("GetSettings").getAsJsonObject("data").get("website.url").getAsString());
		assertTrue(call("SetTodoOrders", "ids", "W1", "todo", "3").contains("{result:'T'}"));
		assertEquals("3", query("SELECT todo FROM alteaweb.ordiniweb WHERE codice='W1'"));
		String orders = call("GetOrders");
		// The date 2024-05-02 appears as new Date(2024,4,2) because JavaScript months count from
		// zero.
		assertTrue(orders.contains("{data:new Date(2024,4,2),codice:'W1',cliente:'Bianchi Srl',pezzi:'5',prezzi:'52.50',divisa:'EUR',ordage:'S\u00ec',todo:'3'}")
				&& !orders.contains("W2"), orders);
		String html = call("GetHtmlOrder", "codice", "W1");
		assertTrue(html.contains("(D1) Magazzino Nord") && html.contains("<b>Cambio Merce</b>") && html.contains("(A1) Mario Rossi")
				&& html.contains("<td ALIGN=RIGHT width=50>&nbsp;3</td>") && html.contains("</table> </body>"), html);
	}

	@Test
	void customerUsers() throws Exception {
		assertTrue(json("AddCustomerUser", "cliente", "C1", "email", "mario@bianchi.example.com").get("success").getAsBoolean());
		// The same customer and email a second time is refused, with the message checked below.
		JsonObject dup = json("AddCustomerUser", "cliente", "C1", "email", "mario@bianchi.example.com");
		assertEquals("L'indirizzo specificato \u00e8 gi\u00e0 stato assegnato.", dup.get("message").getAsString());
		// Each id joins customer code and email with '|'.
		assertTrue(json("SetTodoCustomerUsers", "ids", "C1|mario@bianchi.example.com", "todo", "1").get("success").getAsBoolean());
		assertEquals("1", data("GetCustomerUsers", "cliente", "C1").get(0).getAsJsonObject().get("todo").getAsString());
		JsonArray customers = data("GetCustomers", "todo", "1");
		assertEquals(1, customers.size(), customers.toString());
		assertEquals("1", customers.get(0).getAsJsonObject().get("disabled").getAsString());
		assertEquals(0, data("GetCustomers").size());
		assertTrue(json("DeleteCustomerUsers", "ids", "C1|mario@bianchi.example.com").get("success").getAsBoolean());
		assertEquals(0, data("GetCustomerUsers", "cliente", "C1").size());
		assertTrue(call("SendPassword").contains("sendPassword: 'running'"));
		assertRecorded("SendPassword admin@example.com");
	}

	@Test
	void catalogue() throws Exception {
		assertTrue(json("SetDescrizioneDisegno", "disegno", "D100", "value", "Polo dell'estate").get("success").getAsBoolean());
		assertTrue(call("DisegnoAbilitato", "disegni", "D100", "varianti", "01", "abilitato", "S").contains("{result:'T'}"));
		assertTrue(json("SetColoreVariante", "disegno", "D100", "variante", "01", "value", "RS").get("success").getAsBoolean());
		// The lowercase "d100" still finds D100, so the drawing filter matches regardless of case.
		JsonArray disegni = data("GetDisegni", "disegno", "d100", "qta1", "1", "opqta1", "greater");
		assertEquals(1, disegni.size(), disegni.toString());
		JsonObject d = disegni.get(0).getAsJsonObject();
		assertEquals("D100 [Polo] - [Polo dell'estate]*|S|Rosso", d.get("group").getAsString() + "|" + d.get("abilitato").getAsString()
				+ "|" + d.get("descrizionecoloreweb").getAsString());
		// admin.call is used directly because the body is an xlsx file, a zip starting with "PK",
		// not JSON.
		HttpResponse<String> x = admin.call("ilpronto", "ExportDisegni", "nowriter", "true", "disegno", "D100");
		assertTrue(x.body().startsWith("PK") && x.headers().firstValue("Content-Disposition").get().contains("export.xlsx"));
		assertEquals("[\"\",\"BL\",\"RS\"]", ids(data("GetColori")));
		// ART3 was inserted with 'N' in its last column and does not appear in the list.
		assertEquals("[\"ART2\",\"ART1\"]", ids(data("GetArticoli")));
		for (String s : new String[] {"7", "8"}) {
			// The codes "7" and "8" are stored padded to four digits, so the link below refers to
			// "0007" and "0008".
			assertTrue(json("ManageSuperarticoli", "crud", "create", "data", "{\"codice\":\"" + s + "\",\"descrizione\":\"Estate " + s + "\"}").get("success").getAsBoolean());
			json("ManageArticoliSuperarticolo", "crud", "create", "data", "{\"superarticolo\":\"000" + s + "\",\"articolo\":\"ART1\"}");
		}
		assertEquals("[\"0007\",\"0008\"]", ids(data("ManageSuperarticoli", "crud", "list")));
		// Removes ART1 from 0007 only; 0008 keeps its link, as the next two lists show.
		json("ManageArticoliSuperarticolo", "crud", "delete", "superart", "0007", "data", "\"ART1\"");
		assertEquals("[]", ids(data("ManageArticoliSuperarticolo", "crud", "list", "superart", "0007")));
		assertEquals("[\"ART1\"]", ids(data("ManageArticoliSuperarticolo", "crud", "list", "superart", "0008")));
		json("ManageSuperarticoli", "crud", "delete", "data", "\"0008\"");
		// Deleting superarticolo 0008 also removed its ART1 link, so the link table is empty.
		assertEquals("0", query("SELECT count(*) FROM alteaweb.superarticoli_articoli"));
		json("ManageSuperarticoli", "crud", "delete", "data", "\"0007\"");
	}

	/**
	 * Collects each item's "id" into a JSON array string, e.g. ["0007","0008"], for comparisons
	 * where order matters.
	 */
	static String ids(JsonArray items) {
		JsonArray a = new JsonArray();
		items.forEach(e -> a.add(e.getAsJsonObject().get("id")));
		return a.toString();
	}

	@Test
	void images() throws Exception {
		HttpResponse<String> r = admin.upload("ilpronto", "UploadImage", "foto.jpg", "JFIF image".getBytes(StandardCharsets.UTF_8),
				"disegno", "D100", "variante", "01", "type", "worn");
		assertTrue(JsonParser.parseString(r.body()).getAsJsonObject().get("success").getAsBoolean(), r.body());
		// The stored name is built from the disegno, variante and type parameters plus the
		// upload's extension.
		Path image = dir.resolve("D100 v01 worn.jpg");
		assertEquals("JFIF image", Files.readString(image));
		assertRecorded("convert " + image);
		assertTrue(call("ImportImages").contains("convimages: 'running'"));
		assertRecorded("convimages");
	}

	@Test
	void specialUsers() throws Exception {
		// The same login is passed twice; the call still answers result 'T'.
		assertTrue(call("AddSpecialUsers", "ids", "anna@verdi.example.com", "ids", "anna@verdi.example.com").contains("result:'T'"));
		assertTrue(call("GetSpecialUsers").contains("{login:'anna@verdi.example.com',cliente:'C2',username:'Anna',}"));
		assertTrue(call("DeleteSpecialUsers", "ids", "anna@verdi.example.com").contains("result:'T'"));
		assertFalse(call("GetSpecialUsers").contains("anna"));
	}

	@Test
	void portalStatus() throws Exception {
		assertTrue(call("GetPortalStatus").contains("open: true"));
		assertTrue(call("SetPortalStatus", "open", "false").contains("result:'T'"));
		assertTrue(call("GetPortalStatus").contains("open: false"));
		assertEquals("false", query("SELECT value FROM sitebuilder.sitesettings WHERE idsite=1 AND name='ilpronto.open'"));
		// Reopens the portal, so the next run again finds it open.
		call("SetPortalStatus", "open", "true");
	}
}
