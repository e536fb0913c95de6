/*
 * Set of Integer values that converts to and from JSON through the shared Gson instance; null text
 * gives null, not an empty set.
 */
package com.evvivio.webtop.bol.js;

import com.evvivio.commons.web.json.JsonResult;

import java.util.HashSet;

public class CheckedFolders extends HashSet<Integer> {

	public static CheckedFolders fromJson(String value) {
		if(value == null) return null;
		return JsonResult.gson.fromJson(value, CheckedFolders.class);
	}
	
	public static String toJson(CheckedFolders obj) {
		return JsonResult.gson.toJson(obj);
	}
}
