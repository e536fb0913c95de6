package com.evvivio.commons.web.gdrive;

/**
 * A Google API application: its name and its OAuth 2 client id and secret.
 */
public class GooAppInfo {
	public final String appName;
	public final String clientId;
	public final String clientSecret;
	
	public GooAppInfo(String appName, String clientId, String clientSecret) {
		this.appName = appName;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
}
