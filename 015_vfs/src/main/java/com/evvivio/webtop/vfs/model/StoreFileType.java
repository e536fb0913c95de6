/*
 * Enumerates store entry kinds, each carrying a fixed label that toString returns instead of the
 * constant name.
 */
package com.evvivio.webtop.vfs.model;

public enum StoreFileType {
	FILE("file"),
	FOLDER("folder"),
	FILE_OR_FOLDER("fileOrFolder");
	
	private final String name;

	private StoreFileType(String name){
		this.name=name;
	}

	@Override
	public String toString(){
		return name;
	}
}
