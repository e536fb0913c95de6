package com.evvivio.webtop.vfs;

import com.evvivio.webtop.util.XURLEncoder;

import java.text.MessageFormat;

/**
 * What linking a Dropbox account gathers (SetupDropbox): the authorization url shown to the user,
 * then the account and its access token. Kept in the session during the setup, then stored as the
 * parameters of the vfs row, whose uri is generateURI().
 */
public class DropboxVfsParams {
	public String authUrl=null;
	public String accountId=null;
	public String accountName=null;
	public String accessToken=null;
	public String name=null;
	
	public void buildName() {
		name=MessageFormat.format("{0} (Dropbox)", accountName);
	}
	
	/**
	 * dropbox://accountId:accessToken@dropbox.com/
	 */
	public String generateURI() {
		return MessageFormat.format("dropbox://{0}:{1}@dropbox.com/", XURLEncoder.encode(accountId), XURLEncoder.encode(accessToken));
	}
}
