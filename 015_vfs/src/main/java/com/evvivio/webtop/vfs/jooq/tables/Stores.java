/*
 * Describes the stores table of the vfs schema to jOOQ: eight typed columns read as StoresRecord,
 * keyed by the integer store_id. STORES is the shared default reference. The constructors and as()
 * alias it or another reference, and rename() builds an unaliased copy under a new name. store_id
 * defaults to the next value of a database sequence, so an insert may leave it out and let the
 * database fill it in.
 */
package com.evvivio.webtop.vfs.jooq.tables;

import com.evvivio.webtop.vfs.jooq.tables.records.StoresRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row8;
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
 * The table <code>vfs.stores</code>: the storages (clouds, servers) a user linked.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Stores extends TableImpl<StoresRecord> {

	// TableImpl is Serializable; a fixed id keeps serialized references readable while the class
	// shape is unchanged.
	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>stores</code>
	 */
	public static final Stores STORES = new Stores();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<StoresRecord> getRecordType() {
		// jOOQ creates an instance of this class for each fetched row of stores.
		return StoresRecord.class;
	}

	/**
	 * The column <code>stores.store_id</code>.
	 */
	public final TableField<StoresRecord, Integer> STORE_ID = createField(DSL.name("store_id"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field("nextval('vfs.seq_stores'::regclass)", SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>stores.domain_id</code>.
	 */
	public final TableField<StoresRecord, String> DOMAIN_ID = createField(DSL.name("domain_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>stores.user_id</code>.
	 */
	public final TableField<StoresRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>stores.built_in</code>.
	 */
	public final TableField<StoresRecord, Short> BUILT_IN = createField(DSL.name("built_in"), SQLDataType.SMALLINT, this, "");

	/**
	 * The column <code>stores.provider</code>.
	 */
	public final TableField<StoresRecord, String> PROVIDER = createField(DSL.name("provider"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>stores.name</code>.
	 */
	public final TableField<StoresRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>stores.uri</code>.
	 */
	public final TableField<StoresRecord, String> URI = createField(DSL.name("uri"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>stores.parameters</code>.
	 */
	public final TableField<StoresRecord, String> PARAMETERS = createField(DSL.name("parameters"), SQLDataType.VARCHAR, this, "");

	// Forwards null parameters, so the three-argument constructor serves both the plain and the
	// aliased forms.
	private Stores(Name alias, Table<StoresRecord> aliased) {
		this(alias, aliased, null);
	}

	private Stores(Name alias, Table<StoresRecord> aliased, Field<?>[] parameters) {
		// No schema is passed here; getSchema returns vfs, and TableOptions.table() marks an
		// ordinary table.
		super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
	}

	/**
	 * Create an aliased <code>stores</code> table reference
	 */
	public Stores(String alias) {
		// Aliases the shared STORES instance; new Stores("st") renders as stores AS st, with
		// fields qualified by st.
		this(DSL.name(alias), STORES);
	}

	/**
	 * Create an aliased <code>stores</code> table reference
	 */
	public Stores(Name alias) {
		this(alias, STORES);
	}

	/**
	 * Create a <code>stores</code> table reference
	 */
	public Stores() {
		// A null aliased table makes this the base reference named stores.
		this(DSL.name("stores"), null);
	}

	// Builds the path reference used for implicit joins from a child table through its foreign key
	// to stores.
	public <O extends Record> Stores(Table<O> child, ForeignKey<O, StoresRecord> key) {
		super(child, key, STORES);
	}

	@Override
	public Schema getSchema() {
		// A new schema object is built on each call, so references render as vfs.stores.
		return DSL.schema(DSL.name("vfs"));
	}

	@Override
	public UniqueKey<StoresRecord> getPrimaryKey() {
		// The key covers store_id alone; true marks it as enforced.
		return Internal.createUniqueKey(this, DSL.name("stores_pkey"), new TableField[] { STORE_ID }, true);
	}

	@Override
	public List<UniqueKey<StoresRecord>> getKeys() {
		// The primary key is the only unique key jOOQ knows for stores.
		return Arrays.<UniqueKey<StoresRecord>>asList(getPrimaryKey());
	}

	@Override
	public Stores as(String alias) {
		// Wraps this reference, so aliasing an aliased or renamed reference builds on its current
		// name.
		return new Stores(DSL.name(alias), this);
	}

	@Override
	public Stores as(Name alias) {
		return new Stores(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public Stores rename(String name) {
		// Passes no aliased table, so the result is a base table under the new name with the same
		// columns.
		return new Stores(DSL.name(name), null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public Stores rename(Name name) {
		return new Stores(name, null);
	}

	// -------------------------------------------------------------------------
	// Row8 type methods
	// -------------------------------------------------------------------------

	@Override
	public Row8<Integer, String, String, Short, String, String, String, String> fieldsRow() {
		// The cast to Row8 relies on the field declaration order, from store_id first to
		// parameters last.
		return (Row8) super.fieldsRow();
	}
}
