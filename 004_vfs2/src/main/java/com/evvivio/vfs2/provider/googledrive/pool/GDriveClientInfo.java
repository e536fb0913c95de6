package com.evvivio.vfs2.provider.googledrive.pool;

import java.util.Objects;

/**
 * The key of the pool: the Google account (its e-mail) and the access token its clients work with.
 */
public class GDriveClientInfo {
	public final String accountId;
	public final String accessToken;
	
	public GDriveClientInfo(String accountId, String accessToken) {
		this.accountId = accountId;
		this.accessToken = accessToken;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GDriveClientInfo)) return false;
		GDriveClientInfo other = (GDriveClientInfo) o;
		return Objects.equals(accountId, other.accountId) && Objects.equals(accessToken, other.accessToken);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(accountId, accessToken);
	}
}
