/*
 * Checks login and the desktop page over HTTP, and that the web app creates its schema on its
 * first start and keeps the data on later starts. loginAndDesktop reuses MainServiceTest's helpers
 * for a user whose display name holds a quote and markup, and switches a maintenance setting on
 * inside try/finally. schemaMadeOnceAtStart points the webtop.url property at an empty database,
 * starts and stops the web app twice with data changed in between, and restores the property at
 * the end.
 */
package com.evvivio.webtop;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/** Login, the desktop page and its security token; the schema made at start. */
public class StartTest {

	@Test
	void loginAndDesktop() throws Exception {
		Client admin = TestSupport.login("admin@demo", "admin");
		assertNotNull(admin.token, admin.page);
		assertTrue(admin.page.contains("'integra'"), "the administrator's profile reaches every service");
		assertTrue(admin.call("main", "ListThemes").body().contains("id: 'win'"));
		// A request with a csrf value that does not match the session's token is refused with 403.
		assertEquals(403, admin.post("ServiceRequest", "service", "main", "action", "ListThemes", "csrf", "wrong").statusCode());

		Client user = TestSupport.login("user@demo", "user");
		assertNotNull(user.token);
		assertTrue(user.page.contains("new WTService('term', 'Terminal', "), user.page);
		MainServiceTest.user("ann3", 1);
		MainServiceTest.exec("update users set username = ? where login = 'ann3'", "Ann O'Hara <i>x</i>");
		String ann = TestSupport.login("ann3@demo", "ann3").page;
		// The name is escaped two ways: the quote is backslash-escaped inside the JavaScript
		// string, and the quote and tags become HTML entities in the markup.
		assertTrue(ann.contains("WTStart.displayname = 'Ann O\\'Hara <i>x</i>';") && ann.contains(">Ann O&#39;Hara &lt;i&gt;x&lt;/i&gt; (ann3@"), ann);
		assertFalse(user.page.contains("'integra'"), "an ordinary user sees only the services of its level");

		Client wrong = TestSupport.login("user@demo", "nope");
		assertNull(wrong.token);
		assertTrue(wrong.page.contains("loginform"));

		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			// The maintenance row is deleted in finally so later logins are not blocked.
			st.executeUpdate("insert into settings (idsetting, value) values ('main.maintenance', 'true')");
			try {
				assertNull(TestSupport.login("user@demo", "user").token, "maintenance sends an ordinary user back to Login");
				assertNotNull(TestSupport.login("admin@demo", "admin").token);
			} finally {
				st.executeUpdate("delete from settings where idsetting = 'main.maintenance'");
			}
		}
	}

	@Test
	void schemaMadeOnceAtStart() throws Exception {
		// webApp() runs first so the shared app is up and webtop.url is set before it is read.
		TestSupport.webApp();
		String url = System.getProperty("webtop.url");
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			st.execute("drop database if exists webtop_start_test");
			st.execute("create database webtop_start_test");
		}
		// Replaces the last path segment, the database name, and keeps any query string through
		// $1. For example, ".../webtop?x" becomes ".../webtop_start_test?x".
		System.setProperty("webtop.url", url.replaceFirst("/[^/?]+(\\?|$)", "/webtop_start_test$1"));
		try {
			startAndStop();
			try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
				// The admin row is changed between the two starts, so the second start can be
				// checked for keeping it instead of seeding again.
				st.executeUpdate("update users set username = 'kept' where login = 'admin'");
			}
			startAndStop();
			try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select username from users where login = 'admin'")) {
				assertTrue(rs.next());
				assertEquals("kept", rs.getString(1));
				// Exactly one admin row remains, so the second start inserted no duplicate.
				assertFalse(rs.next());
			}
		} finally {
			System.setProperty("webtop.url", url);
		}
	}

	private static void startAndStop() throws Exception {
		// Port 0 lets the server take any free port.
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/webtop");
		// Parent loader priority makes the web app load classes from the test classpath.
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		server.stop();
	}
}
