/*
 * Describes a trusted device by its id, account, epoch-millisecond timestamp and user agent, and
 * rebuilds it from JSON held in setting values. asList turns a list of stored settings into
 * devices, and getISOTimestamp renders the timestamp as text.
 */
package com.evvivio.webtop.bol.js;

import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.webtop.bol.OServiceSetting;

import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("PublicField")
public class JsTrustedDevice {
	public String deviceId = null;
	public String account = null;
	public Long timestamp = null;
	public String userAgent = null;

	public JsTrustedDevice(String deviceId, String account, long timestamp, String userAgent) {
		this.deviceId = deviceId;
		this.account = account;
		this.timestamp = timestamp;
		this.userAgent = userAgent;
	}

	public static JsTrustedDevice fromJson(String value) {
		if(value == null) return null;
		return JsonResult.gson.fromJson(value, JsTrustedDevice.class);
	}
	
	/**
	 * Parses the value of each setting in order; entries that parse to null, including null
	 * values, are skipped, so the result can be shorter than items.
	 */
	public static ArrayList<JsTrustedDevice> asList(ArrayList<OServiceSetting> items) {
		ArrayList<JsTrustedDevice> values = new ArrayList<>();
		JsTrustedDevice valueof = null;
		for(OServiceSetting item : items) {
			valueof = JsTrustedDevice.fromJson(item.value);
			if(valueof != null) values.add(valueof);
		}
		return values;
	}
	
	/**
	 * Formats timestamp as a Date through the shared Gson and strips the quotes from the JSON
	 * string. The text therefore follows that Gson date format, and a null timestamp throws on
	 * unboxing.
	 */
	public String getISOTimestamp() {
		return JsonResult.gson.toJson(new Date(timestamp))
				.replace("\"", "");
	}

}
