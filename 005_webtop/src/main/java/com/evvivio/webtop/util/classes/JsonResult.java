package com.evvivio.webtop.util.classes;

import com.google.gson.Gson;

/**
 * The reply of an Ajax request in its older form: {"success":true,"message":"..."}. Services extend
 * it with members of their own (e.g. the html of a report), which Gson writes next to these.
 */
public class JsonResult {
	
	boolean success = true;
	String message = null;
	
	public JsonResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	public String toJson() {
		return new Gson().toJson(this);
	}
}
