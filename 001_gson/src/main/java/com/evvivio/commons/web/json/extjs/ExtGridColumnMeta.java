package com.evvivio.commons.web.json.extjs;

/**
 * A grid column bound to a record field, for the columnsInfo of an ExtMetaData.
 */
public class ExtGridColumnMeta {
	private String dataIndex;
	
	public ExtGridColumnMeta(String dataIndex) {
		this.dataIndex = dataIndex;
	}
}
