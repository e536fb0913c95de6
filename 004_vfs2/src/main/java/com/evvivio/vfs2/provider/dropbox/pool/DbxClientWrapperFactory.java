/*
 * Plugs wrapper creation into a Commons Pool keyed pool: each new object for a DbxClientInfo key
 * is built by DbxClientWrapper.createClientWrapper and wrapped as a default pooled object.
 */
package com.evvivio.vfs2.provider.dropbox.pool;

import com.evvivio.vfs2.provider.dropbox.DbxClientWrapper;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class DbxClientWrapperFactory extends BaseKeyedPooledObjectFactory<DbxClientInfo, DbxClientWrapper> {

	@Override
	public DbxClientWrapper create(DbxClientInfo info) throws Exception {
		return DbxClientWrapper.createClientWrapper(info);
	}

	@Override
	public PooledObject<DbxClientWrapper> wrap(DbxClientWrapper client) {
		return new DefaultPooledObject<>(client);
	}
}
