/*
 * Public-field holder of four strings, all null until assigned.
 */
package com.evvivio.webtop.contacts;

public  class LookupData {
	public String table;
	public String keyfield;
	public String viewfield;
	public String filter;
}
