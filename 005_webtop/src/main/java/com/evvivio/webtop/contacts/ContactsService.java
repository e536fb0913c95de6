package com.evvivio.webtop.contacts;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopService;

/**
 * The contacts service, as the desktop and the sharing of "main" (ServiceRequest AddSharing,
 * DelSharing) reach it: a service of the session named "contacts" whose folders
 * (getUserFolders) are put into the checked folders of the user it is shared with.
 */
public class ContactsService extends WebTopService {
	
	public void initialize(Environment env) {
	}
	
	public void cleanup() {
	}
	
	public void updateServerEvents() {
	}
}
