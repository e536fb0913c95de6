/*
 * Holds a pair of service and class-name strings and converts lists of such pairs to and from JSON
 * text with the shared Gson instance on JsonResult.
 */
package com.evvivio.webtop.calendar.bol.js;

import com.evvivio.commons.web.json.JsonResult;

import java.util.ArrayList;

public class EventCustomPanelClass {
	public String service;
	public String className;
	
	public EventCustomPanelClass() {
	}
	
	public EventCustomPanelClass(String service, String className) {
		this.service = service;
		this.className = className;
	}
	
	/**
	 * Subclassing ArrayList gives Gson a concrete type carrying the element class, so fromJson
	 * rebuilds EventCustomPanelClass items rather than untyped maps.
	 */
	public static class ListEventCustomPanelClass extends ArrayList<EventCustomPanelClass> {
		
		public static ListEventCustomPanelClass fromJson(String value) {
			// A null input returns null without reaching Gson.
			if (value == null) return null;
			return JsonResult.gson.fromJson(value, ListEventCustomPanelClass.class);
		}
		
		public static String toJson(ListEventCustomPanelClass obj) {
			return JsonResult.gson.toJson(obj);
		}
	}
}
