/*
 * Declares the index of the config schema's fetchmail_polls table for jOOQ's meta model.
 */
package com.evvivio.webtop.core.jooq.config;

import com.evvivio.webtop.core.jooq.config.tables.FetchmailPolls;

import org.jooq.Index;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * The indexes of the tables of the <code>config</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Indexes {

	// The false last argument makes the index non-unique, so several polls may share one context
	// value.
	public static final Index FETCHMAIL_POLLS_AK1 = Internal.createIndex(DSL.name("fetchmail_polls_ak1"), FetchmailPolls.FETCHMAIL_POLLS, new OrderField[] { FetchmailPolls.FETCHMAIL_POLLS.CONTEXT }, false);
}
