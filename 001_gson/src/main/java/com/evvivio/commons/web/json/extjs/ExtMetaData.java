package com.evvivio.commons.web.json.extjs;

import java.util.ArrayList;

/**
 * The metaData member of a JsonResult, which makes an ExtJS JsonReader reconfigure itself with
 * these fields (and a grid with these columns).
 */
public class ExtMetaData {
	private String root = null;
	private String totalProperty = null;
	private String successProperty = null;
	private String messageProperty = null;
	private ArrayList<ExtFieldMeta> fields = null;
	private ArrayList<ExtGridColumnMeta> columnsInfo = null;
	
	/**
	 * With readerProperties true the reader is also told the member names of JsonResult (data,
	 * totalCount, success, message), which a reader reconfigured by metaData would otherwise
	 * lose.
	 */
	public ExtMetaData(boolean readerProperties) {
		if(readerProperties) {
			root = "data";
			totalProperty = "totalCount";
			successProperty = "success";
			messageProperty = "message";
		}
	}
	
	public void setFields(ArrayList<ExtFieldMeta> fields) {
		this.fields = fields;
	}
	
	public void setColumnsInfo(ArrayList<ExtGridColumnMeta> columnsInfo) {
		this.columnsInfo = columnsInfo;
	}
}
