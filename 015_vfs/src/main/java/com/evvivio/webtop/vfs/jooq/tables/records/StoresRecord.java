/*
 * Holds one row of the stores table as eight indexed slots, from store_id at index 0 to parameters
 * at index 7, and gets insert, update, delete and refresh from UpdatableRecordImpl. Named
 * accessors read and write slots through get(i) and set(i). The Record8 component, value and
 * value-setter methods forward to those accessors, and fieldN returns the matching Stores.STORES
 * column constant. Slot index, type parameter position and fieldN must stay in the same order, or
 * values would be paired with the wrong columns.
 */
package com.evvivio.webtop.vfs.jooq.tables.records;

import com.evvivio.webtop.vfs.jooq.tables.Stores;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record8;
import org.jooq.Row8;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw casts in key, fieldsRow and valuesRow need these suppressions; they narrow the inherited
 * untyped results to the declared column types.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StoresRecord extends UpdatableRecordImpl<StoresRecord> implements Record8<Integer, String, String, Short, String, String, String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>stores.store_id</code>.
	 */
	public void setStoreId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>stores.store_id</code>.
	 */
	public Integer getStoreId() {
		// Boxed, so a record whose store_id was never set or is SQL NULL returns null here instead
		// of 0.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>stores.domain_id</code>.
	 */
	public void setDomainId(String value) {
		set(1, value);
	}

	/**
	 * Getter for <code>stores.domain_id</code>.
	 */
	public String getDomainId() {
		return (String) get(1);
	}

	/**
	 * Setter for <code>stores.user_id</code>.
	 */
	public void setUserId(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>stores.user_id</code>.
	 */
	public String getUserId() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>stores.built_in</code>.
	 */
	public void setBuiltIn(Short value) {
		set(3, value);
	}

	/**
	 * Getter for <code>stores.built_in</code>.
	 */
	public Short getBuiltIn() {
		// built_in is held as a Short, not a Boolean, and the accessor passes through whatever
		// number is stored without mapping it to true or false.
		return (Short) get(3);
	}

	/**
	 * Setter for <code>stores.provider</code>.
	 */
	public void setProvider(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>stores.provider</code>.
	 */
	public String getProvider() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>stores.name</code>.
	 */
	public void setName(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>stores.name</code>.
	 */
	public String getName() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>stores.uri</code>.
	 */
	public void setUri(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>stores.uri</code>.
	 */
	public String getUri() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>stores.parameters</code>.
	 */
	public void setParameters(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>stores.parameters</code>.
	 */
	public String getParameters() {
		// parameters is kept as one opaque String; this record neither parses nor checks its
		// contents.
		return (String) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// Narrows the inherited key to a one-column Integer record, matching store_id; this relies
		// on the table's primary key being that single column.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record8 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row8<Integer, String, String, Short, String, String, String, String> fieldsRow() {
		// Returns column descriptors in slot order, while valuesRow returns the current values in
		// that same order, so the two line up position by position.
		return (Row8) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row8<Integer, String, String, Short, String, String, String, String> valuesRow() {
		return (Row8) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field1() {
		// Returns the table-wide column constant, independent of this instance, so every
		// StoresRecord gives the same Field.
		return Stores.STORES.STORE_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field2() {
		return Stores.STORES.DOMAIN_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field3() {
		return Stores.STORES.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Short> field4() {
		return Stores.STORES.BUILT_IN;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field5() {
		return Stores.STORES.PROVIDER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field6() {
		return Stores.STORES.NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field7() {
		return Stores.STORES.URI;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field8() {
		return Stores.STORES.PARAMETERS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1() {
		// Forwards to getStoreId so positional destructuring reads the same slot 0 as the named
		// getter.
		return getStoreId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component2() {
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component3() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Short component4() {
		return getBuiltIn();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component5() {
		return getProvider();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component6() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component7() {
		return getUri();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component8() {
		return getParameters();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1() {
		return getStoreId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value2() {
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value3() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Short value4() {
		return getBuiltIn();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value5() {
		return getProvider();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value6() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value7() {
		return getUri();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value8() {
		return getParameters();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value1(Integer value) {
		// Writes slot 0 through setStoreId and returns this, so rec.value1(7).value6("docs") sets
		// store_id to 7 and name to "docs" in one chain.
		setStoreId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value2(String value) {
		setDomainId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value3(String value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value4(Short value) {
		setBuiltIn(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value5(String value) {
		setProvider(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value6(String value) {
		setName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value7(String value) {
		setUri(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord value8(String value) {
		setParameters(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StoresRecord values(Integer value1, String value2, String value3, Short value4, String value5, String value6, String value7, String value8) {
		// Sets all eight slots in index order through value1 to value8, and each set marks its
		// field as changed, even when the argument is null.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached StoresRecord
	 */
	public StoresRecord() {
		// The record starts detached from any database configuration, so it must be attached
		// before store, refresh or delete can reach the database.
		super(Stores.STORES);
	}

	/**
	 * Create a detached, initialised StoresRecord
	 */
	public StoresRecord(Integer storeId, String domainId, String userId, Short builtIn, String provider, String name, String uri, String parameters) {
		super(Stores.STORES);

		// All eight setters run, including for null arguments, so each field begins flagged as
		// changed, and a later store covers all of them.
		setStoreId(storeId);
		setDomainId(domainId);
		setUserId(userId);
		setBuiltIn(builtIn);
		setProvider(provider);
		setName(name);
		setUri(uri);
		setParameters(parameters);
	}
}
