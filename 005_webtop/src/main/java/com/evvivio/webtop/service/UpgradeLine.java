/*
 * Holds one line's text, set once in the constructor and read through getText.
 */
package com.evvivio.webtop.service;

public class UpgradeLine {
	private String text = null;
	
	public UpgradeLine(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
