package com.evvivio.vfs2.provider.dropbox.pool;

import java.util.Objects;

/**
 * The key of the pool: the Dropbox account and the access token its clients work with.
 */
public class DbxClientInfo {
	public final String accountId;
	public final String accessToken;
	
	public DbxClientInfo(String accountId, String accessToken) {
		this.accountId = accountId;
		this.accessToken = accessToken;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DbxClientInfo)) return false;
		DbxClientInfo other = (DbxClientInfo) o;
		return Objects.equals(accountId, other.accountId) && Objects.equals(accessToken, other.accessToken);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(accountId, accessToken);
	}
}
