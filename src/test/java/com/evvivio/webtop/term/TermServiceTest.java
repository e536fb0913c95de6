package com.evvivio.webtop.term;

import static org.junit.jupiter.api.Assertions.*;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/** The terminal profiles of service "term", per user. */
public class TermServiceTest {

	@Test
	void terminalProfiles() throws Exception {
		Client c = TestSupport.login("user@demo", "user");
		c.call("term", "DeleteTerm", "name", "srv4");
		assertTrue(c.call("term", "SaveTerm", "name", "srv4", "protocol", "ssh", "host", "h1", "term", "xterm", "width", "80", "height", "24", "fontsize", "12.5", "bgcolor", "black").body().contains("{result:'T'}"));
		assertTrue(c.call("term", "SaveTerm", "name", "srv4", "protocol", "telnet", "host", "h2", "term", "vt100", "width", "132").body().contains("{result:'T'}"));
		assertTrue(c.call("term", "SaveTerm", "name", "bad4", "width", "wide").body().contains("{result:'F'}"));
		assertTrue(c.call("term", "GetConnections").body().contains("{name: 'srv4',type:'telnet',host:'h2',term:'vt100',width:'132',height:'null',fontsize:'null',bgcolor:'null'}"));
		assertEquals("1", one("select count(*) from terminal where login='user' and name='srv4'"));
		assertFalse(TestSupport.login("admin@demo", "admin").call("term", "GetConnections").body().contains("srv4"), "per user");
		assertTrue(c.call("term", "DeleteTerm", "name", "srv4").body().contains("{result:'T'}"));
		assertEquals("0", one("select count(*) from terminal where login='user' and name='srv4'"));
	}

	static String one(String sql) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
