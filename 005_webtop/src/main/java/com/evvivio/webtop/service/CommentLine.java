/*
 * Marks a line as a comment when its text starts with --, // or #. A null text never matches, and
 * there is no trimming, so a leading space stops a match.
 */
package com.evvivio.webtop.service;

import org.apache.commons.lang3.StringUtils;

public class CommentLine extends UpgradeLine {
	
	public CommentLine(String stmt) {
		super(stmt);
	}
	
	public boolean matches() {
		return matches(getText());
	}
	
	public static boolean matches(String text) {
		if(StringUtils.startsWith(text, "--")) return true;
		if(StringUtils.startsWith(text, "//")) return true;
		if(StringUtils.startsWith(text, "#")) return true;
		return false;
	}
}
