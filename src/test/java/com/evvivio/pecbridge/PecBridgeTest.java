/*
 * Each test seeds config.pecbridge_relays or config.pecbridge_fetchers, starts a Main from an XML
 * Configuration built by start(), and then drives the bridge as an SMTP client. The results are
 * checked in GreenMail inboxes and in the auth_state column. Before each test, empty() clears both
 * tables, and after it stop() stops the bridge. start() stores the chosen port in a field that
 * send() reads, so start() must run before any send().
 */
package com.evvivio.pecbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.stubs.MailBridgeServer;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The PEC bridge daemon started in-process like Main does, on a free port, reading its relays and
 * fetchers from the test database (config.pecbridge_*, created by the web application) or through the
 * mail-bridge API stand-in. Relays with accounts are a second GreenMail on loopback (it checks SMTP AUTH
 * passwords); the default relay and the mailboxes are the tests' GreenMail.
 */
public class PecBridgeTest {

	/**
	 * Shared by all tests and started once; port 0 lets the operating system choose its SMTP port,
	 * which is read back through getSmtp().getPort() when relay rows are written.
	 */
	static GreenMail relayMail;
	/**
	 * Set by start(); stop() dereferences it after every test, so each test must call start().
	 */
	Main main;
	int port;

	@BeforeAll
	static void setUp() throws Exception {
		// The web application must be running first because it creates the config.pecbridge_*
		// tables that the tests fill.
		TestSupport.webApp();
		relayMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		relayMail.start();
	}

	@BeforeEach
	void empty() throws Exception {
		// Both tables are cleared before each test, so rows from an earlier test don't become
		// relays or fetchers of the next bridge.
		sql("delete from config.pecbridge_fetchers; delete from config.pecbridge_relays");
	}

	@AfterEach
	void stop() {
		main.stop();
	}

	@Test
	void relaysBySender() throws Exception {
		sql("insert into config.pecbridge_relays (context,matcher,host,port,protocol,username,password,webtop_profile_id) values"
				+ " ('d1','pec@pec.example','127.0.0.1'," + relayMail.getSmtp().getPort() + ",'smtp','pecuser','pecpw','u1'),"
				+ " ('d1','bad.example','127.0.0.1'," + relayMail.getSmtp().getPort() + ",'smtp','baduser','wrong','u2')");
		relayMail.setUser("pec@pec.example", "pecuser", "pecpw");
		relayMail.setUser("bad@bad.example", "baduser", "right");
		// The delay attribute set here, 1, is what the 1200 ms sleep below must outlast before the
		// failed relay is used again.
		start("resumeFromErrorDelay=\"1\"", webtop());

		send("pec@pec.example", "to1@dest.example");
		assertEquals(1, inbox(relayMail, "to1@dest.example"));
		// A sender that matches no relay row is expected to go out through the default relay, the
		// tests' GreenMail on 3025.
		send("someone@nowhere.example", "to2@dest.example");
		assertEquals(1, inbox(TestSupport.mail(), "to2@dest.example"));

		MessagingException refused = assertThrows(MessagingException.class, () -> send("x@bad.example", "to3@dest.example"));
		// 535 is the SMTP reply for failed authentication; the refusal is expected to carry the
		// relay's reply as its next exception.
		assertTrue(String.valueOf(refused.getNextException()).contains("535"), String.valueOf(refused.getNextException()));
		// The failed login is expected to be recorded on the relay row of u2 as auth_state ER.
		assertEquals("ER", value("select auth_state from config.pecbridge_relays where webtop_profile_id='u2'"));
		// the relay's account now takes the stored password, but the relay is held off for 1 s
		relayMail.setUser("bad@bad.example", "baduser", "wrong");
		assertThrows(MessagingException.class, () -> send("x@bad.example", "to3@dest.example"));
		// 1200 ms outlasts the one-second delay with 200 ms to spare.
		Thread.sleep(1200);
		send("x@bad.example", "to3@dest.example");
		assertEquals(1, inbox(relayMail, "to3@dest.example"));
	}

