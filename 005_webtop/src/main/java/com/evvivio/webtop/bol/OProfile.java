package com.evvivio.webtop.bol;

/**
 * A row of profiles: service serviceId belongs to a security level.
 */
public class OProfile {
	public String serviceId;
}
