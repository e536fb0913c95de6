/*
 * Holds one row of the sharing_links table as a mutable jOOQ record whose eleven columns sit in
 * positional slots 0 to 10 of the UpdatableRecordImpl base class. The named getters and setters
 * read and write those slots by fixed index. The Record11 methods field1 to field11 and value1 to
 * value11 expose the same columns by one-based position, so fieldN and valueN always refer to slot
 * N-1. A new instance is bound to the SharingLinks table but not to any database configuration,
 * and the base class derives the primary key and row views from that table.
 */
package com.evvivio.webtop.vfs.jooq.tables.records;

import com.evvivio.webtop.vfs.jooq.tables.SharingLinks;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record11;
import org.jooq.Row11;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The Record11 type arguments must follow slot order: four Strings, an Integer at slot 4, two
 * Strings, DateTime at slots 7 and 8, then two Strings. The getter casts below assume this same
 * layout.
 */
public class SharingLinksRecord extends UpdatableRecordImpl<SharingLinksRecord> implements Record11<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String> {

    /**
     * A fixed serial version keeps serialized records readable across rebuilds; changing it makes
     * deserializing earlier instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 132577967;

    /**
     * Setter for <code>sharing_links.sharing_link_id</code>.
     */
    public void setSharingLinkId(String value) {
        // Slot 0 is the first column of SharingLinks.SHARING_LINKS. Every accessor pair hard-codes
        // its slot, so each index must match the table's column order, or values end up under the
        // wrong column when the record is written.
        setValue(0, value);
    }

    /**
     * Getter for <code>sharing_links.sharing_link_id</code>.
     */
    public String getSharingLinkId() {
        // getValue returns Object, so the cast throws ClassCastException if the untyped base-class
        // API ever put a non-String into slot 0; an empty slot simply yields null.
        return (String) getValue(0);
    }

    /**
     * Setter for <code>sharing_links.domain_id</code>.
     */
    public void setDomainId(String value) {
        setValue(1, value);
    }

    /**
     * Getter for <code>sharing_links.domain_id</code>.
     */
    public String getDomainId() {
        return (String) getValue(1);
    }

    /**
     * Setter for <code>sharing_links.user_id</code>.
     */
    public void setUserId(String value) {
        setValue(2, value);
    }

    /**
     * Getter for <code>sharing_links.user_id</code>.
     */
    public String getUserId() {
        return (String) getValue(2);
    }

    /**
     * Setter for <code>sharing_links.link_type</code>.
     */
    public void setLinkType(String value) {
        setValue(3, value);
    }

    /**
     * Getter for <code>sharing_links.link_type</code>.
     */
    public String getLinkType() {
        return (String) getValue(3);
    }

    /**
     * Setter for <code>sharing_links.store_id</code>.
     */
    public void setStoreId(Integer value) {
        // store_id is an Integer wrapper rather than an int, so a null column value passes through
        // without unboxing.
        setValue(4, value);
    }

    /**
     * Getter for <code>sharing_links.store_id</code>.
     */
    public Integer getStoreId() {
        // Callers that unbox this result to int must first handle null, or they get a
        // NullPointerException.
        return (Integer) getValue(4);
    }

    /**
     * Setter for <code>sharing_links.file_path</code>.
     */
    public void setFilePath(String value) {
        setValue(5, value);
    }

    /**
     * Getter for <code>sharing_links.file_path</code>.
     */
    public String getFilePath() {
        return (String) getValue(5);
    }

    /**
     * Setter for <code>sharing_links.file_hash</code>.
     */
    public void setFileHash(String value) {
        setValue(6, value);
    }

    /**
     * Getter for <code>sharing_links.file_hash</code>.
     */
    public String getFileHash() {
        return (String) getValue(6);
    }

    /**
     * Setter for <code>sharing_links.created_on</code>.
     */
    public void setCreatedOn(DateTime value) {
        setValue(7, value);
    }

    /**
     * Getter for <code>sharing_links.created_on</code>.
     */
    public DateTime getCreatedOn() {
        // The cast expects a Joda DateTime in slot 7, which matches the DateTime type that field8
        // declares for CREATED_ON.
        return (DateTime) getValue(7);
    }

    /**
     * Setter for <code>sharing_links.expires_on</code>.
     */
    public void setExpiresOn(DateTime value) {
        setValue(8, value);
    }

    /**
     * Getter for <code>sharing_links.expires_on</code>.
     */
    public DateTime getExpiresOn() {
        return (DateTime) getValue(8);
    }

    /**
     * Setter for <code>sharing_links.auth_mode</code>.
     */
    public void setAuthMode(String value) {
        setValue(9, value);
    }

    /**
     * Getter for <code>sharing_links.auth_mode</code>.
     */
    public String getAuthMode() {
        return (String) getValue(9);
    }

