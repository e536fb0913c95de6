/*
 * Holds one row of the vw_access_log view as jOOQ's twelve-slot Record12, with every accessor
 * reading or writing a zero-based slot whose order follows the column fields declared in
 * VwAccessLog. The named getters and setters are the only code that touches slots directly. The
 * fieldN, componentN and valueN methods use one-based numbering and delegate to them, so slot 4 is
 * LOGIN_SUCCESS, field5, component5 and value5. Records start detached, bound to the shared
 * VW_ACCESS_LOG reference.
 */
package com.evvivio.webtop.core.jooq.core.tables.records;

import com.evvivio.webtop.core.jooq.core.tables.VwAccessLog;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Record12;
import org.jooq.Row12;
import org.jooq.impl.TableRecordImpl;

/**
 * The type parameters list four Strings, then eight DateTimes, in slot order; reordering one
 * without the other breaks the casts in the getters.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VwAccessLogRecord extends TableRecordImpl<VwAccessLogRecord> implements Record12<String, String, String, String, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime> {

	// Fixed serialization version for records kept or sent in serialized form.
	private static final long serialVersionUID = 1994074401;

	/**
	 * Setter for <code>core.vw_access_log.session_id</code>.
	 */
	public void setSessionId(String value) {
		// Slot 0 is session_id; every slot index here must match the column's position in
		// VwAccessLog, or values land in the wrong column.
		setValue(0, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.session_id</code>.
	 */
	public String getSessionId() {
		// Returns null when the column is SQL NULL or was never set; the cast assumes slot 0 holds
		// a String.
		return (String) getValue(0);
	}

	/**
	 * Setter for <code>core.vw_access_log.domain_id</code>.
	 */
	public void setDomainId(String value) {
		setValue(1, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.domain_id</code>.
	 */
	public String getDomainId() {
		return (String) getValue(1);
	}

	/**
	 * Setter for <code>core.vw_access_log.user_id</code>.
	 */
	public void setUserId(String value) {
		setValue(2, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.user_id</code>.
	 */
	public String getUserId() {
		return (String) getValue(2);
	}

	/**
	 * Setter for <code>core.vw_access_log.data</code>.
	 */
	public void setData(String value) {
		setValue(3, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.data</code>.
	 */
	public String getData() {
		return (String) getValue(3);
	}

	/**
	 * Setter for <code>core.vw_access_log.LOGIN_SUCCESS</code>.
	 */
	public void setLoginSuccess(DateTime value) {
		// Slot 4 is the first DateTime slot; the four String columns occupy slots 0 through 3.
		setValue(4, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.LOGIN_SUCCESS</code>.
	 */
	public DateTime getLoginSuccess() {
		return (DateTime) getValue(4);
	}

	/**
	 * Setter for <code>core.vw_access_log.OTP_SUCCESS</code>.
	 */
	public void setOtpSuccess(DateTime value) {
		setValue(5, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.OTP_SUCCESS</code>.
	 */
	public DateTime getOtpSuccess() {
		return (DateTime) getValue(5);
	}

	/**
	 * Setter for <code>core.vw_access_log.OTP_FAILURE</code>.
	 */
	public void setOtpFailure(DateTime value) {
		setValue(6, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.OTP_FAILURE</code>.
	 */
	public DateTime getOtpFailure() {
		return (DateTime) getValue(6);
	}

	/**
	 * Setter for <code>core.vw_access_log.OTP_ABANDONED</code>.
	 */
	public void setOtpAbandoned(DateTime value) {
		setValue(7, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.OTP_ABANDONED</code>.
	 */
	public DateTime getOtpAbandoned() {
		return (DateTime) getValue(7);
	}

	/**
	 * Setter for <code>core.vw_access_log.AUTHENTICATED</code>.
	 */
	public void setAuthenticated(DateTime value) {
		// AUTHENTICATED here is a timestamp in slot 8, unlike the Boolean authenticated column of
		// the auth-details record.
		setValue(8, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.AUTHENTICATED</code>.
	 */
	public DateTime getAuthenticated() {
		return (DateTime) getValue(8);
	}

	/**
	 * Setter for <code>core.vw_access_log.LOGOUT</code>.
	 */
	public void setLogout(DateTime value) {
		setValue(9, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.LOGOUT</code>.
	 */
	public DateTime getLogout() {
		return (DateTime) getValue(9);
	}

	/**
	 * Setter for <code>core.vw_access_log.SESSION_EXPIRED</code>.
	 */
	public void setSessionExpired(DateTime value) {
		setValue(10, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.SESSION_EXPIRED</code>.
	 */
	public DateTime getSessionExpired() {
		return (DateTime) getValue(10);
	}

	/**
	 * Setter for <code>core.vw_access_log.LOGIN_FAILURE</code>.
	 */
	public void setLoginFailure(DateTime value) {
		// Slot 11 is the last of the twelve; an index of 12 would fall outside the record.
		setValue(11, value);
	}

	/**
	 * Getter for <code>core.vw_access_log.LOGIN_FAILURE</code>.
	 */
	public DateTime getLoginFailure() {
		return (DateTime) getValue(11);
	}

	// -------------------------------------------------------------------------
	// Record12 type implementation
	// -------------------------------------------------------------------------

	@Override
	public Row12<String, String, String, String, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime> fieldsRow() {
		// The superclass builds the row from the table's fields; the raw cast to Row12 holds only
		// while VwAccessLog declares exactly these twelve columns in this order.
		return (Row12) super.fieldsRow();
	}

	@Override
	public Row12<String, String, String, String, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime, DateTime> valuesRow() {
		// Same cast as fieldsRow, applied to the current values rather than the field definitions.
		return (Row12) super.valuesRow();
	}

	@Override
	public Field<String> field1() {
		// Returns the column of the shared reference instance, not of any alias the record was
		// fetched through.
		return VwAccessLog.VW_ACCESS_LOG.SESSION_ID;
	}

	@Override
	public Field<String> field2() {
		return VwAccessLog.VW_ACCESS_LOG.DOMAIN_ID;
	}

	@Override
	public Field<String> field3() {
		return VwAccessLog.VW_ACCESS_LOG.USER_ID;
	}

	@Override
	public Field<String> field4() {
		return VwAccessLog.VW_ACCESS_LOG.DATA;
	}

	@Override
	public Field<DateTime> field5() {
		// field5 maps to slot 4: the numbered accessors are one-based, while setValue and getValue
		// are zero-based.
		return VwAccessLog.VW_ACCESS_LOG.LOGIN_SUCCESS;
	}

	@Override
	public Field<DateTime> field6() {
		return VwAccessLog.VW_ACCESS_LOG.OTP_SUCCESS;
	}

	@Override
	public Field<DateTime> field7() {
		return VwAccessLog.VW_ACCESS_LOG.OTP_FAILURE;
	}

	@Override
	public Field<DateTime> field8() {
		return VwAccessLog.VW_ACCESS_LOG.OTP_ABANDONED;
	}

	@Override
	public Field<DateTime> field9() {
		return VwAccessLog.VW_ACCESS_LOG.AUTHENTICATED;
	}

	@Override
	public Field<DateTime> field10() {
		return VwAccessLog.VW_ACCESS_LOG.LOGOUT;
	}

	@Override
	public Field<DateTime> field11() {
		return VwAccessLog.VW_ACCESS_LOG.SESSION_EXPIRED;
	}

	@Override
	public Field<DateTime> field12() {
		// field12 returns LOGIN_FAILURE, the last column, which sits after SESSION_EXPIRED rather
		// than beside LOGIN_SUCCESS.
		return VwAccessLog.VW_ACCESS_LOG.LOGIN_FAILURE;
	}

	@Override
	public String component1() {
		// componentN and valueN both delegate to the named getters, so component1 and value1
		// always return the same value.
		return getSessionId();
	}

	@Override
	public String component2() {
		return getDomainId();
	}

	@Override
	public String component3() {
		return getUserId();
	}

	@Override
	public String component4() {
		return getData();
	}

	@Override
	public DateTime component5() {
		return getLoginSuccess();
	}

	@Override
	public DateTime component6() {
		return getOtpSuccess();
	}

	@Override
	public DateTime component7() {
		return getOtpFailure();
	}

	@Override
	public DateTime component8() {
		return getOtpAbandoned();
	}

	@Override
	public DateTime component9() {
		return getAuthenticated();
	}

	@Override
	public DateTime component10() {
		return getLogout();
	}

	@Override
	public DateTime component11() {
		return getSessionExpired();
	}

	@Override
	public DateTime component12() {
		return getLoginFailure();
	}

	@Override
	public String value1() {
		return getSessionId();
	}

	@Override
	public String value2() {
		return getDomainId();
	}

	@Override
	public String value3() {
		return getUserId();
	}

	@Override
	public String value4() {
		return getData();
	}

	@Override
	public DateTime value5() {
		return getLoginSuccess();
	}

	@Override
	public DateTime value6() {
		return getOtpSuccess();
	}

	@Override
	public DateTime value7() {
		return getOtpFailure();
	}

	@Override
	public DateTime value8() {
		return getOtpAbandoned();
	}

	@Override
	public DateTime value9() {
		return getAuthenticated();
	}

	@Override
	public DateTime value10() {
		return getLogout();
	}

	@Override
	public DateTime value11() {
		return getSessionExpired();
	}

	@Override
	public DateTime value12() {
		return getLoginFailure();
	}

	@Override
	public VwAccessLogRecord value1(String value) {
		// Writes through the setter and returns this, so calls chain as
		// record.value1("s").value2("d").
		setSessionId(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value2(String value) {
		setDomainId(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value3(String value) {
		setUserId(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value4(String value) {
		setData(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value5(DateTime value) {
		// value5 writes slot 4 through setLoginSuccess, keeping the one-based to zero-based
		// offset.
		setLoginSuccess(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value6(DateTime value) {
		setOtpSuccess(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value7(DateTime value) {
		setOtpFailure(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value8(DateTime value) {
		setOtpAbandoned(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value9(DateTime value) {
		setAuthenticated(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value10(DateTime value) {
		setLogout(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value11(DateTime value) {
		setSessionExpired(value);
		return this;
	}

	@Override
	public VwAccessLogRecord value12(DateTime value) {
		setLoginFailure(value);
		return this;
	}

	@Override
	public VwAccessLogRecord values(String value1, String value2, String value3, String value4, DateTime value5, DateTime value6, DateTime value7, DateTime value8, DateTime value9, DateTime value10, DateTime value11, DateTime value12) {
		// Applies the arguments in order 1 to 12 through the single-value setters. For example,
		// values("s1", "d1", "u1", null, t, null, ...) leaves getSessionId() as "s1", getData() as
		// null and getLoginSuccess() as t.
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
		// Returns the same record, not a copy.
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VwAccessLogRecord
	 */
	public VwAccessLogRecord() {
		// Binds the record to VW_ACCESS_LOG with no configuration attached, so all twelve slots
		// start null.
		super(VwAccessLog.VW_ACCESS_LOG);
	}

	/**
	 * Create a detached, initialised VwAccessLogRecord
	 */
	public VwAccessLogRecord(String sessionId, String domainId, String userId, String data, DateTime loginSuccess, DateTime otpSuccess, DateTime otpFailure, DateTime otpAbandoned, DateTime authenticated, DateTime logout, DateTime sessionExpired, DateTime loginFailure) {
		super(VwAccessLog.VW_ACCESS_LOG);

		// Writes slots directly by index rather than through the setters, so the argument order
		// here must mirror both the slot numbering and the getters.
		setValue(0, sessionId);
		setValue(1, domainId);
		setValue(2, userId);
		setValue(3, data);
		setValue(4, loginSuccess);
		setValue(5, otpSuccess);
		setValue(6, otpFailure);
		setValue(7, otpAbandoned);
		setValue(8, authenticated);
		setValue(9, logout);
		setValue(10, sessionExpired);
		// loginFailure is the twelfth argument but goes into slot 11.
		setValue(11, loginFailure);
	}
}
