package com.evvivio.webtop.bol;

import java.util.LinkedHashMap;

/**
 * A service's settings as key/value pairs, in the order they were added; Gson writes it as a
 * JSON object.
 */
public class WebTopSettings extends LinkedHashMap<String, String> {
	
	public WebTopSettings() {
	}
	
	public void addSetting(String key, String value) {
		put(key, value);
	}
}
