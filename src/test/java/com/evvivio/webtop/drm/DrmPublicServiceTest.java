/*
 * Drives drm's public workflow pages over HTTP as a logged-in user. Fixture rows with fixed ids
 * (request 901/902, workflow W1, group 901) are seeded with plain SQL, and the leftovers of
 * earlier runs are deleted first. The test then follows links scraped from the returned HTML.
 * answerTask checks that confirming an answer records it, mails T2's group exactly once and leaves
 * the request at T3 with request and report closed. requestDocuments checks single downloads and
 * the zip of all documents.
 */
package com.evvivio.webtop.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

/**
 * drm's public pages for a logged-in user of a workflow's group, from the links drm writes:
 * answering a task and a request's documents.
 */
class DrmPublicServiceTest {

	/** Points drm's links at this run's program and gives lo_export a folder the database server writes into. */
	static String prepare(Statement st, String... sql) throws Exception {
		// base is used twice: stored as drm.pub.url so drm writes absolute links to this program,
		// and stripped from those links so the client can request them by relative path.
		String base = TestSupport.webApp();
		Path tmp = Files.createTempDirectory("drm");
		// The rwxrwxrwx mode lets a process running as another OS user create files in the
		// directory. On a file system without POSIX permissions, this call throws
		// UnsupportedOperationException.
		Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxrwxrwx"));
		// deleteOnExit only removes the directory if it is empty when the JVM exits.
		tmp.toFile().deleteOnExit();
		st.executeUpdate("UPDATE settings SET value = '" + base.substring(0, base.length() - 1) + "' WHERE idsetting = 'drm.pub.url'");
		st.executeUpdate("UPDATE settings SET value = '" + tmp + "' WHERE idsetting = 'drm.tmpdir'");
		// The extra statements run in the order given, so each test's DELETEs clear old rows
		// before its INSERTs reuse the same ids.
		for (String s : sql) st.execute(s);
		return base;
	}

