package com.evvivio.webtop.addons;

import java.io.InputStream;

public class AddOns {
	
	public AddOns() {
	}
	
	/**
	 * The desktop notifier bundled as the classpath resource com/evvivio/webtop/addons/webtop.exe;
	 * null if it is not bundled.
	 */
	public InputStream getWebTopNotifier() {
		return AddOns.class.getResourceAsStream("webtop.exe");
	}
}
