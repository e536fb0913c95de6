package com.evvivio.commons.web.json.extjs;

/**
 * A record field of an ExtJS reader's metaData.
 */
public class ExtFieldMeta {
	private String name;
	private String type = null;
	
	public ExtFieldMeta(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public ExtFieldMeta setType(String type) {
		this.type = type;
		return this;
	}
}
