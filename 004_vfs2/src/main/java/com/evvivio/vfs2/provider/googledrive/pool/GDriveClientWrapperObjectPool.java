/*
 * Keyed pool of Drive clients with one sub-pool per connection key. It adds nothing to the generic
 * pool and only passes the factory, and optionally a configuration, to it.
 */
package com.evvivio.vfs2.provider.googledrive.pool;

import com.evvivio.vfs2.provider.googledrive.GDriveClientWrapper;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class GDriveClientWrapperObjectPool extends GenericKeyedObjectPool<GDriveClientInfo, GDriveClientWrapper> {
	
	public GDriveClientWrapperObjectPool(KeyedPooledObjectFactory<GDriveClientInfo, GDriveClientWrapper> factory) {
		super(factory);
	}

	public GDriveClientWrapperObjectPool(KeyedPooledObjectFactory<GDriveClientInfo, GDriveClientWrapper> factory, GenericKeyedObjectPoolConfig config) {
		super(factory, config);
	}
}
