package com.evvivio.webtop;

/**
 * This is the base class that all Administration Services must extend.
 */
public abstract class AdminService extends WebTopService {
	/**
	 * Subclasses must implement both methods; each returns its result as a String.
	 */
	public abstract String getNodes(String nodeId, String domainId, String id, String action, String _MSkey);
	public abstract String getDashBoardService(String id, String domainId, String userId, String serviceId, String dashBoardId, String unitId);
}
