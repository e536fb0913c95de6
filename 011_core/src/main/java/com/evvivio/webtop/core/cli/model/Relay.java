package com.evvivio.webtop.core.cli.model;

/**
 * The SMTP relay used for the senders matching matcher (an address or a domain), as the API
 * lists it.
 */
public class Relay {
	private String webtopProfileId;
	private String matcher;
	private String host;
	private int port;
	private String protocol;
	private boolean ssl;
	private boolean starttls;
	private String username;
	private String password;
	private boolean debug;
	private String authState;

	public String getWebtopProfileId() {
		return webtopProfileId;
	}

	public String getMatcher() {
		return matcher;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isSsl() {
		return ssl;
	}

	public boolean isStarttls() {
		return starttls;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getAuthState() {
		return authState;
	}
}
