/*
 * Holds a single alias-to-destination pairing as a mutable bean, with no validation and
 * identity-based equality.
 */
package com.evvivio.webtop.core.jooq.core.tables.pojos;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MailAliasesDestinations implements java.io.Serializable {

	private static final long serialVersionUID = -1903992096;

	// Each instance carries one destinationAddress, so an alias with three destinations needs
	// three instances sharing domainId and aliasAddress.
	private String    domainId;
	private String    aliasAddress;
	private String    destinationAddress;

	public MailAliasesDestinations() {}

	// Argument order matters: all three are Strings, so a swapped pair compiles silently.
	public MailAliasesDestinations(
		String    domainId,
		String    aliasAddress,
		String    destinationAddress
	) {
		this.domainId            = domainId;
		this.aliasAddress        = aliasAddress;
		this.destinationAddress  = destinationAddress;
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

	public String getDestinationAddress() {
		return this.destinationAddress;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
}
