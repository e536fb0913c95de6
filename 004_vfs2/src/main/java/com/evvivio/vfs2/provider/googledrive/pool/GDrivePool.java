/*
 * Holds the one process-wide client pool, built when the class loads, which allows at most five
 * clients per key.
 */
package com.evvivio.vfs2.provider.googledrive.pool;

import java.util.concurrent.TimeUnit;

public class GDrivePool {
	private static final GDrivePool INSTANCE = new GDrivePool();
	
	private final GDriveClientWrapperObjectPool pool;
	
	public static GDrivePool getInstance() {
		return INSTANCE;
	}
	
	private GDrivePool() {
		final GDriveClientWrapperFactory factory = new GDriveClientWrapperFactory();
		pool = new GDriveClientWrapperObjectPool(factory);
		pool.setMaxTotalPerKey(5);
		// Idle clients are checked every five minutes and evicted once they have been idle for ten
		// minutes.
		pool.setTimeBetweenEvictionRunsMillis(TimeUnit.MINUTES.toMillis(5));
		pool.setMinEvictableIdleTimeMillis(TimeUnit.MINUTES.toMillis(10));
	}
	
	public GDriveClientWrapperObjectPool getPool() {
		return pool;
	}
}
