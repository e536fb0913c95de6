/*
 * Public-field pair of two strings, both null until assigned.
 */
package com.evvivio.webtop.contacts;

public  class LookupRecord {
	public String 	keyvalue;
	public String 	viewvalue;
}
