/*
 * Public id, title and HTML fields; the second constructor argument is stored as title.
 */
package com.evvivio.webtop.bol.js;

@SuppressWarnings("PublicField")
public class JsWhatsnewService {
	public String id = null;
	public String title = null;
	public String html = null;
	
	public JsWhatsnewService() {}
	
	public JsWhatsnewService(String id, String description, String html) {
		this.id = id;
		this.title = description;
		this.html = html;
	}
	
}
