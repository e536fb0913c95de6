/*
 * Tests the "schedehtml" service against ERP tables imported from the test resources and an agent
 * folder in a temporary home. setUp writes a customer card and a PDF in the folder layout the
 * service reads. It points the schedehtml.home setting at that folder, clears the domain's service
 * users and imports the tables before logging admin in. The tests cover the menu tree, the
 * customer and agent lists, document access and card rendering. A last test creates users, checks
 * what a non-admin login can see and deletes them again.
 */
package com.evvivio.webtop.schedehtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.aliseohtml.impexp.ImportTables;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service "schedehtml" on the shipped ERP files (imported into domain demo) and cards in a temporary home. */
class SchedeHtmlServiceTest {

	static TestSupport.Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		// Files are laid out as domain, html, ditta_ plus company id, area letter, then agente
		// plus agent id; the documents test asks for exactly this path.
		Path home = Files.createTempDirectory("schedehtml"), agent = home.resolve("demo/html/ditta_01/c/agenteA1");
		Files.createDirectories(agent);
		// The card has a title and an LI menu line, so the documents test can check that rendering
		// adds a style before the title and drops the menu.
		Files.writeString(agent.resolve("cli000C001.html"), "<html><head><title>Alfa</title>\n<LI>menu\n<body>Alfa</body></html>\n");
		Files.writeString(agent.resolve("listino.pdf"), "%PDF-1.4 listino");
		try (Connection con = TestSupport.dataSource().getConnection()) {
			PreparedStatement ps = con.prepareStatement("UPDATE settings SET value=? WHERE idsetting='schedehtml.home'");
			ps.setString(1, home.toString());
			ps.executeUpdate();
			// Clearing the users lets usersAndTheirLimits take the first listed user as the one it
			// just created and expect exactly two afterwards.
			con.createStatement().executeUpdate("DELETE FROM aliseo_utenti WHERE iddomain='demo'");
		}
		// The arguments are the folder of shipped ERP files, a temporary save folder, the database
		// url, user, password and the target domain.
		ImportTables.main(new String[] {Paths.get(SchedeHtmlServiceTest.class.getResource("/aliseo").toURI()).toString(),
				Files.createTempDirectory("aliseo-save").toString(), System.getProperty("webtop.url"),
				System.getProperty("webtop.user"), System.getProperty("webtop.password"), "demo"});
		admin = TestSupport.login("admin@demo", "admin");
	}

	/**
	 * Fails with the response body as the message when the status isn't 200, so server errors show
	 * in the test report.
	 */
	static String call(TestSupport.Client c, String action, String... params) throws Exception {
		HttpResponse<String> r = c.call("schedehtml", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	static JsonObject json(TestSupport.Client c, String action, String... params) throws Exception {
		return JsonParser.parseString(call(c, action, params)).getAsJsonObject();
	}

	@Test
	void mainMenu() throws Exception {
		// The root lists the admin-user node and one node per imported company, 01 and 02.
		String root = call(admin, "GetMainMenu", "node", "schedehtmlroot");
		assertTrue(root.contains("schedehtml-adminuser") && root.contains("company-01") && root.contains("company-02"), root);
		assertTrue(call(admin, "GetMainMenu", "node", "company-01", "idditta", "01").contains("customers-area-01"));
		String area = call(admin, "GetMainMenu", "node", "customers-area-01", "idditta", "01");
		assertTrue(area.contains("customers-zone-01") && area.contains("customers-agent-01") && area.contains("\"Categories\""), area);
	}

	@Test
	void lists() throws Exception {
		// The counts come from the imported files: two companies, three customers for agent A1 in
		// company 01, and two agents in company 02.
		assertEquals(2, json(admin, "GetCompany").getAsJsonArray("getcompany").size());
		assertEquals(3, json(admin, "GetList", "type", "customers-agent-01", "idditta", "01").getAsJsonArray("list").size());
		assertEquals("3", json(admin, "GetListAll", "typearea", "c", "idditta", "01", "idagente", "", "idzona", "", "idcategoria", "").get("totalCount").getAsString());
		assertEquals(2, json(admin, "GetAgent", "idditta", "02").getAsJsonArray("getagent").size());
		assertTrue(call(admin, "GetUserType").contains("Area head"));
	}

	@Test
	void documents() throws Exception {
		// This is true because setUp put listino.pdf in agent A1's folder.
		assertTrue(json(admin, "IsDocument", "type", "customers-agent-01", "idditta", "01", "idagent", "A1").get("isdocument").getAsBoolean());
		assertTrue(call(admin, "GetListDocument", "type", "c", "idditta", "01", "idagent", "A1").contains("/html/ditta_01/c/agenteA1/listino.pdf"));
		HttpResponse<String> doc = admin.call("schedehtml", "GetDocument", "nowriter", "true", "documento", "/html/ditta_01/c/agenteA1/listino.pdf",
				"type", "c", "agente", "A1", "ditta", "01");
		assertEquals("%PDF-1.4 listino", doc.body());
		assertEquals("application/pdf", doc.headers().firstValue("Content-Type").orElse(""));
		// The card asked for as scheda000C001 is the file written in setUp as cli000C001.html.
		String card = admin.call("schedehtml", "GetUrl", "nowriter", "true", "idditta", "01", "idagente", "A1", "typearea", "c", "idview", "scheda000C001").body();
		assertTrue(card.contains("</style><title>Alfa</title>") && !card.contains("menu"), card);
	}

	/** Users of the service: an area head sees his sub-agents' customers, an agent only his own, company by company. */
	@Test
	void usersAndTheirLimits() throws Exception {
		// An empty id creates a user, here type C for company 01 and agent A1.
		assertTrue(json(admin, "SaveUser", "id", "", "login", "user", "idditta", "01", "idagente", "A1", "idtype", "C", "subagents", "[]", "visibleDocument", "true").get("success").getAsBoolean());
		String id = json(admin, "GetListUsers").getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString();
		// Saving again with the same id updates that user and adds sub-agent A2.
		assertTrue(json(admin, "SaveUser", "id", id, "login", "user", "idditta", "01", "idagente", "A1", "idtype", "C",
				"subagents", "[{\"idagente\":\"A2\",\"description\":\"Bianchi\"}]", "visibleDocument", "true").get("success").getAsBoolean());
		// A second user with the same login, type A, for company 02: rights are kept company by
		// company.
		assertTrue(json(admin, "SaveUser", "id", "", "login", "user", "idditta", "02", "idagente", "A1", "idtype", "A", "subagents", "[]", "visibleDocument", "false").get("success").getAsBoolean());
		JsonArray users = json(admin, "GetListUsers").getAsJsonArray("users");
		assertEquals(2, users.size());
		// The agent's description is joined from the imported agent data.
		assertTrue(users.toString().contains("\"descrizione_agente\":\"Rossi\""), users.toString());
		assertTrue(call(admin, "GetSubAgent", "idditta", "01", "idagente", "A1", "idutente", id).contains("Bianchi"));
		assertTrue(call(admin, "GetAgentCa").contains("\"idagente\":\"A1\""));
		assertTrue(call(admin, "GetUsers", "find", "demo").contains("Demo User"));

		// This login matches the service users saved above.
		TestSupport.Client user = TestSupport.login("user@demo", "user");
		assertFalse(call(user, "GetMainMenu", "node", "schedehtmlroot").contains("schedehtml-adminuser"));
		JsonObject headArea = json(user, "GetListAll", "typearea", "c", "idditta", "01", "idagente", "", "idzona", "", "idcategoria", "");
		// With sub-agent A2, this user sees 2 customers of company 01, where admin sees all 3.
		assertEquals("2", headArea.get("totalCount").getAsString(), headArea.toString());
		// In company 02 this user is a plain agent and sees only the one customer of that agent.
		assertEquals("1", json(user, "GetListAll", "typearea", "c", "idditta", "02", "idagente", "", "idzona", "", "idcategoria", "").get("totalCount").getAsString());

		// Deletes each user in the list read before the first login, which holds both saved users.
		for (int i = 0; i < users.size(); i++) {
			assertTrue(json(admin, "DeleteUser", "id", users.get(i).getAsJsonObject().get("id").getAsString()).get("success").getAsBoolean());
		}
		assertEquals(0, json(admin, "GetListUsers").getAsJsonArray("users").size());
		// A new login after the deletion shows no company at all.
		String none = call(TestSupport.login("user@demo", "user"), "GetMainMenu", "node", "schedehtmlroot");
		assertFalse(none.contains("company-"), none);
	}
}
