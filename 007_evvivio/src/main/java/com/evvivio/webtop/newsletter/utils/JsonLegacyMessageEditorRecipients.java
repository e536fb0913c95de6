/*
 * Holds an untyped contacts payload and its record count in public fields, set directly or through
 * the constructors.
 */
package com.evvivio.webtop.newsletter.utils;

public class JsonLegacyMessageEditorRecipients {
	public Object contacts;
	public int totalRecords;
	
	/**
	 * Starts empty: null contacts and a zero count.
	 */
	public JsonLegacyMessageEditorRecipients() {
		this.contacts=null;
		this.totalRecords = 0;
	}
	
	public JsonLegacyMessageEditorRecipients(Object contacts, int totalRecords) {
		this.contacts=contacts;
		this.totalRecords = totalRecords;
	}
}
