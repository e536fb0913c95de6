package com.evvivio.webtop.drm;

/**
 * La classe Profile e' utilizzata per memorizzare le 
 * informazioni relative ai profili
 */
public class Profile {
			String profile_id;
			String profile;
			String default_profile;
			String notvisible_profile;
	
	/**
	 * The four strings are stored unchecked. Because every parameter is a string, swapped
	 * arguments still compile.
	 */
	Profile(String profile_id, String profile, String default_profile, String notvisible_profile) {
		this.profile_id=profile_id;
		this.profile=profile;
		this.default_profile=default_profile;
		this.notvisible_profile=notvisible_profile;
	}
	

}
