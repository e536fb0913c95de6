/*
 * Event record with a name, origin, text and JSON payload, stamped with the time the object was
 * constructed. It has no setters, so its fields are fixed once the object exists.
 */
package com.evvivio.webtop;

import java.util.Date;

public class ServerEvent {

	private Date date = new Date();
	private String name;
	private String from;
	private String text;
	private String jsonData;
	/**
	 * The four-argument constructor leaves this false; only the five-argument constructor can set
	 * it.
	 */
	private boolean log = false;

	public ServerEvent(String name, String from, String text, String jsonData) {
		this.from = from;
		this.name = name;
		this.text = text;
		this.jsonData = jsonData;
	}

	public ServerEvent(String name, String from, String text, String jsonData, boolean log) {
		this.from = from;
		this.name = name;
		this.text = text;
		this.jsonData = jsonData;
		this.log = log;
	}

	public Date getDate() {
		return this.date;
	}

	public String getFrom() {
		return this.from;
	}

	public String getName() {
		return this.name;
	}

	public String getText() {
		return this.text;
	}

	public String getJSONData() {
		return this.jsonData;
	}

	public boolean getLog() {
		return this.log;
	}
}
