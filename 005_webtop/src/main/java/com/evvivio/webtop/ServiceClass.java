/*
 * Package-private record of a service's name, class name, URL, auth URL and old name plus a hidden
 * flag, built from arguments or copied from an OServiceClass.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.bol.OServiceClass;

/**
 * Fields of ServiceClass.
 */
class ServiceClass {
	String name;
	String classname;
	String url;
	String urlauth;
	String oldname;
	boolean hidden = false;

	ServiceClass(String name, String classname, String url, String urlauth, String oldname, boolean hidden) {
		this.name = name;
		this.classname = classname;
		this.url = url;
		this.urlauth = urlauth;
		this.oldname = oldname;
		this.hidden = hidden;
	}

	/**
	 * The hidden flag comes from the caller, not from the source object.
	 */
	ServiceClass(OServiceClass sc, boolean hidden) {
		this.name = sc.name;
		this.classname = sc.className;
		this.url = sc.url;
		this.urlauth = sc.urlAuth;
		this.oldname = sc.oldname;
		this.hidden = hidden;
	}
}
