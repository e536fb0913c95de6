/*
 * Carries a name, a start and end index, and a visibility flag that starts true, all set through
 * plain setters with no checks between them.
 */
package com.evvivio.webtop.contacts;

/**
* Holds the information about a group of userad/addrbook folders.
*/
public class DirectoryGroup {
	private	String name;
	/**
	 * Both indexes stay 0 until set, and start may exceed end because nothing compares them.
	 */
	private	int startindex;
	private	int endindex;
	private	boolean visible = true;

	// CONSTRUCTOR
	public DirectoryGroup(String name) {
		this.name = name;
	}
	
	// ===============================
	// PUBLIC METHODS
	// ===============================
	
	public String getName() { return name; }
	public void setStartIndex(int index) { startindex = index; }
	public void setEndIndex(int index) { endindex = index; }
	public int getStartIndex() { return startindex; }
	public int getEndIndex() { return endindex; }
	
	public void setVisible(boolean b) { visible = b; }
	public boolean isVisible() { return visible; }
}
