/*
 * Checks the cleanup job that removes expired personal-cloud share links, run by calling the
 * deleteExpiredTask of the VFSServiceGeneral the started app holds. The instance is found in
 * WebTopApp's field generals by reflection. It first runs with the demo domain's cloud root
 * setting removed, where finishing without an exception is the check. It then seeds three links,
 * runs the job again and checks which files and rows remain.
 */
package com.evvivio.webtop.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.webtop.WebTopApp;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The background part of vfs, as the program started it: the expired share links of the personal cloud go, with their files and addresses. */
class VFSServiceGeneralTest {

	/**
	 * Binds args by position from 1; returns the update count for statements, else the first
	 * column of the first row, so a query must return at least one row.
	 */
	static long sql(String sql, Object... args) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
			if (!st.execute()) return st.getUpdateCount();
			try (ResultSet rs = st.getResultSet()) { rs.next(); return rs.getLong(1); }
		}
	}

	@Test
	void deleteExpired() throws Exception {
		TestSupport.webApp();
		Field f = WebTopApp.class.getDeclaredField("generals");
		f.setAccessible(true);
		// get throws if the app registered no VFSServiceGeneral.
		VFSServiceGeneral general = (VFSServiceGeneral)((List<?>)f.get(WebTopApp.getInstance())).stream()
				.filter(g -> g instanceof VFSServiceGeneral).findFirst().get();

		// a domain without a personal cloud is passed over (it stopped the run)
		sql("DELETE FROM domainsettings WHERE iddomain='demo' AND idsetting='vfs.personalcloudroot'");
		// Removing rows with the g8 prefix makes the counts below see only this test's links.
		sql("DELETE FROM vfs_du WHERE hash LIKE 'g8%'");
		sql("DELETE FROM vfs_emails WHERE hash LIKE 'g8%'");
		general.deleteExpiredTask.execute(null);

		Path cloud = Files.createTempDirectory("vfs-general");
		sql("INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'vfs.personalcloudroot', ?)", cloud.toString());
		Path emails = Files.createDirectories(cloud.resolve("admin/Emails"));
		Path box = Files.createDirectories(cloud.resolve("admin/Uploads/box"));
		Files.writeString(emails.resolve("old.txt"), "old");
		Files.writeString(emails.resolve("new.txt"), "new");
		Files.writeString(box.resolve("a.txt"), "a");
		// Emails links go 7 days after their expiry, Uploads links 30 days after
		String[][] links = {{"0,Emails/old.txt", "d", "g8old", "10"}, {"0,Emails/new.txt", "d", "g8new", "2"}, {"0,Uploads/box", "u", "g8box", "40"}};
		for (String[] l : links) {
			// scadenza is now minus the given days, e.g. 10 days ago for g8old.
			sql("INSERT INTO vfs_du (login, iddomain, idpath, status, hash, scadenza, authtype) VALUES ('admin', 'demo', ?, ?, ?, now() - CAST(? AS interval), 'E')",
					l[0], l[1], l[2], l[3] + " days");
			sql("INSERT INTO vfs_emails (hash, email) VALUES (?, 'friend@example.com')", l[2]);
		}

		// g8old expired 10 days ago, past 7, and g8box 40, past 30, so both go; g8new at 2 stays.
		general.deleteExpiredTask.execute(null);
		assertFalse(Files.exists(emails.resolve("old.txt")));
		assertTrue(Files.exists(emails.resolve("new.txt")));
		// For an upload link the whole shared folder is removed, not only its files.
		assertFalse(Files.exists(box));
		assertEquals(1, sql("SELECT COUNT(*) FROM vfs_du WHERE hash LIKE 'g8%'"));
		assertEquals(1, sql("SELECT COUNT(*) FROM vfs_du WHERE hash = 'g8new'"));
		assertEquals(1, sql("SELECT COUNT(*) FROM vfs_emails WHERE hash LIKE 'g8%'"));
		assertEquals(1, sql("SELECT COUNT(*) FROM vfs_emails WHERE hash = 'g8new'"));
	}
}
