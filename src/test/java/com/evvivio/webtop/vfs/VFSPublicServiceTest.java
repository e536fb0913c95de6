/*
 * Tests share links end to end: the logged-in admin creates links with the vfs action Enable, and
 * fresh clients with no session open them under public/vfs/ followed by the returned hash. The
 * demo domain's personal cloud root is pointed at a new temporary folder, and files are made under
 * admin/pub6 and admin/drop6, so node ids such as 0,pub6/a.txt are paths in the admin's folder.
 * Log rows and notification mails arrive after the response, so helpers poll the vfs_log table and
 * the test mail server instead of reading them once. All tests share the folder, the admin session
 * and the database.
 */
package com.evvivio.webtop.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.icegreen.greenmail.util.GreenMailUtil;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Share links of the admin's personal cloud (a temporary folder), made through the service "vfs" and
 * opened at /public/vfs/hash by visitors who are not logged in (each a client of its own).
 */
class VFSPublicServiceTest {

	static Path cloud;
	static Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		cloud = Files.createTempDirectory("vfs-pub");
		Files.createDirectories(cloud.resolve("admin/pub6/sub"));
		Files.createDirectories(cloud.resolve("admin/drop6"));
		Files.writeString(cloud.resolve("admin/pub6/a.txt"), "shared");
		Files.writeString(cloud.resolve("admin/pub6/sub/b.txt"), "inner");
		// Must run before any link is made, since Enable and the public handlers resolve node ids
		// against this root.
		sql("update domainsettings set value='" + cloud + "' where iddomain='demo' and idsetting='vfs.personalcloudroot'");
		admin = TestSupport.login("admin@demo", "admin");
	}

	static void sql(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) sb.append(rs.getString(1)).append(';');
		}
		return sb.toString();
	}

	/** Waits for the access log (written after the answer) to hold the text. */
	static void logged(String sql, String text) throws Exception {
		String log = "";
		// Queries, then sleeps 100 ms, for at most 100 rounds, so it gives up after about 10
		// seconds and the assertion shows the last result.
		for (int i = 0; i < 100 && !log.contains(text); i++, Thread.sleep(100)) log = query(sql);
		assertTrue(log.contains(text), log);
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1);
	}

	/** The share link's hash (Enable). */
	static String share(String... params) throws Exception {
		// Enable answers with text holding hash:'...', and only the word characters between the
		// quotes are taken.
		return find("hash:'(\\w+)'", admin.call("vfs", "Enable", params).body());
	}

	/** A handler of the public part, reached at the link's address. */
	static String pub(Client c, String hash, String action, String... params) throws Exception {
		StringBuilder q = new StringBuilder("public/vfs/" + hash + "?action=" + action);
		// Params are name and value pairs, so an odd count fails with an index error; only values
		// are URL-encoded.
		for (int i = 0; i < params.length; i += 2) q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		HttpResponse<String> r = c.get(q.toString());
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/** The body of a mail to that address holding the text (waits for it). */
	static String mail(String to, String text) throws Exception {
		// Scans every received message on each round, so an older matching mail is found as well
		// as a new one; about 10 seconds at most.
		for (int i = 0; i < 100; i++) {
			for (MimeMessage m : TestSupport.mail().getReceivedMessages()) {
				String body = GreenMailUtil.getBody(m);
				if (InternetAddress.toString(m.getAllRecipients()).contains(to) && body.contains(text)) return body;
			}
			Thread.sleep(100);
		}
		// fail is generic and throws, which lets its result be returned as the String.
		return fail("no mail to " + to + " with " + text);
	}

	/** Expiry, e-mail login to a file, password and mailed code to a folder; wrong ones refused. */
	@Test
	void openLink() throws Exception {
		String file = share("isfile", "1", "nodo", "0,pub6/a.txt", "authtype", "N", "data", "01/01/2000", "status", "d");
		// The past expiry date makes even an unauthenticated link refuse to open.
		assertTrue(new Client().get("public/vfs/" + file).body().contains("This link has expired"));

		// The returned hash is ignored: the test relies on Enable for the same path updating the
		// link, so the hash in file now asks for an e-mail.
		share("isfile", "1", "nodo", "0,pub6/a.txt", "authtype", "E", "data", "", "status", "d");
		sql("insert into vfs_emails values ('" + file + "', 'guest6@example.com')");
		Client guest = new Client();
		assertTrue(guest.get("public/vfs/" + file).body().contains("name=\"email\""));
		assertTrue(guest.post("public/vfs/" + file, "email", "other@example.com").body().contains("This e-mail address is not allowed"));
		assertEquals("shared", guest.post("public/vfs/" + file, "email", "guest6@example.com").body());
		logged("select status from vfs_log where email='guest6@example.com'", "d;");
		// Each download also mails the admin with the visitor's address and the file name.
		assertTrue(mail("admin@example.com", "from: guest6@example.com").contains("file: \"a.txt\""));

		String folder = share("isfile", "0", "nodo", "0,pub6/sub", "authtype", "P", "psw", "s3cret", "askemail", "on", "validateemail", "on", "data", "31/12/2099", "status", "d");
		Client visitor = new Client();
		assertTrue(visitor.get("public/vfs/" + folder).body().contains("<p style=\"visibility:visible\">E-mail"));
		assertTrue(visitor.post("public/vfs/" + folder, "pass", "wrong", "email", "code6@example.com").body().contains("Wrong password"));
		// The right password with an address moves on to a mailed code, since validateemail is on.
		assertTrue(visitor.post("public/vfs/" + folder, "pass", "s3cret", "email", "code6@example.com").body().contains("Type the code we sent by e-mail to code6@example.com"));
		String code = find("is: (\\d{5})", mail("code6@example.com", "The code to open the shared files is"));
		// Choosing 54321 when the mailed code is 12345 guarantees the code sent is always wrong.
		assertTrue(visitor.post("public/vfs/" + folder, "code", code.equals("12345") ? "54321" : "12345").body().contains("Wrong code"));
		// Without a valid code the handlers must not list the folder's contents.
		assertFalse(pub(visitor, folder, "ListPublicFolder", "node", "0,pub6/sub").contains("b.txt"));
		String again = code; // a wrong code voids the mailed one, and a new one is mailed
		for (int i = 0; i < 100 && again.equals(code); i++, Thread.sleep(100)) {
			MimeMessage[] sent = TestSupport.mail().getReceivedMessages();
			// Takes the latest received mail, polling until its code differs from the first one.
			again = find("is: (\\d{5})", GreenMailUtil.getBody(sent[sent.length - 1]));
		}
		assertTrue(visitor.post("public/vfs/" + folder, "code", again).body().contains("GetVFSPublicTree"));
		assertTrue(pub(visitor, folder, "ListPublicFolder", "node", "0,pub6/sub").contains("name:'b.txt'"));
		// Clears earlier rows for this path so the check below can only pass on this download.
		sql("delete from vfs_log where idpath='0,pub6/sub/b.txt'");
		assertEquals("inner", pub(visitor, folder, "GetPublicFile", "nowriter", "true", "idfile", "0,pub6/sub/b.txt"));
		logged("select email from vfs_log where idpath='0,pub6/sub/b.txt'", "code6@example.com;");
	}

	/** A folder link without password: tree, files, a file, the folder as zip. */
	@Test
	void browse() throws Exception {
		String hash = share("isfile", "0", "nodo", "0,pub6", "authtype", "N", "data", "", "status", "d");
		Client visitor = new Client();
		assertTrue(visitor.get("public/vfs/" + hash).body().contains("GetVFSPublicTree"));
		// The node vfsroot returns the shared folder itself as the single top node.
		assertTrue(pub(visitor, hash, "GetVFSPublicTree", "node", "vfsroot").contains("{id:'0,pub6',text:'pub6',leaf:false,status:'d'}"));
		assertTrue(pub(visitor, hash, "GetVFSPublicTree", "node", "0,pub6").contains("{id:'0,pub6/sub',text:'sub',leaf:false,status:'d'}"));
		String list = pub(visitor, hash, "ListPublicFolder", "node", "0,pub6");
		// size 6 is the byte length of shared; totalCount 1 shows sub is not counted, so only
		// files are listed.
		assertTrue(list.contains("{idfile:'0,pub6/a.txt',name:'a.txt',date: new Date(") && list.contains("size: 6}") && list.contains("totalCount: 1"), list);
		assertEquals("shared", pub(visitor, hash, "GetPublicFile", "nowriter", "true", "idfile", "0,pub6/a.txt"));
		String zip = pub(visitor, hash, "GetZip", "nowriter", "true", "idfolder", "0,pub6");
		// Zip data starts with the PK signature and stores entry names as plain text, so a.txt
		// shows up in the body.
		assertTrue(zip.startsWith("PK") && zip.contains("a.txt"));
		logged("select idpath from vfs_log where status='d'", "0,pub6/a.txt;");
		logged("select idpath from vfs_log where status='d'", "0,pub6;");
		// A folder download is reported as a file named after the folder with .zip.
		mail("admin@example.com", "file: \"pub6.zip\"");
	}

	/** An upload link to a folder with its own size limit. */
	@Test
	void upload() throws Exception {
		String hash = share("isfile", "0", "nodo", "0,drop6", "authtype", "N", "data", "", "status", "u", "maxextup", "1000");
		Client visitor = new Client();
		// Opens the link page first, as a visitor would, before calling its handlers.
		visitor.get("public/vfs/" + hash);
		assertTrue(pub(visitor, hash, "GetVFSPublicTree", "node", "vfsroot").contains("status:'u'"));
		// The link's own maxextup value is reported as maxfilesize.
		assertEquals("{ maxfilesize: 1000 }", pub(visitor, hash, "GetSettings").trim());
		String up = visitor.upload("public/vfs/" + hash + "?action=UploadPublicFile&folderid=0,drop6", "up.txt", "uploaded".getBytes()).body();
		assertTrue(up.contains("{ name: 'up.txt'}"), up);
		assertEquals("uploaded", Files.readString(cloud.resolve("admin/drop6/up.txt")));
		// 2000 bytes exceeds the 1000-byte limit, so the file must not be written.
		visitor.upload("public/vfs/" + hash + "?action=UploadPublicFile&folderid=0,drop6", "big.txt", new byte[2000]);
		assertFalse(Files.exists(cloud.resolve("admin/drop6/big.txt")));
		// Uploads are logged against the target folder with status u.
		logged("select status from vfs_log where idpath='0,drop6'", "u;");
		mail("admin@example.com", "file: \"drop6 / up.txt\"");
	}
}
