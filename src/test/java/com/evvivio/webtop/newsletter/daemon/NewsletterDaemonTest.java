/*
 * Checks that the newsletter daemon, built from its sample config, sends a due message from
 * admin's Out folder to a static list and a data-source list. The test saves admin's newsletter
 * account options, creates both lists under a unique tag, and reads their list addresses back. It
 * then puts a due message and a scheduled one into Out over GreenMail's IMAP, and runs Main on its
 * own thread. Finally it checks what GreenMail received, the copy in Sent and what stays in Out.
 */
package com.evvivio.webtop.newsletter.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

/** The newsletter daemon, as its Main starts it on the sample config: admin's Out folder sent to a static and a data-source list. */
class NewsletterDaemonTest {

	@Test
	void sendsOutFolderToLists() throws Exception {
		// The test database's connection settings are used twice: for the data-source list's query
		// and for the daemon's own database in the config.
		String url = System.getProperty("webtop.url"), user = System.getProperty("webtop.user"), password = System.getProperty("webtop.password");
		TestSupport.webApp();
		TestSupport.Client admin = TestSupport.login("admin@demo", "admin");
		// Sets the folder names the daemon resolves as the Out and Sent folders below admin's
		// mailbox.
		admin.call("main", "SaveOptions", "newsletter-account.femail", "admin@nl.example", "newsletter-account.fout", "Out", "newsletter-account.fsent", "Sent");
		// A per-run tag keeps LookupTemplateContacts from matching lists left by earlier runs.
		String tag = "Daemon" + System.nanoTime();
		admin.call("newsletter", "AddList", "description", tag + " static");
		// The query yields two rows with email and firstname columns, so this list has two members
		// without any table behind it.
		admin.call("newsletter", "AddDSList", "description", tag + " sql", "driver", "org.postgresql.Driver", "url", url, "username", user, "password", password,
				"sql", "SELECT * FROM (VALUES ('cy@nl.example','Cy'), ('dan@nl.example','Dan')) AS t(email, firstname)");
		String to = "";
		// Each contact's email, with a trailing comma after each, becomes the To header of both
		// test messages, so they address the lists themselves.
		for (JsonElement c : JsonParser.parseString(admin.call("newsletter", "LookupTemplateContacts", "query", tag).body()).getAsJsonObject().getAsJsonArray("contacts")) {
			to += c.getAsJsonObject().get("email").getAsString() + ",";
		}
		// Group 1 is the static list's id and group 2 the data-source list's id; the pattern needs
		// the static list to come first in the lookup result.
		Matcher ids = Pattern.compile("<(\\d+)@list.nwl>.*<(\\d+)@sqllist.nwl>").matcher(to);
		assertTrue(ids.find(), to);
		admin.call("newsletter", "ManageListContacts", "crud", "create", "lists_id", ids.group(1), "data", "{\"email\":\"ann@nl.example\",\"firstname\":\"Ann\"}");
		admin.call("newsletter", "ManageListContacts", "crud", "create", "lists_id", ids.group(1), "data", "{\"email\":\"bo@nl.example\",\"firstname\":\"Bo\"}");
		// Excluding one of the two query rows leaves three real recipients, which the report check
		// further down relies on.
		admin.call("newsletter", "ToggleExcluded", "listId", "dslists." + ids.group(2), "email", "dan@nl.example", "exclude", "true");

		// the daemon's account sees admin's folders as user.admin.*, named from the account.f* settings
		GreenMail mail = TestSupport.mail();
		mail.setUser("newsletter@daemon.example", "newsletter", "newsletter");
		Session session = Session.getInstance(new Properties());
		Store store = session.getStore("imap");
		store.connect("127.0.0.1", 3143, "newsletter", "newsletter");
		// Folder paths are built with the server's own separator instead of a fixed character.
		char sep = store.getDefaultFolder().getSeparator();
		Folder out = store.getFolder("user" + sep + "admin" + sep + "Out"), sent = store.getFolder("user" + sep + "admin" + sep + "Sent");
		out.create(Folder.HOLDS_MESSAGES);
		sent.create(Folder.HOLDS_MESSAGES);
		MimeMessage later = newsletter(session, "Later {FIRSTNAME}", to);
		later.setHeader("X-Newsletter-Schedule", "true");
		// The schedule is one day ahead (86400000 ms), so the daemon must leave this message in
		// Out.
		later.setHeader("X-Newsletter-Schedule-DateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L)));
		// Both messages go into Out together; only the second one is due now.
		out.appendMessages(new Message[] {later, newsletter(session, "News for {FIRSTNAME}", to)});

		// The daemon is made to poll every second, and the first uri/user/password attributes are
		// pointed at the test database. In the XML attribute the ampersand is escaped, and
		// quoteReplacement stops a dollar sign or backslash in the values from being read as a
		// group reference.
		String conf = new String(Files.readAllBytes(Paths.get("007_evvivio/newsletter-daemon-sample.xml")), StandardCharsets.UTF_8)
				.replace("sleep=\"60\" frequency=\"10\"", "sleep=\"1\" frequency=\"0\"")
				.replaceFirst("uri=\"[^\"]*\" user=\"webtop\" password=\"webtop\"", Matcher.quoteReplacement("uri=\"" + url.replace("&", "&amp;")
						+ "\" user=\"" + user + "\" password=\"" + password + "\""));
		Configuration config = new Configuration();
		config.load(new ByteArrayInputStream(conf.getBytes(StandardCharsets.UTF_8)));
		Main main = new Main(config);
		// here GreenMail made the JVM's default Session (Main's) on properties of its own: they get the relay Main puts in System's
		main.session.getProperties().setProperty("mail.smtp.host", config.getRelayHost());
		main.session.getProperties().setProperty("mail.smtp.port", "" + config.getRelayPort());
		Thread daemon = new Thread(main);
		daemon.start();
		try {
			MimeMessage[] got = {};
			// Polls every 100 ms for up to 300 rounds, about 30 seconds, until four messages
			// arrive: three list members and admin's report.
			for (int i = 0; i < 300 && got.length < 4; i++, Thread.sleep(100)) got = mail.getReceivedMessagesForDomain("nl.example");
			assertEquals(4, got.length);
			String report = null;
			for (MimeMessage m : got) {
				// The expected first name is the local part with its first letter upper-cased;
				// "ann" gives "Ann", which matches the firstname stored for that member.
				String rcpt = ((InternetAddress) m.getAllRecipients()[0]).getAddress(), name = rcpt.substring(0, 1).toUpperCase() + rcpt.substring(1, rcpt.indexOf('@'));
				if (rcpt.startsWith("admin@")) report = m.getSubject() + "\n" + m.getContent();
				else {
					// The placeholders in the subject and body are filled in per recipient, from
					// firstname and from the member's own address.
					assertEquals("News for " + name, m.getSubject());
					assertEquals("Dear " + name + ", this goes to " + rcpt + ".", m.getContent().toString().trim());
				}
			}
			// The report names the newsletter by its raw subject and lists the three members, but
			// not the excluded one.
			assertTrue(report.startsWith("Newsletter 'News for {FIRSTNAME}': OK") && report.contains("ann@nl.example") && report.contains("bo@nl.example")
					&& report.contains("cy@nl.example") && !report.contains("dan@"), report);
			sent.open(Folder.READ_ONLY);
			assertEquals("News for {FIRSTNAME}", sent.getMessage(1).getSubject());
			// Waits up to about 5 seconds for the sent message to leave Out.
			for (int i = 0; i < 50 && out.getMessageCount() != 1; i++) Thread.sleep(100);
			out.open(Folder.READ_ONLY);
			assertEquals(1, out.getMessageCount());
			assertEquals("Later {FIRSTNAME}", out.getMessage(1).getSubject());
		} finally {
			// Stops the daemon thread, also when an assertion fails.
			daemon.interrupt();
			store.close();
		}
	}

	/**
	 * Builds a plain-text message from admin to the given comma-separated list, with the same
	 * placeholder body for every test message.
	 */
	static MimeMessage newsletter(Session session, String subject, String to) throws Exception {
		MimeMessage m = new MimeMessage(session);
		m.setFrom(new InternetAddress("admin@nl.example"));
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		m.setSubject(subject);
		m.setText("Dear {FIRSTNAME}, this goes to {EMAIL}.");
		return m;
	}
}
