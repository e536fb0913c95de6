package com.evvivio.mail.sieve;

import java.util.ArrayList;

/**
 * The mail filters of a mailbox, in their order, and its vacation reply: what MailFiltersParser
 * walks.
 */
public class MailFilters extends ArrayList<MailFilterConditions> {
	private boolean vacationEnabled;
	private String vacationMessage;
	private String vacationAddresses;

	/**
	 * vacationAddresses lists the addresses the reply is sent for, separated by a comma and a
	 * blank ("a@x, b@y").
	 */
	public MailFilters(boolean vacationEnabled, String vacationMessage, String vacationAddresses) {
		this.vacationEnabled = vacationEnabled;
		this.vacationMessage = vacationMessage;
		this.vacationAddresses = vacationAddresses;
	}

	public boolean isVacationEnabled() {
		return vacationEnabled;
	}

	public String getVacationMessage() {
		return vacationMessage;
	}

	public String getVacationAddresses() {
		return vacationAddresses;
	}
}
