package com.evvivio.webtop;

import com.evvivio.webtop.bol.js.JsTrustedDevice;

/**
 * What the trusted-device cookie holds: the id of the device trusted by the account, and when.
 */
@SuppressWarnings("PublicField")
public class TrustedDeviceCookie {
	public String deviceId = null;
	public String account = null;
	public Long timestamp = null;
	
	public TrustedDeviceCookie(JsTrustedDevice td) {
		this.deviceId = td.deviceId;
		this.account = td.account;
		this.timestamp = td.timestamp;
	}
}
