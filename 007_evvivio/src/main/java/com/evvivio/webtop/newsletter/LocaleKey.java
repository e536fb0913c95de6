/*
 * Public string constants grouped by key prefix: two "error." keys, eight "service.tree." keys and
 * six "iw." keys. Callers use the constants instead of repeating the literals, so changing a key's
 * text here changes it for every caller that refers to the constant.
 */
package com.evvivio.webtop.newsletter;

public class LocaleKey {
	/**
	 * One constant is declared static final and the other final static. Java treats both orders
	 * the same.
	 */
	public static final String DS_CLASS_LOOKUP_ERROR="error.dsClassNotFound";
	public final static String DS_CONNECTION_TEST_ERROR="error.dsConnectionTestError";
	
	public static final String SERVICE_TREE_INBOX="service.tree.inbox";
	public static final String SERVICE_TREE_SENT="service.tree.sent";
	public static final String SERVICE_TREE_OUT="service.tree.out";
	public static final String SERVICE_TREE_TRASH="service.tree.trash";
	public static final String SERVICE_TREE_DRAFTS="service.tree.drafts";
	public static final String SERVICE_TREE_LISTS="service.tree.lists";
	public static final String SERVICE_TREE_DS_LISTS="service.tree.dslists";
	public static final String SERVICE_TREE_ANALYTICS_SERVICES="service.tree.aservices";
	public static final String IW_LOG_TOTAL_RECORDS="iw.logTotalRecords";
	public static final String IW_LOG_SKIPPED_RECORDS="iw.logSkippedRecords";
	public static final String IW_LOG_IMPORTED_RECORDS="iw.logImportedRecords";
	public static final String IW_LOG_ERROR_DETAILS="iw.logErrorDetails";
	public static final String IW_LOG_ROW="iw.logRow";
	public static final String IW_LOG_INVALID_ADDRESS="iw.logInvalidAddress";
}