	/**
	 * Returns capture group 1 of the first match. When nothing matches, the failure message is the
	 * whole page, which shows what drm actually rendered.
	 */
	static String link(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	@Test
	void answerTask() throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			String base = prepare(st,
					"DELETE FROM drm_workflow_tasks WHERE workflow_id = 'W1'",
					"DELETE FROM drm_workflow_links WHERE workflow_id = 'W1'",
					"DELETE FROM drm_workflow_tasks_status WHERE workflow_id = 'W1'",
					"DELETE FROM drm_workflow_tasks_groups WHERE group_id = 901",
					"DELETE FROM drm_groups_users WHERE group_id = 901",
					"DELETE FROM drm_requests WHERE request_id = 901",
					"DELETE FROM drm_report WHERE report_id = 901",
					"INSERT INTO drm_groups_users VALUES (901, 'user', 'demo')",
					"INSERT INTO drm_report (report_id, status) VALUES (901, 'O')",
					"INSERT INTO drm_requests (request_id, description, assign_to, status, fromreport) VALUES (901, 'Offer', 'user', 'O', 901)",
					// T1 asks yes/no; yes leads to T2, which mails its group and has one answer, so the
					// workflow goes on by itself to T3, which closes the request and its report
					"INSERT INTO drm_workflow_tasks VALUES ('W1', 'T1', 'demo', 9011, 'Approve the offer', 'N'), ('W1', 'T2', 'demo', 9012, 'Send the offer', 'M'), ('W1', 'T3', 'demo', 9013, 'Done', 'C')",
					"INSERT INTO drm_workflow_links VALUES (1, 'W1', 'T1', 'demo', 'yes', 9011, 'T2'), (2, 'W1', 'T1', 'demo', 'no', 9011, 'end'), (3, 'W1', 'T2', 'demo', 'sent', 9012, 'T3')",
					"INSERT INTO drm_workflow_tasks_groups VALUES (9012, 901)",
					"INSERT INTO drm_workflow_tasks_status VALUES ('W1', 901, 'T1', 'demo')");

			Client user = TestSupport.login("user@demo", "user");
			String page = user.get("public/drm/workflow_task_answer?type=answer&request_id=901&workflow_id=W1&task_id=T1&answer=yes&link_id=1&iddomain=demo&task_seq_id=9011").body();
			assertTrue(page.contains("Approve the offer"), page);
			String yes = link(page, "href='([^']*action=ConfirmAnswer&confirm=yes[^']*)'");
			// The scraped link is absolute and starts with base; cutting that prefix gives the
			// path the logged-in client expects.
			page = user.get(yes.substring(base.length())).body();
			assertTrue(page.contains("Your answer has been recorded"), page);
			// Confirms the same answer a second time; the mail count below proves this repeat
			// sends nothing new.
			user.get(yes.substring(base.length()));

			MimeMessage mail = null;
			int mails = 0;
			// Scans every message the mail server received, keeping the last T2 message and
			// counting them all.
			for (MimeMessage m : TestSupport.mail().getReceivedMessages()) if ("Workflow: W1 - T2".equals(m.getSubject())) { mail = m; mails++; }
			assertEquals(1, mails, "confirming the same answer again mails nobody");
			assertEquals("user@example.com", mail.getAllRecipients()[0].toString(), "the member of T2's group");
			// The message is multipart, and its second body part carries the HTML whose link is
			// checked next.
			String html = (String)((Multipart)mail.getContent()).getBodyPart(1).getContent();
			assertTrue(html.contains(base + "public/drm/workflow_task_answer?type=viewdocs&request_id=901&workflow_id=W1&task_id=T2&iddomain=demo"), html);

			// Three scalar subqueries in one SELECT give a single row holding the task, request
			// status and report status.
			ResultSet rs = st.executeQuery("SELECT (SELECT task_id FROM drm_workflow_tasks_status WHERE request_id = 901), (SELECT status FROM drm_requests WHERE request_id = 901), (SELECT status FROM drm_report WHERE report_id = 901)");
			rs.next();
			// T3 means the workflow moved on from T2 without another answer; the two C values are
			// the request's and the report's status.
			assertEquals("T3 C C", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
	}

	@Test
	void requestDocuments() throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			String base = prepare(st,
					"SELECT lo_unlink(file) FROM drm_documents WHERE document_id IN (9021, 9022, 9023)",
					"DELETE FROM drm_documents WHERE document_id IN (9021, 9022, 9023)",
					"DELETE FROM drm_documents_link WHERE request_id = 902",
					"DELETE FROM drm_requests WHERE request_id = 902",
					"INSERT INTO drm_requests (request_id, description, status) VALUES (902, 'Documents', 'O')",
					// two revisions of a.txt, the latest first; b.txt is linked to the request
					"INSERT INTO drm_documents VALUES (9021, 902, 'a.txt', '2015-02-01', lo_from_bytea(0, 'new')), (9022, 902, 'a.txt', '2015-01-01', lo_from_bytea(0, 'old')), (9023, NULL, 'b.txt', '2015-01-01', lo_from_bytea(0, 'linked'))",
					"INSERT INTO drm_documents_link VALUES (902, 9023, 'admin', 'demo')");
			Client user = TestSupport.login("user@demo", "user");
			String page = user.get("public/drm/workflow_task_answer?type=viewdocs&request_id=902&workflow_id=W1&task_id=T1&iddomain=demo").body();

			// a.txt has two revisions, dated 2015-02-01 and 2015-01-01; the link must serve the
			// later one, whose content is "new".
			String a = link(page, "href='([^']*action=DownloadFile[^']*filename=a.txt[^']*)'");
			assertEquals("new", user.get(a.substring(base.length())).body(), "the latest revision");
			String b = link(page, "href='([^']*action=DownloadFile[^']*filename=b.txt[^']*)'");
			assertEquals("linked", user.get(b.substring(base.length())).body());

			// This href is unquoted, so the regex stops the link at a space, a '#' or a '>'.
			String all = link(page, "href=([^ #>]*action=DownloadAllFile[^ #>]*)");
			String zip = user.get(all.substring(base.length())).body();
			// The zip is read as a string: "PK" is the zip signature, and file names appear as
			// plain text in zip entry headers.
			assertTrue(zip.startsWith("PK") && zip.contains("a.txt") && zip.contains("b.txt"), zip);
		}
	}
}
