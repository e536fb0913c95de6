package com.evvivio.commons.db;

/**
 * A working copy of a table, made by DbUtils.createTempTable and ended by
 * DbUtils.copyBackFromTemp or DbUtils.deleteTempTable.
 */
public class TempTable {
	private final String originalName;
	private final String name;
	
	TempTable(String originalName, String name) {
		this.originalName = originalName;
		this.name = name;
	}
	
	public String getOriginalName() {
		return originalName;
	}
	
	/**
	 * The name of the copy, in the same schema as the original.
	 */
	public String getName() {
		return name;
	}
}
