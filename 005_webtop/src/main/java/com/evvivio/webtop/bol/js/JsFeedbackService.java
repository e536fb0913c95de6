/*
 * Carries a service id and an optional description as public fields, ready for JSON output.
 */
package com.evvivio.webtop.bol.js;

import com.evvivio.webtop.bol.OProfile;

@SuppressWarnings("PublicField")
public class JsFeedbackService {
	public String serviceId = null;
	public String serviceDescription = null;
	
	public JsFeedbackService() {}
	
	public JsFeedbackService(String id) {
		this(id, null);
	}
	
	public JsFeedbackService(String id, String description) {
		this.serviceId = id;
		this.serviceDescription = description;
	}
	
	/**
	 * Copies only serviceId from the profile, so serviceDescription stays null.
	 */
	public JsFeedbackService(OProfile profile) {
		serviceId = profile.serviceId;
	}
}
