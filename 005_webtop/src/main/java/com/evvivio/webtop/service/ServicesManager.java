package com.evvivio.webtop.service;

import com.evvivio.webtop.ServiceManifest;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.util.IOUtils;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What's new of each service: an HTML resource next to the service's Manifest
 * (com/evvivio/webtop/[service/]whatsnew[_lang].html). The last version whose what's new the user
 * has seen is kept as the user setting "whatsnew.version" of that service.
 */
public class ServicesManager {
	static final Logger logger = LoggerFactory.getLogger(ServicesManager.class);
	public static final String WHATSNEW_VERSION = "whatsnew.version";
	
	private WebTopApp wta;
	
	public ServicesManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	/**
	 * True when the service has a what's new and its version is newer than the one the user last
	 * saw (or the user has seen none).
	 */
	public boolean hasToShowWhatsnew(String serviceId, UserProfile profile) {
		try {
			if(readWhatsnew(serviceId, profile) == null) return false;
			String seen = wta.getSettingsManager().getUserSetting(profile, serviceId, WHATSNEW_VERSION);
			if(seen == null) return true;
			ServiceManifest manifest = wta.getServiceManifest(serviceId);
			return manifest.getVersion().compareTo(new Version(seen)) > 0;
			
		} catch(Exception ex) {
			logger.error("Error checking what's new of [{}]", serviceId, ex);
			return false;
		}
	}
	
	/**
	 * The what's new HTML, or null when the service has none. Unless full, it is given only when
	 * there is something the user has not seen yet.
	 */
	public String getWhatsnew(String serviceId, UserProfile profile, boolean full) {
		if(!full && !hasToShowWhatsnew(serviceId, profile)) return null;
		try {
			return readWhatsnew(serviceId, profile);
			
		} catch(Exception ex) {
			logger.error("Error reading what's new of [{}]", serviceId, ex);
			return null;
		}
	}
	
	/**
	 * Records the service's current version as seen by the user.
	 */
	public void updateWhatsnewVersion(String serviceId, UserProfile profile) {
		try {
			ServiceManifest manifest = wta.getServiceManifest(serviceId);
			wta.getSettingsManager().setUserSetting(profile, serviceId, WHATSNEW_VERSION, manifest.getVersion().toString());
			
		} catch(Exception ex) {
			logger.error("Error updating what's new version of [{}]", serviceId, ex);
		}
	}
	
	/**
	 * The resource in the user's language, else the plain one; null when neither exists.
	 */
	private String readWhatsnew(String serviceId, UserProfile profile) throws Exception {
		String path = "main".equals(serviceId) ? "com/evvivio/webtop/" : "com/evvivio/webtop/" + serviceId + "/";
		ClassLoader cl = ServicesManager.class.getClassLoader();
		InputStream is = cl.getResourceAsStream(path + "whatsnew_" + profile.getLocale().getLanguage() + ".html");
		if(is == null) is = cl.getResourceAsStream(path + "whatsnew.html");
		if(is == null) return null;
		return IOUtils.readStream(is);
	}
}
