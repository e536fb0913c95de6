package com.evvivio.webtop.vfs;

import com.evvivio.webtop.util.XURLEncoder;

import java.text.MessageFormat;

/**
 * What linking a Google Drive account gathers (SetupGDrive): the authorization url shown to the
 * user, then the account with its refresh and access tokens. Kept in the session during the setup,
 * then stored as the parameters of the vfs row, whose uri is generateURI() (made again when the
 * access token is refreshed).
 */
public class GDriveVfsParams {
	public String authUrl=null;
	public String refreshToken=null;
	public String accessToken=null;
	public String accountEmail=null;
	public String accountName=null;
	public String name=null;
	
	public void buildName() {
		name=MessageFormat.format("{0} (Google Drive)", accountEmail);
	}
	
	/**
	 * gdrive://accountEmail:accessToken@drive.google.com/
	 */
	public String generateURI() {
		return MessageFormat.format("gdrive://{0}:{1}@drive.google.com/", XURLEncoder.encode(accountEmail), XURLEncoder.encode(accessToken));
	}
}
