package com.evvivio.webtop;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the base class of the public part of a service, reached without login under
 * /public/service/...: processDefaultAction gets the path after the service name.
 */
public abstract class WebTopPublicService {
	
	public abstract void initialize(Environment env);
	
	public abstract void cleanup();
	
	public abstract void updateServerEvents();
	
	public abstract void processDefaultAction(String pathinfo, HttpServletRequest request, HttpServletResponse response);
	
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
}
