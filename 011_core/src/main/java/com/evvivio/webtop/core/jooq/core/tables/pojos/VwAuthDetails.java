/*
 * Carries one row of core.vw_auth_details as plain Java values. The no-argument constructor and a
 * getter and setter per column let reflective mapping copy a row in and out. Every field is an
 * object type, so a SQL NULL becomes null and must be checked before unboxing. The class keeps no
 * logic or state beyond the nine column values.
 */
package com.evvivio.webtop.core.jooq.core.tables.pojos;

import org.joda.time.DateTime;

/**
 * Plain value holder for one row of core.vw_auth_details.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VwAuthDetails implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String    sessionId;
	private String    domainId;
	private String    userId;
	private DateTime  date;
	// A Double, so fractional values such as 2.5 keep their fraction.
	private Double    minutes;
	private Boolean   authenticated;
	private Boolean   failure;
	private Integer   loginErrors;
	private String    data;

	public VwAuthDetails() {}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDomainId() {
		return this.domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public DateTime getDate() {
		return this.date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public Double getMinutes() {
		return this.minutes;
	}

	public void setMinutes(Double minutes) {
		this.minutes = minutes;
	}

	public Boolean getAuthenticated() {
		return this.authenticated;
	}

	public void setAuthenticated(Boolean authenticated) {
		this.authenticated = authenticated;
	}

	public Boolean getFailure() {
		return this.failure;
	}

	public void setFailure(Boolean failure) {
		this.failure = failure;
	}

	public Integer getLoginErrors() {
		return this.loginErrors;
	}

	public void setLoginErrors(Integer loginErrors) {
		this.loginErrors = loginErrors;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
