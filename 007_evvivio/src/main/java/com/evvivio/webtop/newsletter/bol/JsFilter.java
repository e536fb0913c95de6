/*
 * A holder for four public strings. It has no logic, and every field starts null.
 */
package com.evvivio.webtop.newsletter.bol;

public class JsFilter {
	public String field;
	public String origType;
	public String operator;
	public String value;
}
