/*
 * Tells the keyed client pool how to build a client for a connection key and how to wrap that
 * client so the pool can track its state.
 */
package com.evvivio.vfs2.provider.googledrive.pool;

import com.evvivio.vfs2.provider.googledrive.GDriveClientWrapper;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class GDriveClientWrapperFactory extends BaseKeyedPooledObjectFactory<GDriveClientInfo, GDriveClientWrapper> {
	
	@Override
	public GDriveClientWrapper create(GDriveClientInfo k) throws Exception {
		return GDriveClientWrapper.createClientWrapper(k);
	}

	@Override
	public PooledObject<GDriveClientWrapper> wrap(GDriveClientWrapper v) {
		return new DefaultPooledObject(v);
	}
}
