/*
 * Exercises the "newsletter" service as admin: settings and the service tree, lists and their
 * contacts, and data-source lists with filters and exclusions on a second PostgreSQL database. It
 * also covers analytics services, template recipients and the import wizard for CSV and Excel
 * files. Most actions return JSON with a success flag, which ok() asserts. Created items are found
 * again by their text in the tree via node(), which needs a unique text. Each test removes what it
 * created.
 */
package com.evvivio.webtop.newsletter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service "newsletter": its lists in the schema, a data-source list on a second PostgreSQL database, the import wizard. */
class NewsletterServiceTest {

	static TestSupport.Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		admin = TestSupport.login("admin@demo", "admin");
	}

	/**
	 * Asserts HTTP 200 and parses the body, but leaves the success flag to the caller, so expected
	 * failures can be checked.
	 */
	static JsonElement call(String action, String... params) throws Exception {
		HttpResponse<String> r = admin.call("newsletter", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return JsonParser.parseString(r.body());
	}

	static JsonObject ok(String action, String... params) throws Exception {
		JsonObject o = call(action, params).getAsJsonObject();
		assertTrue(o.get("success").getAsBoolean(), action + ": " + o);
		return o;
	}

	/** The id of the tree node under parent whose text is text. */
	static String node(String parent, String text) throws Exception {
		for (JsonElement n : call("FillServiceTree", "node", parent).getAsJsonArray()) {
			if (n.getAsJsonObject().get("text").getAsString().equals(text)) return n.getAsJsonObject().get("id").getAsString();
		}
		// null when no child has that text; the tests use this to prove a removal.
		return null;
	}

	/**
	 * AddList does not return the new id, so the id is read back from the tree by description. If
	 * two lists share a description, the first one listed is returned.
	 */
	static String newList(String description) throws Exception {
		ok("AddList", "description", description);
		return node("lists", description);
	}

	static int total(String listId) throws Exception {
		// totalCount is the number of contacts in the list, counted independently of paging.
		return ok("ManageListContacts", "crud", "read", "lists_id", listId).get("totalCount").getAsInt();
	}

	@Test
	void settingsAndTree() throws Exception {
		// An option saved through the main service under "newsletter-account.femail" is read back
		// by this service as "account.femail".
		admin.call("main", "SaveOptions", "newsletter-account.femail", "news@example.com");
		assertEquals("news@example.com", ok("GetSettings").getAsJsonObject("data").get("account.femail").getAsString());
		assertEquals("Data-source lists", call("FillServiceTree", "node", "serviceroot").getAsJsonArray().get(5).getAsJsonObject().get("text").getAsString());
		ok("Test");
	}

	@Test
	void listsAndContacts() throws Exception {
		String id = newList("Customers");
		ok("UpdateList", "id", id, "description", "Clients");
		assertEquals("Clients", ok("GetList", "id", id).getAsJsonObject("data").get("description").getAsString());
		ok("ManageListContacts", "crud", "create", "lists_id", id, "data", "{\"email\":\"ann@example.com\",\"firstname\":\"Ann\"}");
		JsonObject bo = ok("ManageListContacts", "crud", "create", "lists_id", id, "data", "{\"email\":\"bo@example.com\",\"firstname\":\"Bo\"}");
		// A second contact with an email already in the list is refused.
		assertFalse(call("ManageListContacts", "crud", "create", "lists_id", id, "data", "{\"email\":\"ann@example.com\"}").getAsJsonObject().get("success").getAsBoolean());
		JsonObject b = bo.getAsJsonObject("data");
		b.addProperty("city", "Rome");
		// Sends back the whole object returned by create, with city added, so the update
		// identifies the contact by its id.
		ok("ManageListContacts", "crud", "update", "data", b.toString());
		// The pattern "Rom" finds Bo through city "Rome".
		JsonObject found = ok("ManageListContacts", "crud", "read", "lists_id", id, "filter", "city", "pattern", "Rom");
		assertEquals("bo@example.com", found.getAsJsonArray("data").get(0).getAsJsonObject().get("email").getAsString());
		ok("ManageListContacts", "crud", "delete", "data", b.get("id").getAsString());
		assertEquals(1, total(id));
		ok("EmptyListContacts", "id", id);
		assertEquals(0, total(id));
		ok("RemoveList", "id", id);
		assertNull(node("lists", "Clients"));
	}

	@Test
	void dataSourceLists() throws Exception {
		String url = System.getProperty("webtop.url").replaceFirst("/[^/?]+(\\?|$)", "/newsletter_ds_test$1");
		String user = System.getProperty("webtop.user"), password = System.getProperty("webtop.password");
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// The database is created only when pg_database lacks it, so reruns reuse it.
			if (!st.executeQuery("SELECT 1 FROM pg_database WHERE datname='newsletter_ds_test'").next()) st.executeUpdate("CREATE DATABASE newsletter_ds_test");
		}
		try (Connection con = DriverManager.getConnection(url, user, password); Statement st = con.createStatement()) {
			// The contacts table is rebuilt on every run, so the three rows below are the only
			// data.
			st.executeUpdate("DROP TABLE IF EXISTS contacts");
			st.executeUpdate("CREATE TABLE contacts (email varchar(100), firstname varchar(100), age integer)");
			st.executeUpdate("INSERT INTO contacts VALUES ('ann@example.com','Ann',30), ('bo@example.com','Bo',12), ('cy@example.com','Cy',45)");
		}
		String[] ds = {"driver", "org.postgresql.Driver", "url", url, "username", user, "password", password};
		ok("TestDSConnection", ds);
		assertEquals("The JDBC driver class was not found.", call("TestDSConnection", "driver", "no.Driver").getAsJsonObject().get("message").getAsString());
		ok("AddDSList", concat(ds, "description", "Members", "sql", "SELECT * FROM contacts"));
		// Dropping the first eight characters of the node id leaves the list number that the
		// filter and exclusion calls take.
		String id = node("dslists", "Members"), n = id.substring(8);
		ok("UpdateDSList", concat(ds, "id", id, "description", "Members", "sql", "SELECT email, firstname, age FROM contacts"));
		assertEquals("SELECT email, firstname, age FROM contacts", ok("GetDSList", "id", id).getAsJsonObject("data").get("sql").getAsString());
		JsonArray fields = ok("GetDSListFilterFields", "dsListId", id).getAsJsonArray("data");
		// The third column, age, is an integer, so it is offered as a number field.
		assertEquals("number", fields.get(2).getAsJsonObject().get("type").getAsString());
		// origType holds java.sql.Types codes: 4 is INTEGER and 12 is VARCHAR.
		ok("AddDSListFilter", "dsListId", n, "description", "Adults", "operator", "AND",
				"filters", "[{\"field\":\"age\",\"origType\":\"4\",\"operator\":\"greaterorequal\",\"value\":\"18\"}]");
		String f = node(id, "Adults");
		// A filter node's id ends in the filter's own id after the last '.'.
		ok("UpdateDSListFilter", "id", f.substring(f.lastIndexOf('.') + 1), "description", "Adults", "operator", "OR",
				"filters", "[{\"field\":\"age\",\"origType\":\"4\",\"operator\":\"greater\",\"value\":\"40\"},{\"field\":\"firstname\",\"origType\":\"12\",\"operator\":\"contains\",\"value\":\"nn\"}]");
		assertEquals("OR", ok("GetDSListFilter", "id", f.substring(f.lastIndexOf('.') + 1)).getAsJsonObject("data").get("operator").getAsString());
		ok("ToggleExcluded", "listId", id, "email", "cy@example.com", "exclude", "true");
		// With OR, age > 40 or firstname containing "nn" matches Cy (45) and Ann, but not Bo (12).
		// That gives totalCount 2, and Cy, excluded above, counts as the one exclusion.
		JsonObject preview = ok("PreviewDSList", "dslists_id", f);
		assertEquals(2, preview.get("totalCount").getAsInt());
		assertEquals(1, preview.get("totalExclusions").getAsInt());
		for (JsonElement row : preview.getAsJsonArray("data")) {
			assertEquals(row.getAsJsonObject().get("email").getAsString().startsWith("cy"), row.getAsJsonObject().get("@excluded").getAsBoolean());
		}
		assertEquals(1, ok("PreviewDSList", "dslists_id", id, "pattern", "BO@").get("totalCount").getAsInt());
		JsonArray excl = ok("ManageExclusions", "crud", "list", "listKey", n + "@sqllist").getAsJsonArray("data");
		// toString of the id element gives its JSON form, which is what delete takes as data.
		ok("ManageExclusions", "crud", "delete", "data", excl.get(0).getAsJsonObject().get("id").toString());
		assertEquals(0, ok("ManageExclusions", "crud", "list", "listKey", n + "@sqllist").getAsJsonArray("data").size());
		ok("RemoveDSListFilter", "id", f.substring(f.lastIndexOf('.') + 1));
		ok("RemoveDSList", "id", id);
		assertNull(node("dslists", "Members"));
	}

	/**
	 * Returns a new array with a's elements followed by b's, so the shared parameter arrays stay
	 * unchanged.
	 */
	static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void analyticsServices() throws Exception {
		ok("ManageAnalyticsServices", "crud", "create", "aservice", "piwik", "description", "Stats", "pw_baseurl", "http://stats.example.com/", "pw_siteid", "3");
		String id = node("aservices", "Stats");
		ok("ManageAnalyticsServices", "crud", "update", "id", id, "aservice", "piwik", "description", "Stats", "pw_baseurl", "http://stats.example.com/", "pw_siteid", "7");
		assertEquals("7", ok("ManageAnalyticsServices", "crud", "read", "id", id).getAsJsonObject("data").get("pw_siteid").getAsString());
		assertTrue(ok("GetAnalyticsServices").getAsJsonArray("data").toString().contains("\"pw_siteid\":\"7\""));
		ok("ManageAnalyticsServices", "crud", "delete", "id", id);
		assertNull(node("aservices", "Stats"));
	}

	@Test
	void recipients() throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// Moves the sequence to at least 1233, so the next list gets an id of 1234 or more,
			// and existing higher values are kept.
			st.executeQuery("SELECT setval('seq_newsletter_lists', greatest(last_value, 1233)) FROM seq_newsletter_lists");
		}
		String id = newList("Big newsletter"), n = id.substring(6);
		assertTrue(Integer.parseInt(n) >= 1234, id);
		JsonObject found = call("LookupTemplateContacts", "query", "Big news").getAsJsonObject();
		// The list is offered as a recipient under the address "<list number>@list.nwl".
		assertEquals("Big newsletter <" + n + "@list.nwl>", found.getAsJsonArray("contacts").get(0).getAsJsonObject().get("email").getAsString());
		JsonArray keys = ok("GetTemplateMappings").getAsJsonArray("data");
		assertEquals(26, keys.size());
		assertEquals("PASSWORD", keys.get(25).getAsJsonObject().get("value").getAsString());
		ok("RemoveList", "id", id);
	}

	@Test
	void importWizard() throws Exception {
		String id = newList("Imported");
		// A windows-1250 CSV with a header row and four data rows, one of which has an invalid
		// address.
		byte[] csv = "EMAIL;JMÉNO\nann@example.com;Šárka Žák\nnot-an-address;Bob\ncy@example.com;Cy\nlast@example.com;Last\n".getBytes("windows-1250");
		assertTrue(admin.upload("newsletter", "UploadIWFile", "contacts.csv", csv, "ticket", "t1").body().contains("true"));
		// The wizard's preselected encoding is 65001, the code page number for UTF-8; the text
		// parameters below choose 1250 instead.
		assertEquals("65001", ok("GetIWTextEncodings").get("selected").getAsString());
		assertEquals(26, ok("GetIWMappings").getAsJsonArray("data").size());
		String[] text = {"importtype", "text", "ticket", "t1", "delimtertype", "semicolon", "separatortype", "LF", "textqualifier", "dquote",
				"firstdatarow", "2", "headersrow", "1", "encoding", "1250"};
		// Read as 1250, the second header decodes to "JMÉNO".
		assertEquals("[{\"value\":\"EMAIL\"},{\"value\":\"JMÉNO\"}]", ok("GetIWFileMappings", text).getAsJsonArray("data").toString());
		admin.upload("newsletter", "UploadIWFile", "spaced.txt", "EMAIL NAME\n".getBytes("UTF-8"), "ticket", "t2");
		assertEquals("[{\"value\":\"EMAIL\"},{\"value\":\"NAME\"}]", ok("GetIWFileMappings", "importtype", "text", "ticket", "t2", "delimtertype", "space",
				"separatortype", "LF", "textqualifier", "none", "firstdatarow", "2", "headersrow", "1").getAsJsonArray("data").toString());
		// In copy mode, rows 2 to 5 are read: 4 records, 1 skipped for its address, 3 imported.
		String log = ok("IWDoImport", concat(text, "lists_id", id, "filename", "contacts.csv", "lastdatarow", "5", "importmode", "copy",
				"mappings-0-tfield", "EMAIL", "mappings-0-sfield", "EMAIL", "mappings-1-tfield", "FIRSTNAME", "mappings-1-sfield", "JMÉNO")).get("data").getAsString();
		assertTrue(log.contains("Total records: 4") && log.contains("Skipped records: 1") && log.contains("Imported records: 3"), log);
		assertTrue(log.contains("Row 3: invalid address [not-an-address]"), log);

		// The same one-row sheet is imported once as .xls (HSSF, "excel") and once as .xlsx (XSSF,
		// "excelx").
		for (Workbook wb : new Workbook[] {new HSSFWorkbook(), new XSSFWorkbook()}) {
			String type = (wb instanceof HSSFWorkbook) ? "excel" : "excelx";
			Sheet sh = wb.createSheet("People");
			sh.createRow(0).createCell(0).setCellValue(type + "@example.com");
			sh.getRow(0).createCell(1).setCellValue("Eve");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			wb.write(bytes);
			admin.upload("newsletter", "UploadIWFile", "people." + type, bytes.toByteArray(), "ticket", type);
			assertEquals("People", ok("GetIWExcelWorksheets", "ticket", type, "importtype", type).getAsJsonArray("data").get(0).getAsJsonObject().get("value").getAsString());
			String[] excel = {"importtype", type, "ticket", type, "sheet", "People", "firstdatarow", "1", "headersrow", "0"};
			// headersrow 0 means the file has no header row, so the columns get the names col_A
			// and col_B.
			assertEquals("[{\"value\":\"col_A\"},{\"value\":\"col_B\"}]", ok("GetIWFileMappings", excel).getAsJsonArray("data").toString());
			log = ok("IWDoImport", concat(excel, "lists_id", id, "lastdatarow", "0", "importmode", "append", "mappings-0-tfield", "EMAIL", "mappings-0-sfield", "col_A",
					"mappings-1-tfield", "FIRSTNAME", "mappings-1-sfield", "col_B")).get("data").getAsString();
			assertTrue(log.contains("Imported records: 1"), log);
		}
		admin.upload("newsletter", "UploadIWFile", "long.csv", ("EMAIL;JMÉNO\ncy@example.com;" + "x".repeat(300) + "\n").getBytes("windows-1250"), "ticket", "t3");
		log = ok("IWDoImport", "importtype", "text", "ticket", "t3", "delimtertype", "semicolon", "separatortype", "LF", "textqualifier", "dquote", "firstdatarow", "2",
				"headersrow", "1", "encoding", "1250", "lists_id", id, "filename", "long.csv", "lastdatarow", "0", "importmode", "append",
				"mappings-0-tfield", "EMAIL", "mappings-0-sfield", "EMAIL", "mappings-1-tfield", "FIRSTNAME", "mappings-1-sfield", "JMÉNO").get("data").getAsString();
		assertTrue(log.contains("Imported records: 0"), log);
		JsonObject read = ok("ManageListContacts", "crud", "read", "lists_id", id, "filter", "firstname", "pattern", "");
		assertTrue(read.toString().contains("cy@example.com"), read.toString());
		// 3 contacts from the CSV plus 1 from each workbook gives 5.
		assertEquals(5, read.get("totalCount").getAsInt());
		assertTrue(read.toString().contains("last@example.com") && read.toString().contains("excelx@example.com") && read.toString().contains("Šárka Žák"), read.toString());
		ok("RemoveList", "id", id);
	}
}
