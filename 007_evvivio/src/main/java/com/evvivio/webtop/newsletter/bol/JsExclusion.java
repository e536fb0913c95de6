/*
 * Adds an id that joins the list key and the email with "|". For example, "L" and "E" give "L|E",
 * and a null part appears as "null".
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;

public class JsExclusion extends OExclusion {
	public String id=null;
	
	public JsExclusion() {
		super();
	}
	
	public JsExclusion(String listKey, String email) {
		super(listKey, email);
		id=listKey+"|"+email;
	}
	
	public JsExclusion(ResultSet rs) throws Exception {
		this(rs.getString(LIST_KEY_FIELD), rs.getString(EMAIL_FIELD));
	}
}
