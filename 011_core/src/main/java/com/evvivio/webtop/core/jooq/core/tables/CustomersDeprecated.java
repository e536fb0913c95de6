/*
 * Describes the table core.customers_deprecated to jOOQ: its 18 VARCHAR columns, the schema it
 * belongs to, and how to derive aliased or renamed references. Only customer_id is declared NOT
 * NULL, and it is the whole primary key. The static CUSTOMERS_DEPRECATED is the base reference;
 * aliases keep it, or the instance they came from, as their aliased table, so SQL names the real
 * table and qualifies columns by the alias. Renamed copies keep no such link and simply point at
 * another table name with the same columns. Queries use the instance fields as column expressions
 * typed with CustomersDeprecatedRecord.
 */
package com.evvivio.webtop.core.jooq.core.tables;

import com.evvivio.webtop.core.jooq.core.Core;
import com.evvivio.webtop.core.jooq.core.tables.records.CustomersDeprecatedRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row18;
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
 * The table <code>core.customers_deprecated</code>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class CustomersDeprecated extends TableImpl<CustomersDeprecatedRecord> {

	// Ties serialized table references to this class layout; change it only together with an
	// incompatible change of the fields.
	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>customers_deprecated</code>
	 */
	public static final CustomersDeprecated CUSTOMERS_DEPRECATED = new CustomersDeprecated();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<CustomersDeprecatedRecord> getRecordType() {
		// jOOQ creates this record class for each row fetched through this table, so it must match
		// the type parameter of TableImpl.
		return CustomersDeprecatedRecord.class;
	}

	/**
	 * The column <code>customers_deprecated.customer_id</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> CUSTOMER_ID = createField(DSL.name("customer_id"), SQLDataType.VARCHAR.nullable(false), this, "");

	/**
	 * The column <code>customers_deprecated.description</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> DESCRIPTION = createField(DSL.name("description"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.type</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> TYPE = createField(DSL.name("type"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.address</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> ADDRESS = createField(DSL.name("address"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.city</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> CITY = createField(DSL.name("city"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.state</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> STATE = createField(DSL.name("state"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.postalcode</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> POSTALCODE = createField(DSL.name("postalcode"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.country</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> COUNTRY = createField(DSL.name("country"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.telephone</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> TELEPHONE = createField(DSL.name("telephone"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.email</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> EMAIL = createField(DSL.name("email"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.from_drm</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> FROM_DRM = createField(DSL.name("from_drm"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.parent_id</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> PARENT_ID = createField(DSL.name("parent_id"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.external_id</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> EXTERNAL_ID = createField(DSL.name("external_id"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.status</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> STATUS = createField(DSL.name("status"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.domain_id</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> DOMAIN_ID = createField(DSL.name("domain_id"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.km</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> KM = createField(DSL.name("km"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.lock</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> LOCK = createField(DSL.name("lock"), SQLDataType.VARCHAR, this, "");

	/**
	 * The column <code>customers_deprecated.note</code>.
	 */
	public final TableField<CustomersDeprecatedRecord, String> NOTE = createField(DSL.name("note"), SQLDataType.VARCHAR, this, "");

	// Every alias, rename and default constructor below ends here with a null parameter list,
	// since the table takes no parameters.
	private CustomersDeprecated(Name alias, Table<CustomersDeprecatedRecord> aliased) {
		this(alias, aliased, null);
	}

	private CustomersDeprecated(Name alias, Table<CustomersDeprecatedRecord> aliased, Field<?>[] parameters) {
		// The schema argument is null; getSchema supplies Core.CORE instead. The empty comment and
		// TableOptions.table() mark an ordinary table, not a view or a function.
		super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
	}

	/**
	 * Create an aliased <code>customers_deprecated</code> table reference
	 */
	public CustomersDeprecated(String alias) {
		// Aliases the static base reference: new CustomersDeprecated("c") stands for
		// customers_deprecated under the alias c, so its fields are qualified as c.customer_id and
		// so on.
		this(DSL.name(alias), CUSTOMERS_DEPRECATED);
	}

	/**
	 * Create an aliased <code>customers_deprecated</code> table reference
	 */
	public CustomersDeprecated(Name alias) {
		this(alias, CUSTOMERS_DEPRECATED);
	}

	/**
	 * Create a <code>customers_deprecated</code> table reference
	 */
	public CustomersDeprecated() {
		// No aliased table: the result refers to customers_deprecated itself, equal in meaning to
		// CUSTOMERS_DEPRECATED but a separate object.
		this(DSL.name("customers_deprecated"), null);
	}

	public <O extends Record> CustomersDeprecated(Table<O> child, ForeignKey<O, CustomersDeprecatedRecord> key) {
		// Path reference for jOOQ's implicit joins: this table is reached from child through key,
		// and the join condition comes from that foreign key.
		super(child, key, CUSTOMERS_DEPRECATED);
	}

	@Override
	public Schema getSchema() {
		// The schema is supplied here rather than by the constructor, so every alias and renamed
		// copy also belongs to core.
		return Core.CORE;
	}

	@Override
	public UniqueKey<CustomersDeprecatedRecord> getPrimaryKey() {
		// Builds a new key object on each call, named customers_deprecated_pkey over customer_id
		// and marked enforced. Because it uses this instance's CUSTOMER_ID, the key of an alias
		// refers to the alias's own column.
		return Internal.createUniqueKey(this, DSL.name("customers_deprecated_pkey"), new TableField[] { CUSTOMER_ID }, true);
	}

	@Override
	public List<UniqueKey<CustomersDeprecatedRecord>> getKeys() {
		// The primary key is the only unique key listed, so customer_id is the only unique column
		// set jOOQ knows for this table.
		return Arrays.<UniqueKey<CustomersDeprecatedRecord>>asList(getPrimaryKey());
	}

	@Override
	public CustomersDeprecated as(String alias) {
		// Passing this as the aliased table keeps the link to the table being aliased:
		// CUSTOMERS_DEPRECATED.as("cd") yields a reference whose fields are cd.customer_id and so
		// on.
		return new CustomersDeprecated(DSL.name(alias), this);
	}

	@Override
	public CustomersDeprecated as(Name alias) {
		// Same as the String variant, for a Name already built, for example a quoted or qualified
		// one.
		return new CustomersDeprecated(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public CustomersDeprecated rename(String name) {
		// Unlike as, this keeps no aliased table: rename("customers_old") queries a table named
		// customers_old in core directly, with these same 18 columns.
		return new CustomersDeprecated(DSL.name(name), null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public CustomersDeprecated rename(Name name) {
		return new CustomersDeprecated(name, null);
	}

	// -------------------------------------------------------------------------
	// Row18 type methods
	// -------------------------------------------------------------------------

	@Override
	public Row18<String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String> fieldsRow() {
		// Narrows the untyped row to the 18 String columns in declaration order, customer_id first
		// and note last. The cast holds only while the field list and this type agree.
		return (Row18) super.fieldsRow();
	}
}
