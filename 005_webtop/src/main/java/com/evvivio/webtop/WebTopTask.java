/*
 * A cron4j Task with a fixed name that toString also returns; subclasses supply the work a
 * WebTopServiceGeneral schedules.
 */
package com.evvivio.webtop;

import it.sauronsoftware.cron4j.Task;

/**
 * A task scheduled by a WebTopServiceGeneral.
 */
public abstract class WebTopTask extends Task {
	
	private String name = null;
	
	public WebTopTask(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
