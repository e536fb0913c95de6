/*
 * Names the Commons Pool generic keyed pool for client wrappers keyed by DbxClientInfo, adding no
 * behavior; the factory decides how wrappers are built and the optional config sets limits and
 * eviction.
 */
package com.evvivio.vfs2.provider.dropbox.pool;

import com.evvivio.vfs2.provider.dropbox.DbxClientWrapper;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class DbxClientWrapperObjectPool extends GenericKeyedObjectPool<DbxClientInfo, DbxClientWrapper> {
	public DbxClientWrapperObjectPool(KeyedPooledObjectFactory<DbxClientInfo, DbxClientWrapper> factory) {
		super(factory);
	}

	public DbxClientWrapperObjectPool(KeyedPooledObjectFactory<DbxClientInfo, DbxClientWrapper> factory, GenericKeyedObjectPoolConfig config) {
		super(factory, config);
	}
}