    /**
     * Setter for <code>sharing_links.password</code>.
     */
    public void setPassword(String value) {
        setValue(10, value);
    }

    /**
     * Getter for <code>sharing_links.password</code>.
     */
    public String getPassword() {
        return (String) getValue(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<String> key() {
        // Narrows the base-class key to a single String column; the base class takes the key
        // columns from the primary key declared on SharingLinks.SHARING_LINKS and uses them to
        // locate the row on store, refresh or delete.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record11 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Row11<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String> fieldsRow() {
        // The raw cast exposes the eleven column Field objects as a typed row in slot order, with
        // the same types as the class's Record11 arguments.
        return (Row11) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row11<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String> valuesRow() {
        // Returns the record's current eleven values as a typed row, ordered like fieldsRow.
        return (Row11) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field1() {
        // Each fieldN returns the table's column constant for slot N-1, so field1 pairs with slot
        // 0, which value1 reads, and so on up to field11 with slot 10.
        return SharingLinks.SHARING_LINKS.SHARING_LINK_ID;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field2() {
        return SharingLinks.SHARING_LINKS.DOMAIN_ID;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field3() {
        return SharingLinks.SHARING_LINKS.USER_ID;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field4() {
        return SharingLinks.SHARING_LINKS.LINK_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public Field<Integer> field5() {
        // Worked mapping: field5 is STORE_ID, the column that setStoreId writes to slot 4 and
        // value5 reads back through getStoreId.
        return SharingLinks.SHARING_LINKS.STORE_ID;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field6() {
        return SharingLinks.SHARING_LINKS.FILE_PATH;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field7() {
        return SharingLinks.SHARING_LINKS.FILE_HASH;
    }

    /**
     * {@inheritDoc}
     */
    public Field<DateTime> field8() {
        return SharingLinks.SHARING_LINKS.CREATED_ON;
    }

    /**
     * {@inheritDoc}
     */
    public Field<DateTime> field9() {
        return SharingLinks.SHARING_LINKS.EXPIRES_ON;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field10() {
        return SharingLinks.SHARING_LINKS.AUTH_MODE;
    }

    /**
     * {@inheritDoc}
     */
    public Field<String> field11() {
        return SharingLinks.SHARING_LINKS.PASSWORD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value1() {
        // Every valueN delegates to the named getter rather than calling getValue, so the slot
        // indexes appear only in the accessors and the initialising constructor.
        return getSharingLinkId();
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
    public String value4() {
        return getLinkType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer value5() {
        return getStoreId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value6() {
        return getFilePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value7() {
        return getFileHash();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime value8() {
        return getCreatedOn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime value9() {
        return getExpiresOn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value10() {
        return getAuthMode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value11() {
        return getPassword();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value1(String value) {
        // Writes through the named setter and returns this, so callers can chain assignments such
        // as record.value1(id).value5(3).value9(expiry).
        setSharingLinkId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value2(String value) {
        setDomainId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value3(String value) {
        setUserId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value4(String value) {
        setLinkType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value5(Integer value) {
        setStoreId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value6(String value) {
        setFilePath(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value7(String value) {
        setFileHash(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value8(DateTime value) {
        setCreatedOn(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value9(DateTime value) {
        setExpiresOn(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value10(String value) {
        setAuthMode(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord value11(String value) {
        setPassword(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharingLinksRecord values(String value1, String value2, String value3, String value4, Integer value5, String value6, String value7, DateTime value8, DateTime value9, String value10, String value11) {
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SharingLinksRecord
     */
    public SharingLinksRecord() {
        // Binds the record to the SHARING_LINKS table only, with all eleven slots empty. It must
        // be attached to a configuration, for example through a DSLContext, before store() can
        // write it.
        super(SharingLinks.SHARING_LINKS);
    }

    /**
     * Create a detached, initialised SharingLinksRecord
     */
    public SharingLinksRecord(String sharingLinkId, String domainId, String userId, String linkType, Integer storeId, String filePath, String fileHash, DateTime createdOn, DateTime expiresOn, String authMode, String password) {
        // Fills slots 0 to 10 directly in parameter order, bypassing the named setters.
        super(SharingLinks.SHARING_LINKS);

        // Because this goes straight to setValue by index, swapping two lines here would silently
        // exchange same-typed columns such as domain_id and user_id without a compile error.
        setValue(0, sharingLinkId);
        setValue(1, domainId);
        setValue(2, userId);
        setValue(3, linkType);
        setValue(4, storeId);
        setValue(5, filePath);
        setValue(6, fileHash);
        // created_on and expires_on are both DateTime, so slots 7 and 8 are also kept apart only
        // by position, not by the compiler.
        setValue(7, createdOn);
        setValue(8, expiresOn);
        setValue(9, authMode);
        setValue(10, password);
    }
}
