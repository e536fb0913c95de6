/*
 * Mutable record with public fields and no behaviour.
 */
package com.evvivio.webtop.contacts;

import java.util.Vector;

public class ActionData {
	public String	actionname;
	public String	fieldname;
	public String	target;
	public String 	url;
	public String	fieldvalue;
	/**
	 * Starts empty and is never null until reassigned.
	 */
	public Vector	fieldlink = new Vector();
}
