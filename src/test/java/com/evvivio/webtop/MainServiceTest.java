/*
 * Drives the actions of the "main" service over HTTP as logged-in clients and checks both the
 * response bodies and the rows they leave in the database. Tests that need a user of their own
 * build it with user(), which deletes and re-inserts its rows, so the tests can be run again on
 * the same database. The helpers exec and one run plain SQL on TestSupport's data source. mails
 * polls the test mail server until enough matching messages arrive, and to and code pick one
 * message, or the six-digit code, out of them. http and cookies reach Client's private HttpClient
 * by reflection, so a test can send raw requests or move cookies between clients.
 */
package com.evvivio.webtop;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.jupiter.api.Test;

/** The handlers of ServiceRequest's service "main", logged in, with the security token. */
public class MainServiceTest {

	@Test
	void changePassword() throws Exception {
		user("pw4", 1);
		Client c = TestSupport.login("pw4@demo", "pw4");
		// A wrong old password is refused with result false and a mismatch message, and the stored
		// password stays as it was.
		String refused = c.call("main", "ChangePassword", "oldpassword", "wrong", "newpassword", "new4").body();
		assertTrue(refused.contains("result: false") && refused.contains("does not match"), refused);
		// The new password is sent with spaces around it and the next check finds "new4" stored,
		// so the handler trims it before saving.
		assertTrue(c.call("main", "ChangePassword", "oldpassword", "pw4", "newpassword", " new4 ").body().contains("result: true"));
		assertEquals("new4", one("select password from users where iddomain='demo' and login='pw4'"));
		// After the change the old password no longer yields a token and the new one does.
		assertNull(TestSupport.login("pw4@demo", "pw4").token);
		assertNotNull(TestSupport.login("pw4@demo", "new4").token);
	}

	@Test
	void themesAndToolWidth() throws Exception {
		user("th4", 1);
		Client c = TestSupport.login("th4@demo", "th4");
		assertTrue(c.call("main", "ListThemes").body().contains("{ id: 'win', desc: 'Win', defcol: 'gray' }"));
		String colors = c.call("main", "ListThemeColors", "theme", "win").body();
		assertTrue(colors.contains("{ id: 'blue', desc: 'Blue'}") && colors.contains("totalCount: 2"), colors);
		// The width is saved as a per-user setting of the main service and is written into the
		// Start page, so it lasts across page loads.
		assertEquals("{\"success\":true}", c.call("main", "SetToolComponentWidth", "width", "321").body());
		assertEquals("321", one("select value from service_settings where login='th4' and service='main' and idsetting='viewport.tool.width'"));
		assertTrue(c.get("Start").body().contains("WTStart.toolwidth = '321'"));
	}

