package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

/**
 * A row of profiles: service serviceId belongs to security level securityLevel, at position
 * orderId.
 */
public class OProfile {
	public Integer securityLevel;
	public String serviceId;
	public Integer orderId;
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public OProfile(ResultSet rs) throws Exception {
		securityLevel = RSUtils.getInteger(rs, "security_level");
		serviceId = RSUtils.getString(rs, "service");
		orderId = RSUtils.getInteger(rs, "orderid");
	}
}
