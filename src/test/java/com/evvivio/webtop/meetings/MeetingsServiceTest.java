/*
 * Starts a local meetings HTTP server, stores its address as the demo domain's meetings.url and
 * checks the "meetings" service through it. The service lists the rooms and returns the admin URL.
 * For a room, it returns an address that the local server answers with the room, user and role.
 * The server is stopped in finally even when an assertion fails.
 */
package com.evvivio.webtop.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.evvivio.stubs.meetings.MeetingsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.Test;

/** The service "meetings": the rooms (data source "meetings") and a room's address from the meetings server (the stand-in stubs/meetings). */
class MeetingsServiceTest {

	static JsonObject call(Client c, String action, String... params) throws Exception {
		return JsonParser.parseString(c.call("meetings", action, params).body()).getAsJsonObject();
	}

	@Test
	void roomsAndSecureHash() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back from the bound address.
		HttpServer server = MeetingsServer.start(0, "admin", "meetings");
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try (Connection con = TestSupport.dataSource().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE domainsettings SET value = ? WHERE iddomain = 'demo' AND idsetting = 'meetings.url'")) {
			TestSupport.webApp();
			ps.setString(1, url);
			// Exactly one setting row must be updated, so the row has to exist already in the test
			// database.
			assertEquals(1, ps.executeUpdate());
			Client admin = TestSupport.login("admin@demo", "admin");
			// The rooms come back ordered by name, so Customers (id 2) precedes Team (id 1).
			assertEquals("[{\"name\":\"Customers\",\"id\":\"2\"},{\"name\":\"Team\",\"id\":\"1\"}]", call(admin, "GetMeetings").get("viewmeetings").toString());
			assertEquals(url, call(admin, "GetAdminUrl").getAsJsonArray("viewadminurl").get(0).getAsJsonObject().get("adminurl").getAsString());

			String room = call(admin, "GetSecureHash", "id", "2").getAsJsonArray("viewsecurehash").get(0).getAsJsonObject().get("secureHash").getAsString();
			// The room address is fetched with a fresh HttpClient, not the logged-in client, and
			// the local server's answer identifies the room and the user.
			HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(room)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("room 2: admin <admin@example.com>, moderator", r.body(), room);
		} finally {
			server.stop(0);
		}
	}
}
