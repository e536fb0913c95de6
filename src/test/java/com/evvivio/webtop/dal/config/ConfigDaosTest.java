/*
 * Runs three config DAOs against a live database: domain names, fetchmail polls and PEC-bridge
 * fetchers. Each DAO writes its rows, reads them back, changes them and deletes them. A random
 * UUID serves as the context, so rows from earlier or parallel runs never match the queries here.
 * Every write checks the row count the DAO returns.
 */
package com.evvivio.webtop.dal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evvivio.TestSupport;
import com.evvivio.webtop.bol.config.ODomainName;
import com.evvivio.webtop.bol.config.OFetchmailPoll;
import com.evvivio.webtop.bol.config.OPecBridgeFetcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The config DAOs of 005 against the schema the program creates: each writes, reads back, changes
 * and deletes its rows.
 */
public class ConfigDaosTest {

	/**
	 * Counts matching rows with plain SQL rather than through the DAO, so the insert and delete
	 * are checked independently of DomainNamesDb's own reads. rs.next() is not tested because
	 * COUNT(*) always yields exactly one row.
	 */
	static int countDomainNames(Connection con, String name) throws Exception {
		try (PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM config.domain_names WHERE name = ?")) {
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void writeReadDelete() throws Exception {
		TestSupport.webApp();
		// The UUID keys every row this test writes, so selectByContext and deleteByContext touch
		// only this run's polls and fetchers.
		String context = UUID.randomUUID().toString();
		try (Connection con = TestSupport.dataSource().getConnection()) {
			String domain = context + ".example";
			assertEquals(1, DomainNamesDb.insert(con, new ODomainName(domain)));
			assertEquals(1, countDomainNames(con, domain));
			assertEquals(1, DomainNamesDb.delete(con, domain));
			assertEquals(0, countDomainNames(con, domain));

			// inserted out of order: the list comes back ordered by the remote user
			for (String user : new String[] { "zoe", "adam" }) {
				// The key comes from generateId before the insert and travels inside the object,
				// so later calls address the row by poll.pollId.
				OFetchmailPoll poll = new OFetchmailPoll(FetchmailPollsDb.generateId(con));
				poll.context = context;
				poll.host = "127.0.0.1";
				poll.port = 3110;
				poll.protocol = "pop3";
				poll.ssl = false;
				poll.remoteUser = user;
				poll.remotePassword = "secret";
				poll.localUser = user + "@example.com";
				assertEquals(1, FetchmailPollsDb.insert(con, poll));
			}
			ArrayList<OFetchmailPoll> polls = FetchmailPollsDb.selectByContext(con, context);
			assertEquals("adam", polls.get(0).remoteUser);
			assertEquals("zoe", polls.get(1).remoteUser);
			OFetchmailPoll poll = polls.get(0);
			poll.host = "mail.example.com";
			assertEquals(1, FetchmailPollsDb.update(con, poll));
			assertEquals("mail.example.com", FetchmailPollsDb.select(con, poll.pollId).host);
			assertEquals(1, FetchmailPollsDb.delete(con, poll.pollId));
			// Two polls were inserted and one was already deleted by id above, so exactly one row
			// remains for the context.
			assertEquals(1, FetchmailPollsDb.deleteByContext(con, context));

			OPecBridgeFetcher fetcher = new OPecBridgeFetcher(PecBridgeFetchersDb.generateId(con));
			fetcher.context = context;
			fetcher.forwardAddress = "pec@example.com";
			fetcher.deleteOnForward = true;
			fetcher.host = "127.0.0.1";
			fetcher.port = 3143;
			fetcher.protocol = "imap";
			fetcher.username = "pec";
			fetcher.password = "secret";
			assertEquals(1, PecBridgeFetchersDb.insert(con, fetcher));
			// The context holds a single fetcher here, so element 0 is the row inserted just
			// above.
			OPecBridgeFetcher read = PecBridgeFetchersDb.selectByContext(con, context).get(0);
			assertEquals("pec@example.com", read.forwardAddress);
			read.port = 3110;
			read.protocol = "pop3";
			assertEquals(1, PecBridgeFetchersDb.update(con, read));
			assertEquals("pop3", PecBridgeFetchersDb.select(con, fetcher.fetcherId).protocol);
			assertEquals(1, PecBridgeFetchersDb.deleteByContext(con, context));
			// After deleteByContext, select by id returns null for the now-missing row rather than
			// throwing.
			assertNull(PecBridgeFetchersDb.select(con, fetcher.fetcherId));
		}
	}
}
