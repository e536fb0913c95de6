package com.evvivio.commons.web.json.extjs;

import java.util.HashMap;

/**
 * A node as read by an ExtJS TreeLoader; data holds the application's own attributes.
 */
public class ExtTreeNode {
	private String id;
	private String text;
	private boolean leaf;
	private String iconCls;
	private HashMap<String, Object> data = null;
	
	public ExtTreeNode(String id, String text, boolean leaf, String iconCls) {
		this.id = id;
		this.text = text;
		this.leaf = leaf;
		this.iconCls = iconCls;
	}
	
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}
}
