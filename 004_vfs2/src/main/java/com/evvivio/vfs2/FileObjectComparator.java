package com.evvivio.vfs2;

import java.util.Comparator;

import org.apache.commons.vfs2.FileObject;

/**
 * A sort order of file objects, ascending or descending.
 */
public abstract class FileObjectComparator implements Comparator<FileObject> {
	
	public static enum Direction {
		ASC, DESC
	}
}