	@Test
	void saveOptions() throws Exception {
		user("op4", 1);
		// Sync-user rows from earlier runs are removed, so the join checked below finds only what
		// this save creates.
		exec("delete from funambol.fnbl_user where username='op4@demo'");
		exec("delete from funambol.fnbl_user_role where username='op4@demo'");
		Client admin = TestSupport.login("admin@demo", "admin");
		// The administrator switches to op4 with ChangeUser, so the SaveOptions calls that follow
		// write op4's options, not admin's.
		assertTrue(admin.call("main", "ChangeUser", "login", "op4@demo").body().contains("result: true"));
		assertTrue(admin.call("main", "SaveOptions", "general-displayname", "Opt Four", "general-theme", "win", "general-color", "gray",
				"general-language", "it", "general-prodata.title", "Dr", "general-prodata.editable", "true", "general-usertype", "U",
				"general-services", "9", "general-syncenabled", "true", "general-syncpassword", "s3cret", "term-any", "x").body().contains("result: true"));
		// a later save without prodata.editable keeps the grant
		admin.call("main", "SaveOptions", "general-color", "gray");
		// Country reads IT although no country was sent and the row began with EN, so it follows
		// the language it. Security level 9 comes from general-services, and syncenabled true is
		// stored as Y.
		assertEquals("Opt Four|win|gray|it|IT|Dr|9|Y|s3cret", one("select username||'|'||theme||'|'||color||'|'||language||'|'||country||'|'||title||'|'||security_level||'|'||syncenabled||'|'||syncpassword from users where login='op4'"));
		assertEquals("win|gray|it", one("select theme||'|'||color||'|'||language from usersettings s join principals p on s.idprincipal=p.idprincipal where p.name='op4'"));
		assertEquals("Opt Four", one("select description from principals where name='op4'"));
		// The profile-data editable grant is kept as a service setting of op4, and the second save
		// above did not clear it.
		assertEquals("true", one("select value from service_settings where login='op4' and idsetting='profiledata.editable'"));
		assertEquals("Opt|Four|op4@example.com|sync_user", one("select u.first_name||'|'||u.last_name||'|'||u.email||'|'||r.role from funambol.fnbl_user u join funambol.fnbl_user_role r on u.username=r.username where u.username='op4@demo'"));
		// The sync user table does not hold the sync password as the plain text that was sent.
		assertNotEquals("s3cret", one("select password from funambol.fnbl_user where username='op4@demo'"));

		Client c = TestSupport.login("op4@demo", "op4");
		// op4 now saves fields of its own in a session as itself.
		assertTrue(c.call("main", "SaveOptions", "general-prodata.company", "ACME", "general-syncalertenabled", "true", "general-syncalerttol", "3").body().contains("result: true"));
		// A fresh login is used so the page reflects every saved value. The sync password is
		// masked, and 'integra' shows because the level is now 9.
		String page = TestSupport.login("op4@demo", "op4").page;
		for (String shown : new String[] {"displayname = 'Opt Four'", "theme = 'win'", "color = 'gray'", "lang = 'it'", "syncenabled = true",
				"syncpassword = 'xxxxxx'", "syncalertenabled = true", "syncalerttol = 3", "\"title\":\"Dr\"", "\"company\":\"ACME\"", "'integra'"}) {
			assertTrue(page.contains(shown), shown);
		}
	}

	@Test
	void checkAutoSaved() throws Exception {
		Client c = TestSupport.login("user@demo", "user");
		// With nothing auto-saved, the data object comes back empty.
		assertEquals("{\"success\":true,\"data\":{}}", c.call("main", "CheckAutoSaved").body());
	}

	@Test
	void feedback() throws Exception {
		Client c = TestSupport.login("user@demo", "user");
		String services = c.call("main", "ListFeedbackServices").body();
		assertTrue(services.contains("{\"serviceId\":\"main\",\"serviceDescription\":\"General (WebTop)\"}") && services.contains("\"serviceId\":\"term\""), services);
		// nanoTime makes the subject unique, so mails() matches only this run's messages in the
		// shared mail server.
		String subject = "Broken " + System.nanoTime();
		byte[] png = {(byte)0x89, 'P', 'N', 'G', 1, 2, 3};
		// The screenshot travels as a base64 data URL in the h2c parameter, and the action answers
		// plain success.
		assertEquals("{\"success\":true}", c.call("main", "SendFeedback", "subject", subject, "message", "It <fails>", "timestamp", "now",
				"h2c", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(png)).body());
		// One feedback produces two mails, a report to the feedback address and a copy to the
		// sender, so mails waits for two before to() picks the report.
		MimeMessage report = to(mails(subject, 2), "info@acme-software.example");
		assertEquals("user@example.com", report.getFrom()[0].toString());
		MimeMultipart mixed = (MimeMultipart)report.getContent();
		assertEquals("screenshot.jpg", mixed.getBodyPart(1).getFileName());
		// The attachment's raw base64 stream decodes back to exactly the bytes sent, so the
		// content is attached as it came, under the name screenshot.jpg.
		assertArrayEquals(png, Base64.getDecoder().decode(((MimeBodyPart)mixed.getBodyPart(1)).getRawInputStream().readAllBytes()));
		MimeMessage copy = to(mails(subject, 2), "user@example.com");
		assertArrayEquals(png, Base64.getDecoder().decode(((MimeBodyPart)((MimeMultipart)copy.getContent()).getBodyPart(1)).getRawInputStream().readAllBytes()));
		// The copy comes from a fixed feedback sender rather than from the user, and its subject
		// gets a fixed prefix.
		assertEquals("WebTop Feedback <noreply-webtop-feedback@example.com>", copy.getFrom()[0].toString());
		assertTrue(copy.getSubject().startsWith("WebTop Feedback - "));

		String anonymous = "Anonymous " + System.nanoTime();
		c.call("main", "SendFeedback", "subject", anonymous, "message", "m", "timestamp", "now", "anonymous", "true");
		// An anonymous report comes from the feedback sender address instead of the user's
		// address.
		assertTrue(mails(anonymous, 1).get(0).getFrom()[0].toString().startsWith("webtop-feedback@example.com"));
		// The pause gives a copy that is sent late time to arrive, so the count of one below is
		// not checked too early.
		Thread.sleep(500);
		assertEquals(1, mails(anonymous, 1).size(), "no copy for an anonymous user");
	}

