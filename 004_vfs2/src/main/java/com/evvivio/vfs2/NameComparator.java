/*
 * Compares file objects by base name without regard to case, in ascending order unless another
 * direction is given.
 */
package com.evvivio.vfs2;

import org.apache.commons.vfs2.FileObject;

public class NameComparator extends FileObjectComparator {
	private final Direction direction;

	public NameComparator() {
		this(Direction.ASC);
	}
	
	public NameComparator(Direction direction) {
		this.direction = direction;
	}

	@Override
	public int compare(FileObject o1, FileObject o2) {
		String name1 = o1.getName().getBaseName(), name2 = o2.getName().getBaseName();
		// Any direction other than ASC swaps the operands, so "a" against "B" is negative
		// ascending and positive otherwise.
		return direction.equals(Direction.ASC) ? name1.compareToIgnoreCase(name2) : name2.compareToIgnoreCase(name1);
	}
}
