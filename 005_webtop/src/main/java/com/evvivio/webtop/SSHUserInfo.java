package com.evvivio.webtop;

import com.jcraft.jsch.UserInfo;

/**
 * Answers JSch's prompts for a Shell: the password is given when asked, and a host key that is not
 * already in known_hosts (or has changed) is refused.
 */
class SSHUserInfo implements UserInfo {
	
	private String password;
	
	public SSHUserInfo(String password) {
		this.password = password;
	}
	
	@Override
	public String getPassphrase() {
		return null;
	}
	
	@Override
	public String getPassword() {
		return password;
	}
	
	@Override
	public boolean promptPassword(String message) {
		return password != null;
	}
	
	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}
	
	@Override
	public boolean promptYesNo(String message) {
		return false;
	}
	
	@Override
	public void showMessage(String message) {
	}
}
