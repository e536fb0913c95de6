/*
 * A holder for four public strings. It has no logic, and every field starts null.
 */
package com.evvivio.webtop.newsletter.bol;

public class JsFilterField {
	public String id;
	public String value;
	public String type;
	public String origType;
}