	@Test
	void fetchesAndForwards() throws Exception {
		GreenMail mail = TestSupport.mail();
		// both written without a profile id, as PecBridgeFetchersDb.insert writes them
		sql("insert into config.pecbridge_fetchers (context,forward_address,delete_on_forward,host,port,protocol,username,password) values"
				+ " ('d1','fwd1@dest.example',true,'127.0.0.1',3110,'pop3','box1','pw1'),"
				+ " ('d1','fwd2@dest.example',false,'127.0.0.1',3143,'imap','box2','pw2')");
		// These logins match the fetcher rows: box1 is read over POP3 on 3110 with
		// delete_on_forward true, and box2 over IMAP on 3143 with delete_on_forward false.
		GreenMailUser box1 = mail.setUser("box1@pec.example", "box1", "pw1");
		GreenMailUser box2 = mail.setUser("box2@pec.example", "box2", "pw2");
		box1.deliver(message("box1@pec.example"));
		box2.deliver(message("box2@pec.example"));
		// A short fetch delay keeps polling frequent enough for the waits below.
		start("", webtop() + "<fetch delay=\"1\"/>");

		waitFor(mail, "fwd1@dest.example", 1);
		waitFor(mail, "fwd2@dest.example", 1);
		// A second message to box1 must be forwarded too, which shows that fetching repeats.
		box1.deliver(message("box1@pec.example"));
		waitFor(mail, "fwd1@dest.example", 2);
		// After 1.5 s more, box2's message must still have been forwarded only once; its copy
		// stays in the mailbox, while box1 is emptied because its fetcher deletes on forward.
		Thread.sleep(1500);
		assertEquals(1, inbox(mail, "fwd2@dest.example"));
		assertEquals(0, inbox(mail, "box1@pec.example"));
		assertEquals(1, inbox(mail, "box2@pec.example"));
	}

	@Test
	void managerCommand() throws Exception {
		// The fetcher of profile p1 starts with auth_state ER, which the manager command below is
		// expected to reset.
		sql("insert into config.pecbridge_fetchers (context,forward_address,host,port,protocol,username,password,webtop_profile_id,auth_state) values"
				+ " ('d1','fwd@dest.example','127.0.0.1',3110,'pop3','box9','pw9','p1','ER')");
		Configuration config = start("", webtop());
		// Polls up to 50 × 100 ms = 5 s for the fetcher of p1 to appear in the configuration.
		for (int i = 0; i < 50 && config.getMalilbox("p1") == null; i++) Thread.sleep(100);
		assertEquals("ER", config.getMalilbox("p1").authState);
		sql("insert into config.pecbridge_relays (context,matcher,host,port,protocol,username,password,webtop_profile_id) values"
				+ " ('d1','p1@pec.example','127.0.0.1',3025,'smtp','p1','new','p1')");

		// A message from pecbridge-manager to password-changed.p1 is the command; the assertions
		// right after it expect p1's mailbox reset to UN and the relay inserted after start() to
		// be loaded.
		send("pecbridge-manager", "password-changed.p1");
		assertEquals("UN", config.getMalilbox("p1").authState);
		assertTrue(config.getRelays().containsKey("p1@pec.example"));
	}

