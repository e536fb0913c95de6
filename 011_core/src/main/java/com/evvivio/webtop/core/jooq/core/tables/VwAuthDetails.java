/*
 * Describes the core.vw_auth_details view to jOOQ as a shared reference instance plus aliased or
 * renamed copies, each with nine typed columns that VwAuthDetailsRecord reads by position. Besides
 * three text identifiers and data, it exposes a converted DateTime date, a Double minutes value,
 * two Boolean flags and an Integer error count. The private three-argument constructor binds every
 * copy to the Core.CORE schema.
 */
package com.evvivio.webtop.core.jooq.core.tables;

import com.evvivio.webtop.core.jooq.core.Core;
import com.evvivio.webtop.core.jooq.core.tables.records.VwAuthDetailsRecord;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VwAuthDetails extends TableImpl<VwAuthDetailsRecord> {

	// Fixed serialization version; serialized references stay readable only while it is unchanged.
	private static final long serialVersionUID = 1146938389;

	/**
	 * The reference instance of <code>core.vw_auth_details</code>
	 */
	public static final VwAuthDetails VW_AUTH_DETAILS = new VwAuthDetails();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<VwAuthDetailsRecord> getRecordType() {
		// Tells jOOQ which record class to create for each fetched row.
		return VwAuthDetailsRecord.class;
	}

	/**
	 * The column <code>core.vw_auth_details.session_id</code>.
	 */
	public final TableField<VwAuthDetailsRecord, String> SESSION_ID = createField("session_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_auth_details.domain_id</code>.
	 */
	public final TableField<VwAuthDetailsRecord, String> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_auth_details.user_id</code>.
	 */
	public final TableField<VwAuthDetailsRecord, String> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>core.vw_auth_details.date</code>.
	 */
	public final TableField<VwAuthDetailsRecord, DateTime> DATE = createField("date", org.jooq.impl.SQLDataType.TIMESTAMP, this, "", new com.evvivio.webtop.core.jooq.DateTimeConverter());

	/**
	 * The column <code>core.vw_auth_details.minutes</code>.
	 */
	public final TableField<VwAuthDetailsRecord, Double> MINUTES = createField("minutes", org.jooq.impl.SQLDataType.DOUBLE, this, "");

	/**
	 * The column <code>core.vw_auth_details.authenticated</code>.
	 */
	public final TableField<VwAuthDetailsRecord, Boolean> AUTHENTICATED = createField("authenticated", org.jooq.impl.SQLDataType.BOOLEAN, this, "");

	/**
	 * The column <code>core.vw_auth_details.failure</code>.
	 */
	public final TableField<VwAuthDetailsRecord, Boolean> FAILURE = createField("failure", org.jooq.impl.SQLDataType.BOOLEAN, this, "");

	/**
	 * The column <code>core.vw_auth_details.login_errors</code>.
	 */
	public final TableField<VwAuthDetailsRecord, Integer> LOGIN_ERRORS = createField("login_errors", org.jooq.impl.SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>core.vw_auth_details.data</code>.
	 */
	public final TableField<VwAuthDetailsRecord, String> DATA = createField("data", org.jooq.impl.SQLDataType.VARCHAR, this, "");

	/**
	 * Create a <code>core.vw_auth_details</code> table reference
	 */
	public VwAuthDetails() {
		// Base reference: bare view name, no aliased table.
		this("vw_auth_details", null);
	}

	/**
	 * Create an aliased <code>core.vw_auth_details</code> table reference
	 */
	public VwAuthDetails(String alias) {
		// Aliases the shared VW_AUTH_DETAILS, which class initialisation assigns before this
		// constructor can run from outside.
		this(alias, VW_AUTH_DETAILS);
	}

	private VwAuthDetails(String alias, Table<VwAuthDetailsRecord> aliased) {
		this(alias, aliased, null);
	}

	private VwAuthDetails(String alias, Table<VwAuthDetailsRecord> aliased, Field<?>[] parameters) {
		// Null parameters mean a plain view, not a table-valued function; the empty string is the
		// table comment.
		super(alias, Core.CORE, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VwAuthDetails as(String alias) {
		// Wraps the current instance, so aliasing an alias nests rather than restarting from
		// VW_AUTH_DETAILS.
		return new VwAuthDetails(alias, this);
	}

	/**
	 * Rename this table
	 */
	public VwAuthDetails rename(String name) {
		// Passing null as aliased yields a new unaliased table under the given name rather than an
		// alias.
		return new VwAuthDetails(name, null);
	}
}
