/*
 * Holds one row of the sharing_links table in memory as twelve indexed slots, from sharing_link_id
 * at index 0 to notify at index 11, and gets insert, update, delete and refresh from the inherited
 * UpdatableRecordImpl. Each named getter or setter reads or writes one slot through get(i) or
 * set(i). The Record12 methods componentN, valueN and valueN(x) all forward to those accessors, so
 * every access path works on the same storage. fieldN returns the matching column constant of
 * SharingLinks.SHARING_LINKS, so slot index, type parameter position and fieldN must stay in the
 * same order or values get paired with the wrong columns.
 */
package com.evvivio.webtop.vfs.jooq.tables.records;

import com.evvivio.webtop.vfs.jooq.tables.SharingLinks;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record12;
import org.jooq.Row12;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw casts in key, fieldsRow and valuesRow are what need these suppressions; they narrow the
 * inherited untyped results to the twelve declared column types.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SharingLinksRecord extends UpdatableRecordImpl<SharingLinksRecord> implements Record12<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String, Boolean> {

	// An explicit serial version stops the JVM from computing one from the class shape, which
	// would change whenever a member is added or removed.
	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>sharing_links.sharing_link_id</code>.
	 */
	public void setSharingLinkId(String value) {
		set(0, value);
	}

	/**
	 * Getter for <code>sharing_links.sharing_link_id</code>.
	 */
	public String getSharingLinkId() {
		// get returns Object, so the cast restores the type that setSharingLinkId writes into slot
		// 0; a value of another type placed there by some other route would throw
		// ClassCastException here.
		return (String) get(0);
	}

	/**
	 * Setter for <code>sharing_links.domain_id</code>.
	 */
	public void setDomainId(String value) {
		set(1, value);
	}

	/**
	 * Getter for <code>sharing_links.domain_id</code>.
	 */
	public String getDomainId() {
		return (String) get(1);
	}

	/**
	 * Setter for <code>sharing_links.user_id</code>.
	 */
	public void setUserId(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>sharing_links.user_id</code>.
	 */
	public String getUserId() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>sharing_links.link_type</code>.
	 */
	public void setLinkType(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>sharing_links.link_type</code>.
	 */
	public String getLinkType() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>sharing_links.store_id</code>.
	 */
	public void setStoreId(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>sharing_links.store_id</code>.
	 */
	public Integer getStoreId() {
		// The value is a boxed Integer, so an unset or SQL NULL store_id comes back as null rather
		// than 0, and unboxing it at the caller would throw NullPointerException.
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>sharing_links.file_path</code>.
	 */
	public void setFilePath(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>sharing_links.file_path</code>.
	 */
	public String getFilePath() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>sharing_links.file_hash</code>.
	 */
	public void setFileHash(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>sharing_links.file_hash</code>.
	 */
	public String getFileHash() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>sharing_links.created_on</code>.
	 */
	public void setCreatedOn(DateTime value) {
		set(7, value);
	}

	/**
	 * Getter for <code>sharing_links.created_on</code>.
	 */
	public DateTime getCreatedOn() {
		// Returns a Joda DateTime rather than a java.time type, so the CREATED_ON column must
		// carry this type for the cast on slot 7 to hold.
		return (DateTime) get(7);
	}

	/**
	 * Setter for <code>sharing_links.expires_on</code>.
	 */
	public void setExpiresOn(DateTime value) {
		set(8, value);
	}

	/**
	 * Getter for <code>sharing_links.expires_on</code>.
	 */
	public DateTime getExpiresOn() {
		return (DateTime) get(8);
	}

	/**
	 * Setter for <code>sharing_links.auth_mode</code>.
	 */
	public void setAuthMode(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>sharing_links.auth_mode</code>.
	 */
	public String getAuthMode() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>sharing_links.password</code>.
	 */
	public void setPassword(String value) {
		set(10, value);
	}

	/**
	 * Getter for <code>sharing_links.password</code>.
	 */
	public String getPassword() {
		return (String) get(10);
	}

	/**
	 * Setter for <code>sharing_links.notify</code>.
	 */
	public void setNotify(Boolean value) {
		set(11, value);
	}

	/**
	 * Getter for <code>sharing_links.notify</code>.
	 */
	public Boolean getNotify() {
		// Boolean rather than boolean, so the result can be null when notify was never set, as
		// well as true or false.
		return (Boolean) get(11);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<String> key() {
		// Narrows the inherited key to a one-column record of String, matching sharing_link_id;
		// this relies on the table's primary key being that single column.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record12 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row12<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String, Boolean> fieldsRow() {
		// fieldsRow holds column descriptors, not data, while valuesRow below holds the current
		// values in the same order, so the two can be paired position by position.
		return (Row12) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row12<String, String, String, String, Integer, String, String, DateTime, DateTime, String, String, Boolean> valuesRow() {
		return (Row12) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field1() {
		// Returns the table-wide column constant rather than anything read from this instance, so
		// every record gives the same result.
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
	public Field<Boolean> field12() {
		return SharingLinks.SHARING_LINKS.NOTIFY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component1() {
		// componentN methods allow positional destructuring of the record; each forwards to the
		// named getter, so it sees a value written by any of the setters.
		return getSharingLinkId();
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
	public String component4() {
		return getLinkType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component5() {
		return getStoreId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component6() {
		return getFilePath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component7() {
		return getFileHash();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DateTime component8() {
		return getCreatedOn();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DateTime component9() {
		return getExpiresOn();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component10() {
		return getAuthMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component11() {
		return getPassword();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component12() {
		return getNotify();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value1() {
		// valueN is the Record12 way to read a slot by position; for example value5() returns the
		// same Integer as getStoreId().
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
	public Boolean value12() {
		return getNotify();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SharingLinksRecord value1(String value) {
		// Writes through the named setter and returns this so calls chain;
		// rec.value1("a").value2("d") fills slots 0 and 1 and yields the same record.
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
	public SharingLinksRecord value12(Boolean value) {
		setNotify(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SharingLinksRecord values(String value1, String value2, String value3, String value4, Integer value5, String value6, String value7, DateTime value8, DateTime value9, String value10, String value11, Boolean value12) {
		// Fills all twelve slots in index order by reusing value1 to value12, and every set call
		// marks its field as changed, null arguments included.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		value9(value9);
		value10(value10);
		value11(value11);
		value12(value12);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached SharingLinksRecord
	 */
	public SharingLinksRecord() {
		// A detached record has no database configuration, so it must be attached before store,
		// refresh or delete can run against the database.
		super(SharingLinks.SHARING_LINKS);
	}

	/**
	 * Create a detached, initialised SharingLinksRecord
	 */
	public SharingLinksRecord(String sharingLinkId, String domainId, String userId, String linkType, Integer storeId, String filePath, String fileHash, DateTime createdOn, DateTime expiresOn, String authMode, String password, Boolean notify) {
		super(SharingLinks.SHARING_LINKS);

		// Every argument is written, including nulls, so each of the twelve fields starts out
		// flagged as changed, and a later store covers all of them.
		setSharingLinkId(sharingLinkId);
		setDomainId(domainId);
		setUserId(userId);
		setLinkType(linkType);
		setStoreId(storeId);
		setFilePath(filePath);
		setFileHash(fileHash);
		setCreatedOn(createdOn);
		setExpiresOn(expiresOn);
		setAuthMode(authMode);
		setPassword(password);
		setNotify(notify);
	}
}
