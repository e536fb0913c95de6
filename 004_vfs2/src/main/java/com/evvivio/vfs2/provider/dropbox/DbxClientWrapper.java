package com.evvivio.vfs2.provider.dropbox;

import com.dropbox.core.DbxClient;
import com.evvivio.commons.web.dropbox.DropboxApiUtils;
import com.evvivio.vfs2.provider.dropbox.pool.DbxClientInfo;
import com.evvivio.vfs2.provider.dropbox.pool.DbxPool;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * A Dropbox client of the pool, for the account and access token of a dropbox:// root
 * (dropbox://accountId:accessToken@dropbox.com/).
 */
public class DbxClientWrapper {
	private final DbxClientInfo info;
	private final DbxClient client;
	
	private DbxClientWrapper(DbxClientInfo info, DbxClient client) {
		this.info = info;
		this.client = client;
	}
	
	public DbxClient getClient() {
		return client;
	}
	
	/**
	 * Borrows a client from the pool; hand it back through releaseClientWrapper.
	 */
	public static DbxClientWrapper getClientWrapper(GenericFileName rootName, FileSystemOptions fso) throws FileSystemException {
		try {
			return DbxPool.getInstance().getPool().borrowObject(new DbxClientInfo(rootName.getUserName(), rootName.getPassword()));
		} catch(Exception ex) {
			throw new FileSystemException(ex);
		}
	}
	
	public static void releaseClientWrapper(DbxClientWrapper client) {
		DbxPool.getInstance().getPool().returnObject(client.info, client);
	}
	
	/**
	 * A new client; the account's info is read once to check that the token gives access.
	 */
	public static DbxClientWrapper createClientWrapper(DbxClientInfo info) throws Exception {
		DbxClient client = DropboxApiUtils.createClient(info.accessToken, DropboxApiUtils.createRequestConfig("WebTop", null));
		client.getAccountInfo();
		return new DbxClientWrapper(info, client);
	}
}
