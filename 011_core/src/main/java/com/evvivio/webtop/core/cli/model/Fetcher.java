/*
 * Read-only view of one fetcher from the list call. With no setters and no constructor arguments,
 * the fields are set only by reflection when the JSON answer is read. Any field missing from the
 * answer stays null.
 */
package com.evvivio.webtop.core.cli.model;

/**
 * A mailbox the bridge fetches and forwards, as the API lists it.
 */
public class Fetcher {
	private String webtopProfileId;
	private String forwardAddress;
	/**
	 * Boxed, like port, so a value absent from the answer reads as null, not false; check it
	 * before unboxing.
	 */
	private Boolean deleteOnForward;
	private String host;
	private Integer port;
	private String protocol;
	private String username;
	private String password;
	private String authState;

	public String getWebtopProfileId() {
		return webtopProfileId;
	}

	public String getForwardAddress() {
		return forwardAddress;
	}

	public Boolean isDeleteOnForward() {
		return deleteOnForward;
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthState() {
		return authState;
	}
}
