/*
 * Describes the sharing_links table of the vfs schema to jOOQ, so queries can name its twelve
 * columns with Java types and read rows as SharingLinksRecord. SHARING_LINKS is the shared default
 * reference. The alias constructors and as() wrap an existing reference under a new name, while
 * rename() and the no-argument constructor build an unaliased one. The two timestamp columns pass
 * through DateTimeConverter, so callers see Joda DateTime values, and the primary key is
 * sharing_link_id alone.
 */
package com.evvivio.webtop.vfs.jooq.tables;

import com.evvivio.webtop.core.jooq.DateTimeConverter;
import com.evvivio.webtop.vfs.jooq.tables.records.SharingLinksRecord;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row12;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The table <code>vfs.sharing_links</code>: the links a user shares a file or folder of a store by.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SharingLinks extends TableImpl<SharingLinksRecord> {

	// TableImpl is Serializable, so a fixed id keeps serialized references readable while the
	// class shape stays the same.
	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>sharing_links</code>
	 */
	public static final SharingLinks SHARING_LINKS = new SharingLinks();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<SharingLinksRecord> getRecordType() {
		// jOOQ creates an instance of this class for each fetched row, so it must match the record
		// type parameter of the table.
		return SharingLinksRecord.class;
	}

	/**
	 * The column <code>sharing_links.sharing_link_id</code>.
	 */
	public final TableField<SharingLinksRecord, String> SHARING_LINK_ID = createField(DSL.name("sharing_link_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>sharing_links.domain_id</code>.
	 */
	public final TableField<SharingLinksRecord, String> DOMAIN_ID = createField(DSL.name("domain_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>sharing_links.user_id</code>.
	 */
	public final TableField<SharingLinksRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>sharing_links.link_type</code>.
	 */
	public final TableField<SharingLinksRecord, String> LINK_TYPE = createField(DSL.name("link_type"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>sharing_links.store_id</code>.
	 */
	public final TableField<SharingLinksRecord, Integer> STORE_ID = createField(DSL.name("store_id"), SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>sharing_links.file_path</code>.
	 */
	public final TableField<SharingLinksRecord, String> FILE_PATH = createField(DSL.name("file_path"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>sharing_links.file_hash</code>.
	 */
	public final TableField<SharingLinksRecord, String> FILE_HASH = createField(DSL.name("file_hash"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>sharing_links.created_on</code>.
	 */
	public final TableField<SharingLinksRecord, DateTime> CREATED_ON = createField(DSL.name("created_on"), SQLDataType.TIMESTAMP, this, "", new DateTimeConverter());

	/**
	 * The column <code>sharing_links.expires_on</code>.
	 */
	public final TableField<SharingLinksRecord, DateTime> EXPIRES_ON = createField(DSL.name("expires_on"), SQLDataType.TIMESTAMP, this, "", new DateTimeConverter());

	/**
	 * The column <code>sharing_links.auth_mode</code>.
	 */
	public final TableField<SharingLinksRecord, String> AUTH_MODE = createField(DSL.name("auth_mode"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>sharing_links.password</code>.
	 */
	public final TableField<SharingLinksRecord, String> PASSWORD = createField(DSL.name("password"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>sharing_links.notify</code>.
	 */
	public final TableField<SharingLinksRecord, Boolean> NOTIFY = createField(DSL.name("notify"), SQLDataType.BOOLEAN, this, "");

	// An alias constructor without table-valued parameters forwards null, so the three-argument
	// form handles both cases.
	private SharingLinks(Name alias, Table<SharingLinksRecord> aliased) {
		this(alias, aliased, null);
	}

	private SharingLinks(Name alias, Table<SharingLinksRecord> aliased, Field<?>[] parameters) {
		// The schema argument is null here, and getSchema supplies vfs instead; the empty comment
		// and TableOptions.table() mark this as an ordinary table rather than a view or function.
		super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
	}

	/**
	 * Create an aliased <code>sharing_links</code> table reference
	 */
	public SharingLinks(String alias) {
		// Aliases the shared SHARING_LINKS instance, so new SharingLinks("s") renders as
		// sharing_links AS s and its fields are qualified by s.
		this(DSL.name(alias), SHARING_LINKS);
	}

	/**
	 * Create an aliased <code>sharing_links</code> table reference
	 */
	public SharingLinks(Name alias) {
		this(alias, SHARING_LINKS);
	}

	/**
	 * Create a <code>sharing_links</code> table reference
	 */
	public SharingLinks() {
		// A null aliased table makes this the base reference, rendered under its own name
		// sharing_links.
		this(DSL.name("sharing_links"), null);
	}

	// Builds the path reference jOOQ uses for implicit joins, reaching this table from the child
	// table through the given foreign key.
	public <O extends Record> SharingLinks(Table<O> child, ForeignKey<O, SharingLinksRecord> key) {
		super(child, key, SHARING_LINKS);
	}

	@Override
	public Schema getSchema() {
		// A new schema object is built on each call; it qualifies rendered references as
		// vfs.sharing_links because the constructors pass no schema.
		return DSL.schema(DSL.name("vfs"));
	}

	@Override
	public UniqueKey<SharingLinksRecord> getPrimaryKey() {
		// A new key object is built on each call, over sharing_link_id only; the trailing true
		// marks the key as enforced.
		return Internal.createUniqueKey(this, DSL.name("sharing_links_pkey"), new TableField[] { SHARING_LINK_ID }, true);
	}

	@Override
	public List<UniqueKey<SharingLinksRecord>> getKeys() {
		// Only the primary key is listed, so jOOQ knows no other unique constraint on this table.
		return Arrays.<UniqueKey<SharingLinksRecord>>asList(getPrimaryKey());
	}

	@Override
	public SharingLinks as(String alias) {
		// Wraps this reference rather than SHARING_LINKS, so aliasing an already aliased or
		// renamed reference builds on its current name.
		return new SharingLinks(DSL.name(alias), this);
	}

	@Override
	public SharingLinks as(Name alias) {
		return new SharingLinks(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public SharingLinks rename(String name) {
		// Unlike as(), this passes null as the aliased table, so the result is a fresh base table
		// under the new name, with the same columns and the vfs schema.
		return new SharingLinks(DSL.name(name), null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public SharingLinks rename(Name name) {
		return new SharingLinks(name, null);
	}

	// -------------------------------------------------------------------------
	// Row12 type methods
	// -------------------------------------------------------------------------

	@Override
	public Row12<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String, Boolean> fieldsRow() {
		// The cast narrows the untyped row to Row12; its type order must follow the field
		// declaration order, from sharing_link_id first to notify last.
		return (Row12) super.fieldsRow();
	}
}