	@Test
	void readsThroughApi() throws Exception {
		// MailBridgeServer starts on port 0 with the database settings and the token tok, which
		// start() passes as the bearer, so the dapi relays and fetchers reach the bridge over HTTP
		// instead of through a webtop element.
		HttpServer api = MailBridgeServer.start(0, System.getProperty("webtop.url"), System.getProperty("webtop.user"),
				System.getProperty("webtop.password"), "tok");
		try {
			sql("insert into config.pecbridge_relays (context,matcher,host,port,protocol,username,password,webtop_profile_id) values"
					+ " ('dapi','api@pec.example','127.0.0.1'," + relayMail.getSmtp().getPort() + ",'smtp','apiuser','apipw','a1'),"
					+ " ('dapi','apibad@pec.example','127.0.0.1'," + relayMail.getSmtp().getPort() + ",'smtp','apiuser','wrong','a2')");
			sql("insert into config.pecbridge_fetchers (context,forward_address,host,port,protocol,username,password,webtop_profile_id) values"
					+ " ('dapi','fwd3@dest.example','127.0.0.1',3110,'pop3','box3','pw3','a1')");
			relayMail.setUser("api@pec.example", "apiuser", "apipw");
			GreenMailUser box3 = TestSupport.mail().setUser("box3@pec.example", "box3", "pw3");
			box3.deliver(message("box3@pec.example"));
			start("", "<webtop-api basePath=\"http://127.0.0.1:" + api.getAddress().getPort() + "\" bearer=\"tok\" iddomain=\"dapi\"/>");

			send("api@pec.example", "to4@dest.example");
			assertEquals(1, inbox(relayMail, "to4@dest.example"));
			// Relay a2 has the wrong password, so the send must be refused and its row marked ER
			// through the API.
			assertThrows(MessagingException.class, () -> send("apibad@pec.example", "to4@dest.example"));
			assertEquals("ER", value("select auth_state from config.pecbridge_relays where webtop_profile_id='a2'"));
			waitFor(TestSupport.mail(), "fwd3@dest.example", 1);
		} finally {
			// Stopped in finally, so a failed assertion doesn't leave the HTTP server running.
			api.stop(0);
		}
	}

	/** Starts the bridge on a free port with the default relay on the tests' GreenMail. */
	Configuration start(String attributes, String elements) throws Exception {
		// Binds port 0 to learn a free port, then closes the socket so the bridge can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String xml = "<evvivio-pec-bridge port=\"" + port + "\" " + attributes + "><default host=\"127.0.0.1\" port=\"3025\"/>"
				+ elements + "</evvivio-pec-bridge>";
		Configuration config = new Configuration();
		config.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		main = new Main(config);
		main.start();
		return config;
	}

	static String webtop() {
		// The & in the URL is escaped as &amp; because the URL goes into an XML attribute.
		return "<webtop driver=\"org.postgresql.Driver\" uri=\"" + System.getProperty("webtop.url").replace("&", "&amp;") + "\" user=\""
				+ System.getProperty("webtop.user") + "\" password=\"" + System.getProperty("webtop.password") + "\"/>";
	}

	void send(String from, String to) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(port));
		// mail.smtp.from sets the envelope sender, MAIL FROM, separately from the From header;
		// relaysBySender relies on that sender to pick a relay.
		props.put("mail.smtp.from", from);
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(from);
		msg.setRecipients(MimeMessage.RecipientType.TO, to);
		msg.setSubject("PEC test");
		msg.setText("test");
		Transport.send(msg);
	}

	static MimeMessage message(String to) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom("sender@pec.example");
		msg.setRecipients(MimeMessage.RecipientType.TO, to);
		msg.setSubject("PEC message");
		msg.setText("posta certificata");
		// saveChanges fills headers such as Message-ID before deliver() hands the message to
		// GreenMail.
		msg.saveChanges();
		return msg;
	}

	static int inbox(GreenMail mail, String email) throws Exception {
		GreenMailUser user = mail.getUserManager().getUserByEmail(email);
		// An address GreenMail never created counts as 0 instead of failing the lookup.
		return (user == null) ? 0 : mail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
	}

	static void waitFor(GreenMail mail, String email, int count) throws Exception {
		// Polls up to 100 × 100 ms = 10 s, then asserts, so a shortfall fails with the actual
		// count.
		for (int i = 0; i < 100 && inbox(mail, email) < count; i++) Thread.sleep(100);
		assertEquals(count, inbox(mail, email));
	}

	static void sql(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement stmt = con.createStatement()) {
			// One execute call runs several statements separated by semicolons, as empty() passes.
			stmt.execute(sql);
		}
	}

	static String value(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			// The query must return a row; the result of the first row's first column is returned.
			rs.next();
			return rs.getString(1);
		}
	}
}
