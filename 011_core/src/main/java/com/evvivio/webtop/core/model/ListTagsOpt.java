/*
 * Defines two option constants, SHARED and PRIVATE, plus a set holding both.
 */
package com.evvivio.webtop.core.model;

import java.util.EnumSet;

public enum ListTagsOpt {
	SHARED,
	PRIVATE;
	
	/**
	 * Built with allOf, so it includes any constant added later.
	 */
	public static final EnumSet<ListTagsOpt> ALL = EnumSet.allOf(ListTagsOpt.class);
}
