package com.evvivio.security.acl;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * AclFactory is in charge of instantiating specific AclManager wrappers for different
 * target systems. It is to note that the AclManager is unique for any datasource two AclManager pointing to the same datasource are
 * actually the same instance.
 */
public class AclFactory {
	
	/**
	 * Entries are never removed, so every manager created stays referenced for the life of this
	 * class.
	 */
	private static Map<DataSource,DatabaseAclManager> dsmanagers=new HashMap<DataSource,DatabaseAclManager>();
	
	public static AclManager getAclManager(DataSource ds) throws AclException {
		// Locking the map makes the get-then-put atomic, so concurrent callers for one DataSource
		// receive a single manager.
		synchronized(dsmanagers) {
			DatabaseAclManager dsam=dsmanagers.get(ds);
			if (dsam==null) dsmanagers.put(ds,dsam=new DatabaseAclManager(ds));
			return dsam;
		}
	}
	
}
