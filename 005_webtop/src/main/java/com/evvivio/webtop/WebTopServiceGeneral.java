package com.evvivio.webtop;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This is the base class of the application-wide background part of a service (the class named
 * like the service class plus "General"): created once at start, wta set, initialize() called;
 * the tasks it schedules run on its own cron4j scheduler. stop() is called at shutdown.
 */
public abstract class WebTopServiceGeneral {
	
	protected WebTopApp wta = null;
	private final Scheduler scheduler = new Scheduler();
	
	public abstract void initialize();
	
	public abstract void stop();
	
	/**
	 * Schedules the task on a cron pattern made of the five fields.
	 */
	public void schedule(String minute, String hour, String dayOfMonth, String month, String dayOfWeek, WebTopTask task) {
		scheduler.schedule(minute + " " + hour + " " + dayOfMonth + " " + month + " " + dayOfWeek, task);
		synchronized(scheduler) {
			if(!scheduler.isStarted()) scheduler.start();
		}
	}
	
	/**
	 * Looks up a key of the service's bundle (com/evvivio/webtop/pkg/locale); "[...key...]" when it
	 * is missing.
	 */
	public String lookupResource(Locale locale, String key) {
		String bundle = "com/evvivio/webtop/" + WebTopService.getPackageLastPart(getClass()) + "/locale";
		String value = "[..." + key + "...]";
		try {
			value = ResourceBundle.getBundle(bundle, locale).getString(key);
		} catch(MissingResourceException exc) {
			WebTopApp.logger.warn("Missing resource [{}] in [{}]", key, bundle);
		}
		return value;
	}
	
	/**
	 * Called by the application at shutdown: stop(), then the scheduler stops.
	 */
	void shutdown() {
		try {
			stop();
		} finally {
			synchronized(scheduler) {
				if(scheduler.isStarted()) scheduler.stop();
			}
		}
	}
}
