/*
 * Holds one row of the stores table as a mutable jOOQ record whose seven columns sit in positional
 * slots 0 to 6 of UpdatableRecordImpl. Typed getters and setters read and write those slots by
 * fixed index. The Record7 methods field1 to field7 and value1 to value7 expose the same columns
 * by one-based position, so fieldN and valueN refer to slot N-1. The record starts detached, and
 * the base class derives its primary key and row views from the Stores table given to the
 * constructor.
 */
package com.evvivio.webtop.vfs.jooq.tables.records;

import com.evvivio.webtop.vfs.jooq.tables.Stores;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record7;
import org.jooq.Row7;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The Record7 type arguments follow slot order: Integer at slot 0, String at 1 and 2, Short at 3,
 * and String at 4 to 6. The getter casts rely on this layout.
 */
public class StoresRecord extends UpdatableRecordImpl<StoresRecord> implements Record7<Integer, String, String, Short, String, String, String> {

    /**
     * A fixed serial version keeps serialized instances compatible across rebuilds.
     */
    private static final long serialVersionUID = -1623146074;

    /**
     * Setter for <code>stores.store_id</code>.
     */
    public void setStoreId(Integer value) {
        // Slot 0 must match the first column of Stores.STORES; every accessor pair hard-codes its
        // index in the table's column order.
        setValue(0, value);
    }

    /**
     * Getter for <code>stores.store_id</code>.
     */
    public Integer getStoreId() {
        // A new record has no store_id until one is set, so this can return null; unboxing it to
        // int would then throw NullPointerException.
        return (Integer) getValue(0);
    }

    /**
     * Setter for <code>stores.domain_id</code>.
     */
    public void setDomainId(String value) {
        setValue(1, value);
    }

    /**
     * Getter for <code>stores.domain_id</code>.
     */
    public String getDomainId() {
        return (String) getValue(1);
    }

    /**
     * Setter for <code>stores.user_id</code>.
     */
    public void setUserId(String value) {
        setValue(2, value);
    }

    /**
     * Getter for <code>stores.user_id</code>.
     */
    public String getUserId() {
        return (String) getValue(2);
    }

    /**
     * Setter for <code>stores.built_in</code>.
     */
    public void setBuiltIn(Short value) {
        // built_in is kept as a Short object, so callers compare numeric values and must allow for
        // null.
        setValue(3, value);
    }

    /**
     * Getter for <code>stores.built_in</code>.
     */
    public Short getBuiltIn() {
        // The cast expects a Short in slot 3, matching the Field<Short> that field4 returns for
        // BUILT_IN.
        return (Short) getValue(3);
    }

    /**
     * Setter for <code>stores.name</code>.
     */
    public void setName(String value) {
        setValue(4, value);
    }

    /**
     * Getter for <code>stores.name</code>.
     */
    public String getName() {
        return (String) getValue(4);
    }

    /**
     * Setter for <code>stores.uri</code>.
     */
    public void setUri(String value) {
        setValue(5, value);
    }

    /**
     * Getter for <code>stores.uri</code>.
     */
    public String getUri() {
        return (String) getValue(5);
    }

    /**
     * Setter for <code>stores.parameters</code>.
     */
    public void setParameters(String value) {
        setValue(6, value);
    }

    /**
     * Getter for <code>stores.parameters</code>.
     */
    public String getParameters() {
        return (String) getValue(6);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Integer> key() {
        // Narrows the base-class key to a single Integer column taken from the primary key
        // declared on Stores.STORES. Store, refresh and delete use it to locate the row.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record7 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Row7<Integer, String, String, Short, String, String, String> fieldsRow() {
        // Exposes the seven column Field objects as a typed row in slot order.
        return (Row7) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row7<Integer, String, String, Short, String, String, String> valuesRow() {
        // Returns the current seven values as a typed row, ordered like fieldsRow.
        return (Row7) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    public Field<Integer> field1() {
        // fieldN returns the column constant for slot N-1; for example, field4 is BUILT_IN in slot
        // 3, which value4 reads through getBuiltIn.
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
        return Stores.STORES.NAME;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field6() {
        return Stores.STORES.URI;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field7() {
        return Stores.STORES.PARAMETERS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer value1() {
        // Each valueN goes through the named getter, so the slot indexes live only in the
        // accessors and the initialising constructor.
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
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value6() {
        return getUri();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value7() {
        return getParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoresRecord value1(Integer value) {
        // Sets through the named setter and returns this, which allows chaining such as
        // record.value2(domain).value5(name).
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
        setName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoresRecord value6(String value) {
        setUri(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoresRecord value7(String value) {
        setParameters(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoresRecord values(Integer value1, String value2, String value3, Short value4, String value5, String value6, String value7) {
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached StoresRecord
     */
    public StoresRecord() {
        // Binds the record to the STORES table with all seven slots empty and no database
        // configuration attached.
        super(Stores.STORES);
    }

    /**
     * Create a detached, initialised StoresRecord
     */
    public StoresRecord(Integer storeId, String domainId, String userId, Short builtIn, String name, String uri, String parameters) {
        // Writes the arguments into slots 0 to 6 directly, bypassing the setters.
        super(Stores.STORES);

        // Parameter order must stay aligned with the slot indexes; swapping same-typed lines such
        // as domain_id and user_id, or name, uri and parameters, would still compile but would
        // store values under the wrong columns.
        setValue(0, storeId);
        setValue(1, domainId);
        setValue(2, userId);
        setValue(3, builtIn);
        setValue(4, name);
        setValue(5, uri);
        setValue(6, parameters);
    }
}
