package com.evvivio.webtop.tracking.utils;

/**
 * An entry of a combo box, written by Gson as {"id":"...","value":"..."}.
 */
public class JsonItem {
	
	String id;
	String value;
	
	public JsonItem(String id, String value) {
		this.id = id;
		this.value = value;
	}
}
