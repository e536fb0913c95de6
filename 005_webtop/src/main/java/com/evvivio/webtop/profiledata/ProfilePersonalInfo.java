package com.evvivio.webtop.profiledata;

/**
 * The personal data of a user's profile, as shown and edited in the options (prodata.*) and
 * written as JSON into the start page.
 */
@SuppressWarnings("PublicField")
public class ProfilePersonalInfo {
	public String title = null;
	public String firstName = null;
	public String lastName = null;
	public String company = null;
	public String function = null;
	public String workEmail = null;
	public String workMobile = null;
	public String workTelephone = null;
	public String workFax = null;
	public String custom1 = null;
	public String custom2 = null;
	public String custom3 = null;
	
	public ProfilePersonalInfo() {
	}
}
