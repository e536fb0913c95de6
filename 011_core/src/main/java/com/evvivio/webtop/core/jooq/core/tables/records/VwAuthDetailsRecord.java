/*
 * Holds one row of the vw_auth_details view as jOOQ's nine-slot Record9, each zero-based slot
 * following the column order declared in VwAuthDetails. The named getters and setters touch the
 * slots; the one-based fieldN, componentN and valueN methods delegate to them, so slot 3 (date) is
 * field4, component4 and value4. The Boolean, Double and Integer slots come back boxed and may be
 * null.
 */
package com.evvivio.webtop.core.jooq.core.tables.records;

import com.evvivio.webtop.core.jooq.core.tables.VwAuthDetails;

import org.joda.time.DateTime;
import org.jooq.Field;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.TableRecordImpl;

/**
 * The type list String, String, String, DateTime, Double, Boolean, Boolean, Integer, String fixes
 * slot order; the getter casts rely on it.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VwAuthDetailsRecord extends TableRecordImpl<VwAuthDetailsRecord> implements Record9<String, String, String, DateTime, Double, Boolean, Boolean, Integer, String> {

	// Fixed serialization version for serialized records.
	private static final long serialVersionUID = 796509828;

	/**
	 * Setter for <code>core.vw_auth_details.session_id</code>.
	 */
	public void setSessionId(String value) {
		setValue(0, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.session_id</code>.
	 */
	public String getSessionId() {
		return (String) getValue(0);
	}

	/**
	 * Setter for <code>core.vw_auth_details.domain_id</code>.
	 */
	public void setDomainId(String value) {
		setValue(1, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.domain_id</code>.
	 */
	public String getDomainId() {
		return (String) getValue(1);
	}

	/**
	 * Setter for <code>core.vw_auth_details.user_id</code>.
	 */
	public void setUserId(String value) {
		setValue(2, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.user_id</code>.
	 */
	public String getUserId() {
		return (String) getValue(2);
	}

	/**
	 * Setter for <code>core.vw_auth_details.date</code>.
	 */
	public void setDate(DateTime value) {
		// Slot 3 holds the converted date, the only DateTime slot in this record.
		setValue(3, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.date</code>.
	 */
	public DateTime getDate() {
		return (DateTime) getValue(3);
	}

	/**
	 * Setter for <code>core.vw_auth_details.minutes</code>.
	 */
	public void setMinutes(Double value) {
		// Slot 4 takes a boxed Double, so null can be passed.
		setValue(4, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.minutes</code>.
	 */
	public Double getMinutes() {
		// Returns a boxed Double; assigning a null result to a double throws NullPointerException.
		return (Double) getValue(4);
	}

	/**
	 * Setter for <code>core.vw_auth_details.authenticated</code>.
	 */
	public void setAuthenticated(Boolean value) {
		setValue(5, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.authenticated</code>.
	 */
	public Boolean getAuthenticated() {
		// Returns null when the column is SQL NULL, so if (r.getAuthenticated()) would throw
		// NullPointerException on such a row.
		return (Boolean) getValue(5);
	}

	/**
	 * Setter for <code>core.vw_auth_details.failure</code>.
	 */
	public void setFailure(Boolean value) {
		setValue(6, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.failure</code>.
	 */
	public Boolean getFailure() {
		// Same null rule as getAuthenticated; Boolean.TRUE.equals(...) treats null as false.
		return (Boolean) getValue(6);
	}

	/**
	 * Setter for <code>core.vw_auth_details.login_errors</code>.
	 */
	public void setLoginErrors(Integer value) {
		setValue(7, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.login_errors</code>.
	 */
	public Integer getLoginErrors() {
		// Boxed Integer; a null login_errors unboxed into int throws NullPointerException.
		return (Integer) getValue(7);
	}

	/**
	 * Setter for <code>core.vw_auth_details.data</code>.
	 */
	public void setData(String value) {
		// data sits in slot 8, after the numeric columns, whereas the access-log record keeps data
		// in slot 3.
		setValue(8, value);
	}

	/**
	 * Getter for <code>core.vw_auth_details.data</code>.
	 */
	public String getData() {
		return (String) getValue(8);
	}

	// -------------------------------------------------------------------------
	// Record9 type implementation
	// -------------------------------------------------------------------------

	@Override
	public Row9<String, String, String, DateTime, Double, Boolean, Boolean, Integer, String> fieldsRow() {
		// The raw cast to Row9 holds only while VwAuthDetails declares exactly these nine columns
		// in this order.
		return (Row9) super.fieldsRow();
	}

	@Override
	public Row9<String, String, String, DateTime, Double, Boolean, Boolean, Integer, String> valuesRow() {
		// Same cast, applied to the current values.
		return (Row9) super.valuesRow();
	}

	@Override
	public Field<String> field1() {
		// Fields come from the shared VW_AUTH_DETAILS, not from any alias used in the query.
		return VwAuthDetails.VW_AUTH_DETAILS.SESSION_ID;
	}

	@Override
	public Field<String> field2() {
		return VwAuthDetails.VW_AUTH_DETAILS.DOMAIN_ID;
	}

	@Override
	public Field<String> field3() {
		return VwAuthDetails.VW_AUTH_DETAILS.USER_ID;
	}

	@Override
	public Field<DateTime> field4() {
		// field4 maps to slot 3: these methods are one-based, while getValue and setValue are
		// zero-based.
		return VwAuthDetails.VW_AUTH_DETAILS.DATE;
	}

	@Override
	public Field<Double> field5() {
		return VwAuthDetails.VW_AUTH_DETAILS.MINUTES;
	}

	@Override
	public Field<Boolean> field6() {
		return VwAuthDetails.VW_AUTH_DETAILS.AUTHENTICATED;
	}

	@Override
	public Field<Boolean> field7() {
		return VwAuthDetails.VW_AUTH_DETAILS.FAILURE;
	}

	@Override
	public Field<Integer> field8() {
		return VwAuthDetails.VW_AUTH_DETAILS.LOGIN_ERRORS;
	}

	@Override
	public Field<String> field9() {
		return VwAuthDetails.VW_AUTH_DETAILS.DATA;
	}

	@Override
	public String component1() {
		// componentN and valueN both delegate to the named getters, so they always agree.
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
	public DateTime component4() {
		return getDate();
	}

	@Override
	public Double component5() {
		return getMinutes();
	}

	@Override
	public Boolean component6() {
		return getAuthenticated();
	}

	@Override
	public Boolean component7() {
		return getFailure();
	}

	@Override
	public Integer component8() {
		return getLoginErrors();
	}

	@Override
	public String component9() {
		return getData();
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
	public DateTime value4() {
		return getDate();
	}

	@Override
	public Double value5() {
		return getMinutes();
	}

	@Override
	public Boolean value6() {
		return getAuthenticated();
	}

	@Override
	public Boolean value7() {
		return getFailure();
	}

	@Override
	public Integer value8() {
		return getLoginErrors();
	}

	@Override
	public String value9() {
		return getData();
	}

	@Override
	public VwAuthDetailsRecord value1(String value) {
		// Returns this so that value setters chain.
		setSessionId(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value2(String value) {
		setDomainId(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value3(String value) {
		setUserId(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value4(DateTime value) {
		// value4 writes slot 3 through setDate.
		setDate(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value5(Double value) {
		setMinutes(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value6(Boolean value) {
		setAuthenticated(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value7(Boolean value) {
		setFailure(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value8(Integer value) {
		setLoginErrors(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord value9(String value) {
		setData(value);
		return this;
	}

	@Override
	public VwAuthDetailsRecord values(String value1, String value2, String value3, DateTime value4, Double value5, Boolean value6, Boolean value7, Integer value8, String value9) {
		// Applies the nine arguments in order. For example, values("s", "d", "u", t, 2.5, true,
		// false, 0, null) leaves getMinutes() at 2.5, getFailure() false and getData() null.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		value9(value9);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VwAuthDetailsRecord
	 */
	public VwAuthDetailsRecord() {
		// Binds to VW_AUTH_DETAILS with all nine slots initially null.
		super(VwAuthDetails.VW_AUTH_DETAILS);
	}

	/**
	 * Create a detached, initialised VwAuthDetailsRecord
	 */
	public VwAuthDetailsRecord(String sessionId, String domainId, String userId, DateTime date, Double minutes, Boolean authenticated, Boolean failure, Integer loginErrors, String data) {
		super(VwAuthDetails.VW_AUTH_DETAILS);

		// Writes slots by index, bypassing the setters, so argument order must mirror the slot
		// numbering.
		setValue(0, sessionId);
		setValue(1, domainId);
		setValue(2, userId);
		setValue(3, date);
		setValue(4, minutes);
		setValue(5, authenticated);
		setValue(6, failure);
		setValue(7, loginErrors);
		setValue(8, data);
	}
}
