package com.evvivio.webtop;

import com.evvivio.webtop.bol.OWorkgroup;
import com.evvivio.webtop.bol.WebTopSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class of the services. A session gets one instance of each service of its
 * profile: the framework sets its name (the serviceclasses name) and calls initialize(env); the
 * public process<Action> methods are then called by ServiceRequest, and cleanup() when the session
 * ends.
 */
public abstract class WebTopService {
	
	String name = null;
	boolean hidden = false;
	boolean ok = false;
	private final ArrayList<ServerEvent> serverEvents = new ArrayList<>();
	
	public abstract void initialize(Environment env);
	
	public abstract void cleanup();
	
	public abstract void updateServerEvents();
	
	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}
	
	/**
	 * The serviceclasses name of the service.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * The service.description key of the service's bundle; null when it is missing.
	 */
	public String getDescription(Locale locale) {
		return WebTopApp.lookupBundle(getBundleName(), locale, "service.description");
	}
	
	public String getJSClassName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * The last part of the service's package, e.g. "vfs".
	 */
	public String getJSPackage() {
		return getPackageLastPart(getClass());
	}
	
	/**
	 * True when initialize completed without error.
	 */
	public boolean isOk() {
		return ok;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Ids of the folders of the user that the service shares; none by default.
	 */
	public List<Integer> getUserFolders(String domainId, String userId) {
		return new ArrayList<>();
	}
	
	public void addSharing(OWorkgroup wg) {
	}
	
	public void removeSharing(OWorkgroup wg) {
	}
	
	public WebTopSettings getDefaultSettings() {
		return new WebTopSettings();
	}
	
	public void saveOptions(Hashtable params) {
	}
	
	public boolean checkSecurityToken() {
		return true;
	}
	
	/**
	 * Looks up a key of the service's bundle (com/evvivio/webtop/pkg/locale); "[...key...]" when it
	 * is missing.
	 */
	public String lookupResource(Locale locale, String key) {
		String value = "[..." + key + "...]";
		try {
			value = ResourceBundle.getBundle(getBundleName(), locale).getString(key);
		} catch(MissingResourceException exc) {
			WebTopApp.logger.warn("Missing resource [{}] in [{}]", key, getBundleName());
		}
		return value;
	}
	
	public String lookupResource(UserProfile profile, String key) {
		return lookupResource(profile.getLocale(), key);
	}
	
	/**
	 * Queues events for the client; null (no events, as TrackingService passes) adds nothing.
	 */
	public void addServerEvents(ArrayList<ServerEvent> events) {
		synchronized(serverEvents) {
			if(events != null) serverEvents.addAll(events);
		}
	}
	
	/**
	 * The events queued since the last call; the queue is emptied.
	 */
	public ArrayList<ServerEvent> takeServerEvents() {
		synchronized(serverEvents) {
			ArrayList<ServerEvent> events = new ArrayList<>(serverEvents);
			serverEvents.clear();
			return events;
		}
	}
	
	String getBundleName() {
		return "com/evvivio/webtop/" + getPackageLastPart(getClass()) + "/locale";
	}
	
	static String getPackageLastPart(Class<?> clazz) {
		String pkg = clazz.getPackage().getName();
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}
}
