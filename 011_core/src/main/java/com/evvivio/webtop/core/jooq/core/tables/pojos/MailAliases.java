/*
 * Holds one mail alias row as a mutable bean (domain, alias address, revision time, type,
 * restriction policy and description), filled through either the six-argument constructor or the
 * setters. Nothing is validated, so any field may be null. The class defines no equals or
 * hashCode, so two instances with the same values are still unequal.
 */
package com.evvivio.webtop.core.jooq.core.tables.pojos;

import org.joda.time.DateTime;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MailAliases implements java.io.Serializable {

	private static final long serialVersionUID = 1277954427;

	private String    domainId;
	private String    aliasAddress;
	private DateTime  revisionTimestamp;
	private String    type;
	private String    restrictPolicy;
	private String    description;

	// Leaves every field null; callers fill it through the setters.
	public MailAliases() {}

	// Arguments must follow field order; adjacent String pairs such as type and restrictPolicy can
	// be swapped without a compile error.
	public MailAliases(
		String    domainId,
		String    aliasAddress,
		DateTime  revisionTimestamp,
		String    type,
		String    restrictPolicy,
		String    description
	) {
		this.domainId          = domainId;
		this.aliasAddress      = aliasAddress;
		this.revisionTimestamp = revisionTimestamp;
		this.type              = type;
		this.restrictPolicy    = restrictPolicy;
		this.description       = description;
	}

	public String getDomainId() {
		return this.domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getAliasAddress() {
		return this.aliasAddress;
	}

	public void setAliasAddress(String aliasAddress) {
		this.aliasAddress = aliasAddress;
	}

	public DateTime getRevisionTimestamp() {
		return this.revisionTimestamp;
	}

	public void setRevisionTimestamp(DateTime revisionTimestamp) {
		this.revisionTimestamp = revisionTimestamp;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRestrictPolicy() {
		return this.restrictPolicy;
	}

	public void setRestrictPolicy(String restrictPolicy) {
		this.restrictPolicy = restrictPolicy;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
