/*
 * Holds one process-wide keyed pool of dropbox client wrappers.
 */
package com.evvivio.vfs2.provider.dropbox.pool;

import java.util.concurrent.TimeUnit;

public class DbxPool {
	private static final DbxPool INSTANCE = new DbxPool();
	
	public static DbxPool getInstance() {
		return INSTANCE;
	}
	
	private final DbxClientWrapperObjectPool pool;
	
	private DbxPool() {
		pool = new DbxClientWrapperObjectPool(new DbxClientWrapperFactory());
		// At most five wrappers per key; every five minutes an eviction run removes wrappers idle
		// ten minutes or more.
		pool.setMaxTotalPerKey(5);
		pool.setTimeBetweenEvictionRunsMillis(TimeUnit.MINUTES.toMillis(5));
		pool.setMinEvictableIdleTimeMillis(TimeUnit.MINUTES.toMillis(10));
	}
	
	public DbxClientWrapperObjectPool getPool() {
		return pool;
	}
}
