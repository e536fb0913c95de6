/*
 * Holds a UI theme's id, display name and touch flag, and rejects a null id when constructed.
 */
package com.evvivio.webtop.core.model;

import net.sf.qualitycheck.Check;

public class UITheme {
	protected String id;
	protected String name;
	protected Boolean hasTouch;
	
	public UITheme(String id, String name, boolean hasTouch) {
		this.id = Check.notNull(id, "id");
		this.name = name;
		// The primitive argument is autoboxed, so this constructor never leaves the flag null.
		this.hasTouch = hasTouch;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public Boolean getHasTouch() {
		return hasTouch;
	}
}
