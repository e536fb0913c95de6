package com.evvivio.webtop.drm;

/**
 * La classe Planning e' utilizzata per gestire il planning
 */
public class Planning {
			String mailflag;
			String email;
			String recipienttype;
			String answare;
	
	/**
	 * Arguments are stored as given, and no value is checked or converted.
	 */
	Planning(String mailflag, String email, String recipienttype, String answare) {
		this.mailflag=mailflag;
		this.email=email;
		this.recipienttype=recipienttype;
		this.answare=answare;
	}
	

}
