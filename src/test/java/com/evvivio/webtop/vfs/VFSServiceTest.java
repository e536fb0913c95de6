package com.evvivio.webtop.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service "vfs": the personal cloud in a temporary folder, an SFTP file server (Apache MINA sshd)
 * and an FTP store (Apache FtpServer), both on loopback over temporary folders.
 */
class VFSServiceTest {

	/**
	 * cloud becomes vfs.personalcloudroot, and each user's files land in a folder named by login
	 * below it (cloud/admin, cloud/user). remote is the one folder that both SFTP and FTP serve.
	 */
	static Path cloud, remote;
	static int sftpPort, ftpPort;
	static Client admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		cloud = Files.createTempDirectory("vfs-cloud");
		remote = Files.createTempDirectory("vfs-remote");
		// a.txt holds the 6 bytes of "remote", which browse expects as "size: 6". It sits with sub
		// under docs, the folder the fileservers row names, so both appear at the top of node
		// 'files'.
		Files.createDirectories(remote.resolve("docs/sub"));
		Files.writeString(remote.resolve("docs/a.txt"), "remote");

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only ftpu/ftpp is accepted, the same pair the fileservers row and the FTP user carry.
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("ftpu") && password.equals("ftpp"));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Every SFTP session is rooted at remote, so the path /docs in the fileservers row
		// resolves to remote/docs.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote));
		// commons-vfs asks the server for "id -u" to weigh the permissions of a file
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.start();
		// The port is read back only after start, once the server is bound, and goes into the
		// fileservers row and the expected tree text.
		sftpPort = sshd.getPort();

		FtpServerFactory ftp = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the listener take any free port; the port actually bound is read from the
		// listener after server.start().
		listener.setPort(0);
		ftp.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpu");
		user.setPassword("ftpp");
		user.setHomeDirectory(remote.toString());
		// WritePermission lets the FTP user change files, and ConcurrentLoginPermission(0, 0) sets
		// no cap on concurrent logins, in total or per address.
		user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		ftp.getUserManager().save(user);
		FtpServer server = ftp.createServer();
		server.start();
		ftpPort = ftp.getListener("default").getPort();

		sql("update domainsettings set value='" + cloud + "' where iddomain='demo' and idsetting='vfs.personalcloudroot'");
		// Clears any earlier 'files' row, so the insert below leaves just one server with that id.
		sql("delete from fileservers where idfileserver='files'");
		// 'files' is the node id that browse uses, and the address carries the SFTP port read
		// above. '/docs' is the folder shown at that node, followed by the credentials sshd
		// accepts.
		sql("insert into fileservers values ('files', 'demo', '127.0.0.1:" + sftpPort + "', '/docs', 'ftpu', 'ftpp', 'user,admin')");
		admin = TestSupport.login("admin@demo", "admin");
	}

	/**
	 * Each statement gets its own connection, closed by try-with-resources; it is meant for
	 * updates only, as its result count is dropped.
	 */
	static void sql(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * Joins the first column of every row, each followed by ';': no rows give "", one row "7;",
	 * three rows "a;b;c;". Callers compare against these forms or strip the ';' from a single
	 * value.
	 */
	static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection con = TestSupport.dataSource().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) sb.append(rs.getString(1)).append(';');
		}
		return sb.toString();
	}

	/**
	 * A status other than 200 fails the test at once, with the body as the message; otherwise the
	 * body is returned for text checks.
	 */
	static String call(Client c, String action, String... params) throws Exception {
		HttpResponse<String> r = c.call("vfs", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/**
	 * Returns group 1 of the first match and fails when there is none; e.g. find("hash:'(\\w+)'",
	 * "{hash:'ab12'}") gives "ab12".
	 */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1);
	}

	@Test
	void browse() throws Exception {
		// Node ids join a root id and a path with a comma: '0' is the personal cloud, 'files' the
		// SFTP server, so '0,Emails' and 'files,sub' are folders inside them.
		String root = call(admin, "GetVFSTree", "node", "vfsroot");
		assertTrue(root.contains("{id:'0',text:'My cloud'") && root.contains("{id:'files',text:'files [127.0.0.1:" + sftpPort + " SFTP]'"), root);
		assertTrue(call(admin, "GetVFSTree", "node", "0").contains("{id:'0,Emails',text:'Emails'"));
		assertTrue(call(admin, "GetVFSTree", "node", "files").contains("{id:'files,sub',text:'sub'"));
		String list = call(admin, "ListFolder", "node", "files");
		// local:false marks entries served over SFTP; a vfs on a local path, as in storageAdmin,
		// lists local:true.
		assertTrue(list.contains("{idfile:'files,a.txt',name:'a.txt',local:false") && list.contains("size: 6,"), list);
		String settings = call(admin, "GetSettings");
		// 20971520 is 20 × 1024 × 1024, the byte count of 20 MiB.
		assertTrue(settings.contains("personalCloud: true") && settings.contains("maxintupload: 20971520"), settings);
	}

	@Test
	void transfer() throws Exception {
		// folderid "0" is the admin's cloud root, which maps to cloud/admin as the disk checks
		// below show.
		assertTrue(admin.upload("vfs", "UploadFile", "hello.txt", "hello".getBytes(), "folderid", "0").body().contains("{ name: 'hello.txt'}"));
		HttpResponse<String> file = admin.call("vfs", "GetFile", "nowriter", "true", "idfile", "0,hello.txt");
		assertEquals("hello", file.body());
		assertTrue(file.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
		assertEquals("text/plain", admin.call("vfs", "OpenFile", "nowriter", "true", "idfile", "0,hello.txt").headers().firstValue("Content-Type").orElse(""));
		assertTrue(call(admin, "NewFolder", "name", "docs", "vfsid", "0").contains("\"success\":true"));
		// A duplicate folder still answers 200; the refusal is only in the body text.
		assertTrue(call(admin, "NewFolder", "name", "docs", "vfsid", "0").contains("already exists"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The stream is closed before toByteArray, so the zip's central directory is written and
		// ViewZip can read it.
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("in.txt"));
			zos.write("zipped".getBytes());
		}
		admin.upload("vfs", "UploadFile", "z.zip", zip.toByteArray(), "folderid", "0,docs");
		// Inside a cloud the path after the comma uses '/', here the zip in docs.
		assertTrue(call(admin, "ViewZip", "vfsid", "0,docs/z.zip").contains("\"name\":\"in.txt\""));
		call(admin, "Unzip", "vfsid", "0,docs/z.zip");
		assertEquals("zipped", Files.readString(cloud.resolve("admin/docs/in.txt")));

		assertTrue(call(admin, "DelFile", "vfsid", "0,hello.txt").contains("\"success\":true"));
		assertTrue(call(admin, "DelFolder", "vfsid", "0,docs").contains("\"success\":true"));
		assertFalse(Files.exists(cloud.resolve("admin/hello.txt")) || Files.exists(cloud.resolve("admin/docs")));
		// Ordering by id gives the log order. The expected run is contiguous, so the refused
		// second NewFolder, ViewZip and Unzip add no row between the entries of the other calls.
		String ops = query("select operation from vfs_oplogs where login='admin' order by id");
		assertTrue(ops.contains("FILE_UPLOADED;FILE_DOWNLOADED;FILE_OPENED;FOLDER_CREATED;FILE_UPLOADED;FILE_DELETED;FOLDER_DELETED;"), ops);
	}

	/** A folder named with a quote, shared for upload with a password holding a quote. */
	@Test
	void shareLinks() throws Exception {
		call(admin, "NewFolder", "name", "it's", "vfsid", "0");
		// isfile 0 marks a folder, status u an upload link, data is the expiry as dd/MM/yyyy, and
		// the answer carries the new link's hash.
		String up = call(admin, "Enable", "isfile", "0", "nodo", "0,it's", "authtype", "P", "psw", "p'w", "data", "31/12/2099", "status", "u", "maxextup", "1000");
		String hash = find("hash:'(\\w+)'", up);
		String tree = call(admin, "GetVFSTree", "node", "0");
		// Quotes come back backslash-escaped. 31/12/2099 shows as new Date(2099,11,31), since
		// JavaScript months count from 0, and hashd is 'null' with no download link.
		assertTrue(tree.contains("{id:'0,it\\'s'") && tree.contains("upload: true, udate: new Date(2099,11,31),hashd:'null',hashu:'" + hash + "'")
				&& tree.contains("passwordu:'p\\'w'"), tree);
		// Empty download fields leave the download side untouched; 01/06/2098 in dd/MM/yyyy is
		// listed by FillGridShare as 2098-06-01.
		call(admin, "UpdateData", "hashd", "", "datadown", "", "hashu", hash, "dataup", "01/06/2098");
		assertTrue(call(admin, "FillGridShare").contains("{ id:'" + hash + "', path:'file://" + cloud + "/admin/it\\'s', status:'Upload', expire:'2098-06-01'}"));

		// An e-mail row tied to the hash, to see that UpdateHash carries it along.
		sql("insert into vfs_emails values ('" + hash + "', 'a@example.com')");
		// Renaming the upload hash to 'feed' must reach all three tables, so the union yields
		// "feed;feed;feed;". The doubled quote in 'it''s' is SQL escaping.
		call(admin, "UpdateHash", "hasholdd", "", "hashnewd", "", "hasholdu", hash, "hashnewu", "feed");
		assertEquals("feed;feed;feed;", query("select hash from vfs_du where idpath='0,it''s' union all select hash from vfs_du_params where hash='feed'"
				+ " union all select hash from vfs_emails where email='a@example.com'"));
		call(admin, "DeleteShare", "id", "feed");
		assertEquals("", query("select hash from vfs_du where idpath='0,it''s' union all select hash from vfs_du_params where hash='feed'"
				+ " union all select hash from vfs_emails where hash='feed'"));

		// authtype N (download) and E (upload) links on the same folder, both dropped by one
		// ResetDownUp. Then a file link on 0,Emails is dropped by Reset, leaving none on either
		// path.
		String d = find("hash:'(\\w+)'", call(admin, "Enable", "isfile", "0", "nodo", "0,it's", "authtype", "N", "data", "", "status", "d"));
		String u = find("hash:'(\\w+)'", call(admin, "Enable", "isfile", "0", "nodo", "0,it's", "authtype", "E", "psw", "", "data", "", "status", "u"));
		call(admin, "ResetDownUp", "hashd", d, "hashu", u);
		String e = find("hash:'(\\w+)'", call(admin, "Enable", "isfile", "1", "nodo", "0,Emails", "authtype", "N", "data", "", "status", "d"));
		call(admin, "Reset", "hash", e);
		assertEquals("", query("select hash from vfs_du where idpath in ('0,it''s', '0,Emails')"));

		// deleting a folder drops the links below it, not those of a sibling its name matches as a LIKE pattern
		for (String folder : new String[] {"a_b", "axb"}) {
			// In LIKE, '_' matches any one character, so 'a_b' also matches 'axb'. Deleting a_b
			// must remove only a_b/in's link, leaving axb/in's, which the query's pattern would
			// match as well.
			call(admin, "NewFolder", "name", folder, "vfsid", "0");
			call(admin, "NewFolder", "name", "in", "vfsid", "0," + folder);
			call(admin, "Enable", "isfile", "0", "nodo", "0," + folder + "/in", "authtype", "N", "data", "", "status", "d");
		}
		call(admin, "DelFolder", "vfsid", "0,a_b");
		assertEquals("0,axb/in;", query("select idpath from vfs_du where idpath like '0,a%b/in'"));
	}

	@Test
	void storageAdmin() throws Exception {
		String domains = call(admin, "FillComboDominio");
		// A single '[' means the answer holds one array, with demo among its entries.
		assertTrue(domains.startsWith("{data:[{") && domains.contains("{iddomain:'demo',domains:'Demo'}") && domains.indexOf('[') == domains.lastIndexOf('['), domains);
		// Requires at least two logins, each as {login:'...'}, joined by ",\n" and closed by "]
		// }".
		assertTrue(call(admin, "FillComboUtente", "domain", "demo").trim().matches("\\{data:\\[\\{login:'\\w+'\\}(,\\n\\{login:'\\w+'\\})+\\] \\}"));

		assertTrue(call(admin, "Adds", "name", "local", "path", remote.toString(), "user", "admin", "domain", "demo").contains("success:true"));
		// The newest idvfs is taken as the row just added; the trailing ';' from query is
		// stripped.
		String id = query("select max(idvfs) from vfs").replace(";", "");
		// Repointing the vfs to remote/docs makes ListFolder show a.txt, marked local:true because
		// the path is read from disk.
		call(admin, "Update", "idvfs", id, "name", "remote docs", "path", remote.resolve("docs").toString(), "user", "admin", "domain", "demo");
		assertTrue(call(admin, "FillGrid").contains("{ idvfs:'" + id + "', name:'remote docs', dir:'" + remote.resolve("docs") + "', user:'admin',domain:'demo'}"));
		assertTrue(call(admin, "ListFolder", "node", id).contains("name:'a.txt',local:true"));
		call(admin, "Delete", "idvfs", id, "user", "admin", "domain", "demo");

		// The FTP store is saved under the admin and shows in the tree as host:port (user), with
		// docs at its top since the FTP home is remote.
		assertTrue(call(admin, "SetupFTP", "crud", "save", "proto", "ftp", "host", "127.0.0.1:" + ftpPort, "ftpuser", "ftpu", "ftppass", "ftpp").contains("\"success\":true"));
		String ftp = query("select max(idvfs) from vfs").replace(";", "");
		assertTrue(call(admin, "GetVFSTree", "node", "vfsroot").contains("{id:'" + ftp + "',text:'127.0.0.1:" + ftpPort + " (ftpu)'"));
		assertTrue(call(admin, "GetVFSTree", "node", ftp).contains("{id:'" + ftp + ",docs',text:'docs'"));
		assertTrue(call(admin, "ListFolder", "node", ftp + ",docs").contains("name:'a.txt',local:false"));
		call(admin, "Delete", "idvfs", ftp, "user", "admin", "domain", "demo");
		assertEquals("", query("select idvfs from vfs where idvfs in (" + id + "," + ftp + ")"));
	}

	/** The user's own upload limits, through main's SaveOptions; an upload beyond the limit is refused. */
	@Test
	void options() throws Exception {
		// A second client with its own login; the limits are saved through the main service but
		// read back through vfs.
		Client user = TestSupport.login("user@demo", "user");
		assertTrue(user.call("main", "SaveOptions", "vfs-enable", "true", "vfs-maxintup", "10", "vfs-maxextup", "20").body().contains("result: true"));
		String settings = call(user, "GetSettings");
		assertTrue(settings.contains("enable:true") && settings.contains("maxintupload: 10,") && settings.contains("maxextupload: 20,"), settings);
		// "more than ten bytes" is 19 bytes and is refused, while "ten bytes!" is exactly 10 and
		// is kept, so a file equal to the limit of 10 passes.
		user.upload("vfs", "UploadFile", "big.txt", "more than ten bytes".getBytes(), "folderid", "0");
		assertFalse(Files.exists(cloud.resolve("user/big.txt")));
		user.upload("vfs", "UploadFile", "small.txt", "ten bytes!".getBytes(), "folderid", "0");
		assertEquals("ten bytes!", Files.readString(cloud.resolve("user/small.txt")));
	}
}
