/*
 * Name/value pair with public fields; both stay null under the empty constructor.
 */
package com.evvivio.webtop.bol.js;

public class JsSharingRight {
	public String name = null;
	public String value = null;
	
	public JsSharingRight() {}
	
	public JsSharingRight(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
