package com.evvivio.webtop.util.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A successful reply carrying data: {"success":true,"message":"...","data":...}.
 */
public class JsonDataResult extends JsonResult {
	
	Object data = null;
	
	public JsonDataResult(Object data, String message) {
		super(true, message);
		this.data = data;
	}
	
	/**
	 * With escapeHtml false, the characters < > & = ' are written as they are instead of as
	 * unicode escapes.
	 */
	public String toJson(boolean escapeHtml) {
		Gson gson = escapeHtml ? new Gson() : new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
}
