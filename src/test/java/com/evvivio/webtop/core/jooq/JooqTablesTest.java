/*
 * Writes one row through each generated jOOQ table, view or record with DSL against the started
 * app's database, then reads it back. A random UUID keys the rows so runs do not collide. The two
 * access-log views get no inserts of their own: four actions are inserted into core.access_log for
 * one session, and both views are read for it. at() builds the expected times on a fixed day.
 */
package com.evvivio.webtop.core.jooq;

import static com.evvivio.webtop.core.jooq.config.tables.FetchmailPolls.FETCHMAIL_POLLS;
import static com.evvivio.webtop.core.jooq.core.tables.CustomersDeprecated.CUSTOMERS_DEPRECATED;
import static com.evvivio.webtop.core.jooq.core.tables.VwAccessLog.VW_ACCESS_LOG;
import static com.evvivio.webtop.core.jooq.core.tables.VwAuthDetails.VW_AUTH_DETAILS;
import static com.evvivio.webtop.vfs.jooq.tables.SharingLinks.SHARING_LINKS;
import static com.evvivio.webtop.vfs.jooq.tables.Stores.STORES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evvivio.TestSupport;
import com.evvivio.webtop.core.bol.ODomainAccessLog;
import com.evvivio.webtop.core.jooq.config.tables.records.FetchmailPollsRecord;
import com.evvivio.webtop.core.jooq.core.tables.records.CustomersDeprecatedRecord;
import com.evvivio.webtop.core.jooq.core.tables.records.VwAccessLogRecord;
import com.evvivio.webtop.core.jooq.core.tables.records.VwAuthDetailsRecord;
import com.evvivio.webtop.vfs.jooq.tables.records.SharingLinksRecord;
import com.evvivio.webtop.vfs.jooq.tables.records.StoresRecord;

import java.sql.Timestamp;
import java.util.UUID;

import org.joda.time.DateTime;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

/**
 * The jOOQ tables of 011 and 015 over the schema the program creates: rows written through their
 * records (or, for the access-log views, into the table under them) come back through DSL queries.
 */
public class JooqTablesTest {

	static DateTime at(String time) {
		// Timestamp.valueOf reads the text in the JVM's default zone, so the result matches
		// timestamps written the same way below.
		return new DateTime(Timestamp.valueOf("2024-05-02 " + time).getTime());
	}

	@Test
	void queriesOverEachTable() throws Exception {
		TestSupport.webApp();
		DSLContext ctx = DSL.using(TestSupport.dataSource(), SQLDialect.POSTGRES);
		String id = UUID.randomUUID().toString();

		FetchmailPollsRecord poll = ctx.newRecord(FETCHMAIL_POLLS);
		poll.values(null, id, "127.0.0.1", (short) 3110, "pop3", false, "jsmith", "secret", "jsmith@example.com");
		// The poll id is reset so the insert leaves it to the database. The whole record is then
		// compared with the fetched row, so store must have taken the generated id back.
		poll.reset(FETCHMAIL_POLLS.POLL_ID);
		poll.store();
		assertEquals(poll, ctx.selectFrom(FETCHMAIL_POLLS).where(FETCHMAIL_POLLS.CONTEXT.eq(id)).fetchOne());

		ctx.executeInsert(new CustomersDeprecatedRecord(id, "ACME", "C", null, "Rome", null, null, "IT", null,
				null, "N", null, null, "A", "demo", null, null, null));
		assertEquals("ACME", ctx.selectFrom(CUSTOMERS_DEPRECATED).where(CUSTOMERS_DEPRECATED.CUSTOMER_ID.eq(id)).fetchOne().getDescription());

		StoresRecord store = ctx.newRecord(STORES);
		store.setDomainId("demo");
		store.setUserId(id);
		store.setProvider("ftp");
		store.setName("Archive");
		store.setUri("ftp://127.0.0.1/archive");
		store.store();
		// store() fills store_id with the value the database generated.
		assertNotNull(store.getStoreId());
		assertEquals("Archive", ctx.selectFrom(STORES).where(STORES.STORE_ID.eq(store.getStoreId())).fetchOne().getName());

		ctx.executeInsert(new SharingLinksRecord(id, "demo", id, "D", store.getStoreId(), "/docs/a.txt", "abc",
				at("10:00:00"), at("12:00:00"), "P", "pw", true));
		SharingLinksRecord link = ctx.selectFrom(SHARING_LINKS).where(SHARING_LINKS.SHARING_LINK_ID.eq(id)).fetchOne();
		assertEquals(at("12:00:00"), link.getExpiresOn());
		assertEquals(true, link.getNotify());

		// Four actions in one session: a failure at 09:59, success at 10:00, OTP-less
		// authentication at 10:01, logout at 10:31.
		String[][] events = { { "LOGIN_FAILURE", "09:59:00" }, { "LOGIN_SUCCESS", "10:00:00" }, { "AUTHENTICATED", "10:01:00" }, { "LOGOUT", "10:31:00" } };
		for (String[] e : events) {
			ctx.execute("INSERT INTO core.access_log (session_id, domain_id, user_id, action, timestamp, data) VALUES (?, ?, ?, ?, ?, ?)",
					id, "demo", "jsmith", e[0], Timestamp.valueOf("2024-05-02 " + e[1]), "127.0.0.1");
		}
		// The view turns actions into columns per session, so login success and logout carry their
		// times, and OTP success is null because no such action was logged.
		VwAccessLogRecord access = ctx.selectFrom(VW_ACCESS_LOG).where(VW_ACCESS_LOG.SESSION_ID.eq(id)).fetchOne();
		assertEquals(at("10:00:00"), access.getLoginSuccess());
		assertEquals(at("10:31:00"), access.getLogout());
		assertNull(access.getOtpSuccess());

		VwAuthDetailsRecord auth = ctx.selectFrom(VW_AUTH_DETAILS).where(VW_AUTH_DETAILS.SESSION_ID.eq(id)).fetchOne();
		ODomainAccessLog log = auth.into(ODomainAccessLog.class);
		// The date is the first action, 09:59. Minutes run from there to the 10:31 logout, 32. The
		// single failure counts as one login error.
		assertEquals(at("09:59:00"), log.getDate());
		assertEquals(32.0, log.getMinutes());
		assertEquals(true, log.getAuthenticated());
		assertEquals(1, log.getLoginErrors());
		// values(...) assigns every column
		assertEquals(auth, new VwAuthDetailsRecord().values(auth.value1(), auth.value2(), auth.value3(), auth.value4(),
				auth.value5(), auth.value6(), auth.value7(), auth.value8(), auth.value9()));
	}
}
