/*
 * Checks the "integra" service as admin: the connection address, the tree menu and program grid,
 * whose links are built on that address, and saving and removing a toolbar button. The toolbar
 * part removes its button before and after, so it starts and ends with no "aziende" button.
 */
package com.evvivio.webtop.integra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** The service "integra": the menu of links to the Integra web application (domain setting integra.ip) and the toolbar. */
class IntegraServiceTest {

	/**
	 * Must equal the demo domain's integra.ip setting in the test database; every expected link
	 * starts with it.
	 */
	static final String IP = "http://integra.example.com";

	static String call(Client c, String action, String... params) throws Exception {
		return c.call("integra", action, params).body();
	}

	@Test
	void menuProgramAndToolbar() throws Exception {
		Client admin = TestSupport.login("admin@demo", "admin");
		assertEquals(IP, JsonParser.parseString(call(admin, "GetIpSettings")).getAsJsonObject().get("ip").getAsString());
		// "integraroot" asks for the top level, whose first node is menu.archivi.
		JsonArray root = JsonParser.parseString(call(admin, "GetTreeMenu", "node", "integraroot")).getAsJsonArray();
		assertEquals("menu.archivi", root.get(0).getAsJsonObject().get("id").getAsString());
		JsonObject aziende = JsonParser.parseString(call(admin, "GetTreeMenu", "node", "menu.archivi")).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(IP + "/integra/servlet/harc109", aziende.get("link").getAsString());
		JsonArray program = JsonParser.parseString(call(admin, "GetProgram")).getAsJsonObject().getAsJsonArray("programGrid");
		// The third row of the program grid is the Fornitori entry.
		assertEquals(IP + "/integra/servlet/harc680", program.get(2).getAsJsonObject().get("link").getAsString(), "Fornitori");

		// Clears any button left by an interrupted run; the reply is ignored because the button
		// may not exist.
		call(admin, "RemoveToolbarSettings", "id", "aziende");
		assertTrue(call(admin, "SaveToolbarSettings", "nodeid", "aziende", "nodetext", "Aziende", "nodelink", IP + "/integra/servlet/harc109").contains("\"success\":true"));
		JsonArray buttons = JsonParser.parseString(call(admin, "GetToolbarSettings")).getAsJsonObject().getAsJsonArray("buttons");
		assertEquals("[{\"id\":\"aziende\",\"text\":\"Aziende\",\"link\":\"" + IP + "/integra/servlet/harc109\"}]", buttons.toString());
		call(admin, "RemoveToolbarSettings", "id", "aziende");
		assertEquals(0, JsonParser.parseString(call(admin, "GetToolbarSettings")).getAsJsonObject().getAsJsonArray("buttons").size());
	}
}
