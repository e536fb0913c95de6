package com.evvivio.mail.sieve;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One condition of a filter: the field tested (from, to, subject, size), the comparison (for
 * size: 1 = under, otherwise over) and the values (texts the header contains, or a size such as
 * "100K").
 */
public class MailFilterCondition {
	private String field;
	private int comparison;
	private ArrayList<String> values;

	public MailFilterCondition(String field, int comparison, String... values) {
		this.field = field;
		this.comparison = comparison;
		this.values = new ArrayList<>(Arrays.asList(values));
	}

	public String getField() {
		return field;
	}

	public int getComparison() {
		return comparison;
	}

	public ArrayList<String> getValues() {
		return values;
	}
}
