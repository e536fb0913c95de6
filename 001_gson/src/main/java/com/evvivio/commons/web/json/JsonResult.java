package com.evvivio.commons.web.json;

import com.evvivio.commons.web.gson.InstantTypeAdapter;
import com.evvivio.commons.web.gson.LocalDateTypeAdapter;
import com.evvivio.commons.web.gson.LocalTimeTypeAdapter;
import com.evvivio.commons.web.gson.ZonedDateTimeTypeAdapter;
import com.evvivio.commons.web.json.extjs.ExtMetaData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reply of an Ajax request, as read by the ExtJS stores and forms:
 * {"success":true,"message":"...","data":...,"totalCount":n,...}. Null members are left out.
 */
public class JsonResult {
	public static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Instant.class, new InstantTypeAdapter())
			.registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter())
			.registerTypeAdapter(LocalTime.class, new LocalTimeTypeAdapter())
			.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeTypeAdapter())
			.create();
	private static final Gson gsonNoHtmlEscaping = gson.newBuilder().disableHtmlEscaping().create();
	
	private boolean success = true;
	private String message = null;
	private Object data = null;
	private Integer totalCount = null;
	private Integer start = null;
	private Integer limit = null;
	private String selected = null;
	private ExtMetaData metaData = null;
	/** Members added by set(), written after the fixed ones. */
	private transient final Map<String, Object> extra = new LinkedHashMap<>();
	
	public JsonResult() {
	}
	
	public JsonResult(boolean success) {
		this.success = success;
	}
	
	public JsonResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	public JsonResult(Object data) {
		this.data = data;
	}
	
	/**
	 * totalCount is the number of rows on the server, for paging; it need not be the size of
	 * data.
	 */
	public JsonResult(Object data, int totalCount) {
		this.data = data;
		this.totalCount = totalCount;
	}
	
	public JsonResult(Object data, ExtMetaData metaData, int totalCount, Integer start, Integer limit) {
		this.data = data;
		this.metaData = metaData;
		this.totalCount = totalCount;
		this.start = start;
		this.limit = limit;
	}
	
	public JsonResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}
	
	public JsonResult setMessage(String message) {
		this.message = message;
		return this;
	}
	
	public JsonResult setStart(Integer start) {
		this.start = start;
		return this;
	}
	
	public JsonResult setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	/**
	 * The value to preselect among data (e.g. in a combo box).
	 */
	public JsonResult setSelected(String selected) {
		this.selected = selected;
		return this;
	}
	
	/**
	 * Adds a member of any name next to the fixed ones; a fixed member of the same name is
	 * replaced.
	 */
	public JsonResult set(String name, Object value) {
		extra.put(name, value);
		return this;
	}
	
	public String toJson() {
		return toJson(gson);
	}
	
	public void printTo(PrintWriter out) {
		out.print(toJson(gson));
	}
	
	/**
	 * With escapeHtml false, the characters < > & = ' are written as they are instead of as
	 * unicode escapes.
	 */
	public void printTo(PrintWriter out, boolean escapeHtml) {
		out.print(toJson(escapeHtml ? gson : gsonNoHtmlEscaping));
	}
	
	private String toJson(Gson g) {
		if(extra.isEmpty()) return g.toJson(this);
		JsonObject obj = g.toJsonTree(this).getAsJsonObject();
		for(Map.Entry<String, Object> entry : extra.entrySet()) {
			obj.add(entry.getKey(), g.toJsonTree(entry.getValue()));
		}
		return g.toJson(obj);
	}
}
