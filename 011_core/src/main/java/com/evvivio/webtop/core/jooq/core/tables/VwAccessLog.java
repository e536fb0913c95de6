/*
 * Describes the core.vw_access_log view to jOOQ as a shared reference instance plus aliased or
 * renamed copies, each with its own twelve typed column fields that VwAccessLogRecord reads by
 * position. The four text columns are plain VARCHAR, and the eight event columns are TIMESTAMP
 * values converted so that record getters hand back Joda DateTime. Every constructor funnels into
 * the private three-argument one, which binds the table to the Core.CORE schema.
 */
package com.evvivio.webtop.core.jooq.core.tables;

import com.evvivio.webtop.core.jooq.core.Core;
import com.evvivio.webtop.core.jooq.core.tables.records.VwAccessLogRecord;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.TableImpl;

/**
 * The class relies on raw and unchecked generic operations from TableImpl; the annotation silences
 * those warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VwAccessLog extends TableImpl<VwAccessLogRecord> {

	// Fixed serialization version, so serialized table references stay compatible only while this
	// number is unchanged.
	private static final long serialVersionUID = 147096865;

	/**
	 * The reference instance of <code>core.vw_access_log</code>
	 */
	public static final VwAccessLog VW_ACCESS_LOG = new VwAccessLog();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<VwAccessLogRecord> getRecordType() {
		// jOOQ instantiates this record class for each row fetched from the view, so it must match
		// the type parameter.
		return VwAccessLogRecord.class;
	}

	/**
	 * The column <code>core.vw_access_log.session_id</code>.
	 */
	public final TableField<VwAccessLogRecord, String> SESSION_ID = createField("session_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_access_log.domain_id</code>.
	 */
	public final TableField<VwAccessLogRecord, String> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_access_log.user_id</code>.
	 */
	public final TableField<VwAccessLogRecord, String> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_access_log.data</code>.
	 */
	public final TableField<VwAccessLogRecord, String> DATA = createField("data", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_access_log.LOGIN_SUCCESS</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> LOGIN_SUCCESS = createField("LOGIN_SUCCESS", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.OTP_SUCCESS</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> OTP_SUCCESS = createField("OTP_SUCCESS", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.OTP_FAILURE</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> OTP_FAILURE = createField("OTP_FAILURE", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.OTP_ABANDONED</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> OTP_ABANDONED = createField("OTP_ABANDONED", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.AUTHENTICATED</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> AUTHENTICATED = createField("AUTHENTICATED", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.LOGOUT</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> LOGOUT = createField("LOGOUT", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.SESSION_EXPIRED</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> SESSION_EXPIRED = createField("SESSION_EXPIRED", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_access_log.LOGIN_FAILURE</code>.
	 */
	public final TableField<VwAccessLogRecord, DateTime> LOGIN_FAILURE = createField("LOGIN_FAILURE", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * Create a <code>core.vw_access_log</code> table reference
	 */
	public VwAccessLog() {
		// Uses the bare view name with no aliased table, which makes this the base reference
		// rather than an alias.
		this("vw_access_log", null);
	}

	/**
	 * Create an aliased <code>core.vw_access_log</code> table reference
	 */
	public VwAccessLog(String alias) {
		// Points the alias at the shared reference instance; class initialisation assigns
		// VW_ACCESS_LOG before any outside caller can reach this constructor.
		this(alias, VW_ACCESS_LOG);
	}

	private VwAccessLog(String alias, Table<VwAccessLogRecord> aliased) {
		this(alias, aliased, null);
	}

	private VwAccessLog(String alias, Table<VwAccessLogRecord> aliased, Field<?>[] parameters) {
		// A null parameter array marks a plain view rather than a table-valued function, and the
		// empty string is the table comment.
		super(alias, Core.CORE, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VwAccessLog as(String alias) {
		// Aliases this instance, not VW_ACCESS_LOG, so aliasing an alias wraps the alias again;
		// the result gets fresh column fields bound to the new name.
		return new VwAccessLog(alias, this);
	}

	/**
	 * Rename this table
	 */
	public VwAccessLog rename(String name) {
		// Passing null as aliased builds an unaliased table under the new name, so its columns
		// render against that name instead of vw_access_log.
		return new VwAccessLog(name, null);
	}
}
