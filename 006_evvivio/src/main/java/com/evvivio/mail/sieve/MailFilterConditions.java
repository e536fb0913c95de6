package com.evvivio.mail.sieve;

import java.util.ArrayList;

/**
 * One mail filter: its conditions, joined by the operator ("or" = any of them, otherwise all of
 * them), and the action taken on a match (FILE into a folder, FORWARD to an address, REJECT with
 * a text, DISCARD) with its value.
 */
public class MailFilterConditions extends ArrayList<MailFilterCondition> {
	private boolean enabled;
	private String operator;
	private String action;
	private String actionValue;

	public MailFilterConditions(boolean enabled, String operator, String action, String actionValue) {
		this.enabled = enabled;
		this.operator = operator;
		this.action = action;
		this.actionValue = actionValue;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getOperator() {
		return operator;
	}

	public String getAction() {
		return action;
	}

	public String getActionValue() {
		return actionValue;
	}
}