	@Test
	void whatsnew() throws Exception {
		user("wn4", 1);
		Client c = TestSupport.login("wn4@demo", "wn4");
		assertTrue(c.call("main", "GetWhatsnew").body().contains("\"id\":\"main\",\"title\":\"WebTop\",\"html\":\"\\u003ch3\\u003eWebTop 4.5.42"));
		// Turning the news off stores the current version as the user's whatsnew.version setting.
		// After that GetWhatsnew returns an empty list, unless full=true asks for every entry.
		assertEquals("{\"success\":true}", c.call("main", "TurnOffWhatsnew").body());
		assertEquals("4.5.42", one("select value from service_settings where login='wn4' and service='main' and idsetting='whatsnew.version'"));
		assertEquals("{\"success\":true,\"data\":[]}", c.call("main", "GetWhatsnew").body());
		assertTrue(c.call("main", "GetWhatsnew", "full", "true").body().contains("\"id\":\"main\""));
	}

	@Test
	void twoFactorCodes() throws Exception {
		user("otp4", 1);
		// OTP is switched on for the demo domain, and the finally block removes it again so other
		// tests log in without a code.
		exec("insert into domainsettings (iddomain, idsetting, value) values ('demo', 'main.otp.enabled', 'true') on conflict do nothing");
		try {
			Client c = TestSupport.login("otp4@demo", "otp4");
			// Generating with email delivery mails a six-digit code, and code(1) reads it from the
			// first security-code mail.
			assertEquals("{\"success\":true}", c.call("main", "ManageOTP", "crud", "generate", "delivery", "email", "emailAddress", "otp4@example.com").body());
			String code = code(1);
			// "1000000" has seven digits, so it cannot equal any six-digit code, and enable fails.
			assertEquals("{\"success\":false}", c.call("main", "ManageOTP", "crud", "enable", "delivery", "email", "code", "1000000").body());
			assertEquals("{\"success\":true}", c.call("main", "ManageOTP", "crud", "enable", "delivery", "email", "code", code).body());
			assertEquals("email", one("select value from service_settings where login='otp4' and idsetting='otp.delivery'"));

			// login: the code arrives by mail, a wrong one is refused, "trust this device" skips the question next time
			Client d = TestSupport.login("otp4@demo", "otp4");
			// With OTP on, the password alone stops at the code form and gives no token.
			assertNull(d.token);
			assertTrue(d.page.contains("otpform"));
			// code(2) waits for the second security-code mail, the one sent for this login.
			code = code(2);
			assertTrue(d.post("Start", "code", "1000000").body().contains("Wrong username or password."));
			d.page = d.post("Start", "code", code, "trust", "true").body();
			// The token is scraped from the page the code post returns, because d's login page had
			// none.
			Matcher m = Pattern.compile("securityToken = '([\\w-]+)'").matcher(d.page);
			assertTrue(m.find(), d.page);
			d.token = m.group(1);
			// The new client gets only d's cookies whose names start with TD, so the skip of the
			// code form below rests on those cookies alone.
			Client e = new Client();
			for (HttpCookie cookie : cookies(d).getCookieStore().getCookies()) {
				if (cookie.getName().startsWith("TD")) cookies(e).getCookieStore().add(URI.create(TestSupport.webApp()), cookie);
			}
			assertTrue(e.post("Login", "username", "otp4@demo", "password", "otp4").body().contains("securityToken"));
			// untrustothers leaves one trusted-device setting, this client's. untrustthis then
			// removes that last one.
			assertEquals("{\"success\":true}", d.call("main", "ManageOTP", "crud", "untrustothers").body());
			assertEquals("1", one("select count(*) from service_settings where login='otp4' and idsetting like 'otp.trusteddevice.%'"));
			assertEquals("{\"success\":true}", d.call("main", "ManageOTP", "crud", "untrustthis").body());
			assertEquals("0", one("select count(*) from service_settings where login='otp4' and idsetting like 'otp.trusteddevice.%'"));

			// Google Authenticator: the secret comes through the QR code
			assertEquals("{\"success\":true}", d.call("main", "ManageOTP", "crud", "generate", "delivery", "googleauth").body());
			// The QR image is binary, so it is fetched with the raw HttpClient, with nowriter and
			// the csrf token in the query string.
			HttpResponse<byte[]> qr = http(d).send(HttpRequest.newBuilder(URI.create(TestSupport.webApp() + "ServiceRequest?service=main&action=GetGoogleAuthQRCodeImage&nowriter=true&size=250&csrf=" + d.token)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertEquals("image/png", qr.headers().firstValue("Content-Type").orElse(""));
			// PURE_BARCODE tells the reader that the image holds only the code, with no other
			// content around it.
			String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(qr.body()))))), java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
			// The decoded otpauth URI carries the base32 secret ([A-Z2-7]). The TOTP library turns
			// it into the current code, which enable must accept.
			m = Pattern.compile("^otpauth://totp/WebTop:otp4@example.com\\?secret=([A-Z2-7]+)&issuer=WebTop").matcher(uri);
			assertTrue(m.find(), uri);
			String totp = String.valueOf(new GoogleAuthenticator().getTotpPassword(m.group(1)));
			assertEquals("{\"success\":true}", d.call("main", "ManageOTP", "crud", "enable", "delivery", "googleauth", "code", totp).body());
			assertEquals(m.group(1), one("select value from service_settings where login='otp4' and idsetting='otp.secret'"));
			assertEquals("{\"success\":true}", d.call("main", "ManageOTP", "crud", "disable").body());
			// disable removes every otp.* setting of the user, the secret and delivery included.
			assertEquals("0", one("select count(*) from service_settings where login='otp4' and idsetting like 'otp.%'"));
		} finally {
			exec("delete from domainsettings where iddomain='demo' and idsetting='main.otp.enabled'");
		}
	}

	@Test
	void servicesUsersChangeUser() throws Exception {
		Client admin = TestSupport.login("admin@demo", "admin");
		String services = admin.call("main", "ListServices").body();
		// Each service level is listed with the comma-separated services it reaches.
		assertTrue(services.contains("{ idservice: '1', description: 'vfs,term,tracking"), services);
		assertTrue(services.contains("{ idservice: '9', description: 'vfs,term,"), services);
		assertTrue(admin.call("main", "ListUsers").body().contains("{ iduser: 'user@demo', description: 'Demo User (user@example.com) [demo]'}"));
		// An ordinary user is refused a switch to another user.
		assertTrue(TestSupport.login("user@demo", "user").call("main", "ChangeUser", "login", "admin@demo").body().contains("result: false"));
		assertTrue(admin.call("main", "ChangeUser", "login", "user@demo").body().contains("result: true"));
		String page = admin.get("Start").body();
		// After the switch, the Start page shows the target as iduser while loginusername stays
		// admin. 'integra' is absent because it follows the target's level.
		assertTrue(page.contains("WTStart.iduser = 'user'") && page.contains("WTStart.loginusername = 'admin'") && !page.contains("'integra'"), page);
	}

	@Test
	void sharing() throws Exception {
		user("sh4", 1);
		user("gm4", 1);
		// A group user grp4 is rebuilt with gm4 as its only member, and old rows are deleted first
		// so re-runs start from the same state.
		exec("delete from users where login='grp4'");
		exec("insert into users (iddomain, login, username, user_type) values ('demo', 'grp4', 'Group Four', 'G')");
		exec("delete from groups_users where grouplogin='grp4'");
		exec("insert into groups_users values (nextval('seq_groups_users'), 'demo', 'grp4', 'gm4')");
		exec("delete from workgroups where groupname='admin' and login in ('sh4', 'grp4')");
		Client admin = TestSupport.login("admin@demo", "admin");
		String tree = admin.call("main", "GetSharingTree", "node", "sharingroot").body();
		assertTrue(tree.contains("{ id:'contacts', text:'Contacts', leaf:true, iconCls:'icon-small-contacts-service' }") && tree.contains("{ id:'mail', text:'Mail',"), tree);
		String dest = admin.call("main", "ListShareDestinations", "node", "contacts", "groups", "true").body();
		assertTrue(dest.contains("{ toid: 'sh4', todesc: 'sh4' }") && dest.contains("{ toid: 'grp4', todesc: 'Group Four [G]' }"), dest);

		assertTrue(admin.call("main", "AddSharing", "node", "contacts", "toid", "sh4", "todesc", "Share", "ro", "true", "alert", "true").body().contains("result: true"));
		assertTrue(admin.call("main", "ListSharings", "node", "contacts").body().contains("{ toid: 'sh4', todesc: 'sh4', desc: 'Share', res: '', params: '', alert:true, ro:true}"));
		// Sharing contacts seeds the recipient's contacts folders.checked setting with an empty
		// list.
		assertEquals("[]", one("select value from service_settings where service='contacts' and login='sh4' and idsetting='folders.checked'"));
		assertTrue(admin.call("main", "AddSharing", "node", "contacts", "toid", "grp4", "todesc", "Group", "ro", "false", "alert", "false").body().contains("result: true"));
		// Sharing with a group seeds that setting for the group's member gm4, not for the group
		// itself.
		assertEquals("[]", one("select value from service_settings where service='contacts' and login='gm4' and idsetting='folders.checked'"));
		assertTrue(admin.call("main", "AddSharing", "node", "mail", "toid", "sh4", "todesc", "Share", "ro", "false", "alert", "false").body().contains("result: true"));
		assertTrue(admin.call("main", "UpdateSharing", "toid", "sh4", "newdesc", "Renamed").body().contains("result: true"));
		// The workgroup row keeps one column per service: contacts, shared read-only, reads B, and
		// mail, shared read-write, reads Y. The single alert column reads N after the later mail
		// share sent alert false.
		assertEquals("Renamed|B|Y|N", one("select description||'|'||contacts||'|'||mail||'|'||allert from workgroups where groupname='admin' and login='sh4'"));
		assertEquals("Y", one("select contacts from workgroups where groupname='admin' and login='grp4'"));

		assertTrue(admin.call("main", "DelSharing", "node", "contacts", "toid", "sh4").body().contains("result: true"));
		// Removing the contacts share keeps the row, with contacts F and mail still Y. Removing
		// the last share deletes the row.
		assertEquals("F|Y", one("select contacts||'|'||mail from workgroups where groupname='admin' and login='sh4'"));
		assertTrue(admin.call("main", "DelSharing", "node", "mail", "toid", "sh4").body().contains("result: true"));
		assertNull(one("select login from workgroups where groupname='admin' and login='sh4'"));
	}

	@Test
	void mobileDevices() throws Exception {
		// The temporary devices file has one line per device: id, user address, last sync time.
		Path dir = Files.createTempDirectory("zpush");
		Files.writeString(dir.resolve("devices"), "DEV1 user@example.com 2024-05-02 08:15\nDEV2 other@example.com 2024-05-01 10:00\n");
		// The sync path setting is pointed at the temporary directory with a trailing slash, in
		// the same form as the value restored in finally.
		exec("update settings set value=? where idsetting='sync.zpushpath'", dir + "/");
		try {
			Client c = TestSupport.login("user@demo", "user");
			// Only DEV1 is listed, because the other line belongs to a different address.
			assertEquals("{\"success\":true,\"devices\":[{\"device_id\":\"DEV1\",\"user\":\"user@example.com\",\"last_sync\":\"2024-05-02 08:15\"}]}", c.call("main", "GetDeviceList").body().trim());
			assertTrue(c.call("main", "DetailInfo", "device", "DEV1", "user", "user@example.com").body().contains("Last sync time: 2024-05-02 08:15"));
			assertEquals("{\"success\":true}", c.call("main", "RemoveDevice", "device", "DEV1", "user", "user@example.com").body().trim());
			// RemoveDevice rewrites the file without DEV1's line and leaves DEV2's line unchanged.
			assertEquals("DEV2 other@example.com 2024-05-01 10:00\n", Files.readString(dir.resolve("devices")));
			assertEquals("{\"success\":true,\"devices\":[]}", c.call("main", "GetDeviceList").body().trim());
		} finally {
			exec("update settings set value='stubs/zpush/' where idsetting='sync.zpushpath'");
		}
	}

	@Test
	void webtopNotifier() throws Exception {
		// With nowriter=true the action answers with a binary download instead of a text reply.
		HttpResponse<String> r = TestSupport.login("user@demo", "user").call("main", "GetWebtopNotifier", "nowriter", "true");
		assertEquals(200, r.statusCode());
		assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").orElse(""));
		assertEquals("attachment; filename=\"webtop.exe\"", r.headers().firstValue("Content-Disposition").orElse(""));
		// The served file is a classpath resource beside the AddOns class.
		assertNotNull(com.evvivio.webtop.addons.AddOns.class.getResource("webtop.exe"));
	}

	/** A fresh user of domain demo whose password is its login. */
	static void user(String login, int level) throws Exception {
		// Dependent rows go first: settings and the user row, then usersettings found through the
		// principal id, then the principal itself.
		for (String t : new String[] {"service_settings", "users"}) exec("delete from " + t + " where iddomain='demo' and login=?", login);
		exec("delete from usersettings where idprincipal in (select idprincipal from principals where iddomain='demo' and name=?)", login);
		exec("delete from principals where iddomain='demo' and name=?", login);
		exec("insert into principals (iddomain, name, description) values ('demo', ?, ?)", login, login);
		exec("insert into users (iddomain, login, username, user_type, password, passwordtype, email, theme, color, language, country, security_level) "
				+ "values ('demo', ?, ?, 'U', ?, 'PLAIN', ?, 'win', 'blue', 'en', 'EN', ?)", login, login, login, login + "@example.com", level);
	}

	static void exec(String sql, Object... params) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// JDBC parameters are 1-based, hence i + 1. Every statement runs as an update, so exec
			// is only for statements that return no rows.
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	static String one(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			// Returns the first column of the first row as a string, or null when the query finds
			// no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The messages whose subject contains the text (sent to the address, if given), waiting for at least n of them. */
	static List<MimeMessage> mails(String subject, int n, String... to) throws Exception {
		List<MimeMessage> found = new ArrayList<>();
		// Up to 50 passes 100 ms apart, about five seconds. If fewer than n messages match by
		// then, the shorter list is returned and the caller's own checks fail.
		for (int i = 0; i < 50 && found.size() < n; i++, Thread.sleep(100)) {
			// Each pass rebuilds the list from all received messages, so the result is a snapshot
			// of the last pass rather than an accumulation.
			found.clear();
			for (MimeMessage msg : TestSupport.mail().getReceivedMessages()) {
				// Only the first recipient is compared with the wanted address.
				if (msg.getSubject().contains(subject) && (to.length == 0 || msg.getAllRecipients()[0].toString().equals(to[0]))) found.add(msg);
			}
		}
		return found;
	}

	static MimeMessage to(List<MimeMessage> msgs, String address) throws Exception {
		for (MimeMessage msg : msgs) if (msg.getRecipients(Message.RecipientType.TO)[0].toString().equals(address)) return msg;
		// fail throws, so the return only satisfies the compiler.
		return fail("no mail to " + address);
	}

	/** The code of the n-th security-code mail to otp4@example.com. */
	static String code(int n) throws Exception {
		// The content is cast to String, so the code mail must be plain text. The first run of six
		// digits in it is taken as the code.
		Matcher m = Pattern.compile("(\\d{6})").matcher((String)mails("WebTop security code", n, "otp4@example.com").get(n - 1).getContent());
		assertTrue(m.find());
		return m.group(1);
	}

	static HttpClient http(Client c) throws Exception {
		// Client keeps its HttpClient in a private field named http.
		Field f = Client.class.getDeclaredField("http");
		f.setAccessible(true);
		return (HttpClient)f.get(c);
	}

	static CookieManager cookies(Client c) throws Exception {
		// This expects the client to have a CookieManager installed, since get() on an empty
		// handler throws.
		return (CookieManager)http(c).cookieHandler().get();
	}
}
