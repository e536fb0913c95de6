package com.evvivio.webtop.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.evvivio.stubs.dropbox.DropboxServer;
import com.evvivio.stubs.gdrive.GDriveServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Linking and browsing a Dropbox and a Google Drive store through the service "vfs", against the
 * stand-ins stubs/dropbox (HTTPS, its certificate trusted through dropbox.certificate) and stubs/gdrive,
 * each serving a temporary folder, with the app keys of the seed.
 */
class CloudStorageTest {

	static Path dropbox, gdrive;
	static HttpClient browser;
	static Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		Path dir = Files.createTempDirectory("cloud");
		dropbox = Files.createDirectories(dir.resolve("dropbox"));
		gdrive = Files.createDirectories(dir.resolve("gdrive"));
		Path certificate = dir.resolve("dropbox.pem");
		// the SDK takes a host name alone: https on port 443
		DropboxServer.start(443, dropbox, certificate, "webtopapp", "webtopsecret", 4242, "Ada Admin");
		System.setProperty("dropbox.host", "127.0.0.1");
		System.setProperty("dropbox.certificate", certificate.toString());
		// tokens of 60 s: VFSManager refreshes a token that expires within a minute at each use
		int gd = GDriveServer.start(0, gdrive, "webtop.apps.googleusercontent.com", "webtopsecret", "ada@example.com", "Ada Admin", 60).getAddress().getPort();
		System.setProperty("gdrive.url", "http://127.0.0.1:" + gd + "/");

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		try (InputStream in = Files.newInputStream(certificate)) {
			ks.setCertificateEntry("dropbox", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		browser = HttpClient.newBuilder().sslContext(ssl).build();
		TestSupport.webApp();
		admin = TestSupport.login("admin@demo", "admin");
	}

	static String call(String action, String... params) throws Exception {
		HttpResponse<String> r = admin.call("vfs", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/** The data of a JsonResult that succeeded. */
	static JsonObject data(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		assertTrue(o.get("success").getAsBoolean(), json);
		return o.getAsJsonObject("data");
	}

	static String query(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Links the store (the user opens the link, approves, and pastes the code shown) and returns its idvfs. */
	static String link(String action, String name) throws Exception {
		String url = data(call(action, "crud", "generate")).get("authUrl").getAsString();
		String page = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
		Matcher m = Pattern.compile("<code>(\\w+)</code>").matcher(page);
		assertTrue(m.find(), page);
		assertEquals(name, data(call(action, "crud", "exchange", "code", m.group(1))).get("name").getAsString());
		assertTrue(call(action, "crud", "save", "name", "").contains("\"success\":true"));
		return query("select max(idvfs) from vfs where name='" + name + "'");
	}

	/** Browses, uploads, downloads, makes a folder and deletes in a linked store. */
	static void browse(String id, Path folder) throws Exception {
		Files.writeString(folder.resolve("there.txt"), "already there");
		assertTrue(admin.upload("vfs", "UploadFile", "hello.txt", "hello".getBytes(), "folderid", id).body().contains("{ name: 'hello.txt'}"));
		assertEquals("hello", Files.readString(folder.resolve("hello.txt")));
		assertTrue(call("NewFolder", "name", "docs", "vfsid", id).contains("\"success\":true"));
		assertTrue(Files.isDirectory(folder.resolve("docs")));
		assertTrue(call("GetVFSTree", "node", id).contains("{id:'" + id + ",docs',text:'docs'"));
		String list = call("ListFolder", "node", id);
		assertTrue(list.contains("name:'hello.txt',local:false") && list.contains("size: 5,") && list.contains("name:'there.txt'"), list);
		assertEquals("already there", admin.call("vfs", "GetFile", "nowriter", "true", "idfile", id + ",there.txt").body());
		assertTrue(call("DelFile", "vfsid", id + ",hello.txt").contains("\"success\":true"));
		assertTrue(call("DelFolder", "vfsid", id + ",docs").contains("\"success\":true"));
		assertFalse(Files.exists(folder.resolve("hello.txt")) || Files.exists(folder.resolve("docs")));
	}

	@Test
	void dropbox() throws Exception {
		String id = link("SetupDropbox", "Ada Admin (Dropbox)");
		assertTrue(query("select uri from vfs where idvfs=" + id).matches("dropbox://4242:\\w+@dropbox\\.com/"));
		assertTrue(call("GetVFSTree", "node", "vfsroot").contains("{id:'" + id + "',text:'Ada Admin (Dropbox)'"));
		browse(id, dropbox);
	}

	/** The access token, nearly expired at each use, is refreshed, and the store's row follows. */
	@Test
	void googleDrive() throws Exception {
		String id = link("SetupGDrive", "ada@example.com (Google Drive)");
		String uri = query("select uri from vfs where idvfs=" + id);
		assertTrue(uri.matches("gdrive://ada%40example\\.com:\\w+@drive\\.google\\.com/"), uri);
		assertTrue(call("GetVFSTree", "node", "vfsroot").contains("{id:'" + id + "',text:'ada@example.com (Google Drive)'"));
		browse(id, gdrive);
		String refreshed = query("select uri from vfs where idvfs=" + id);
		assertNotEquals(uri, refreshed);
		assertTrue(query("select parameters from vfs where idvfs=" + id).contains(refreshed.replaceAll(".*:(\\w+)@.*", "$1")));
	}
}
