/*
 * Declares the unique keys of the config schema's tables for jOOQ's meta model, each bound to a
 * table constant and its columns.
 */
package com.evvivio.webtop.core.jooq.config;

import com.evvivio.webtop.core.jooq.config.tables.FetchmailPolls;
import com.evvivio.webtop.core.jooq.config.tables.records.FetchmailPollsRecord;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * The keys of the tables of the <code>config</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

	// The primary key of fetchmail_polls is poll_id alone; the trailing true marks the key as
	// enforced.
	public static final UniqueKey<FetchmailPollsRecord> FETCHMAIL_POLLS_PKEY = Internal.createUniqueKey(FetchmailPolls.FETCHMAIL_POLLS, DSL.name("fetchmail_polls_pkey"), new TableField[] { FetchmailPolls.FETCHMAIL_POLLS.POLL_ID }, true);
}
