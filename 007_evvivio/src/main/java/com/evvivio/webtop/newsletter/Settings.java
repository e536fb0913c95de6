/*
 * Six public string constants, each an "account." setting key, so that every caller spells each
 * key the same way.
 */
package com.evvivio.webtop.newsletter;

public class Settings {
	public final static String ACCOUNT_EMAIL="account.femail";
	public final static String ACCOUNT_INBOX_FOLDER="account.finbox";
	public final static String ACCOUNT_SENT_FOLDER="account.fsent";
	public final static String ACCOUNT_TRASH_FOLDER="account.ftrash";
	public final static String ACCOUNT_OUT_FOLDER="account.fout";
	public final static String ACCOUNT_DRAFTS_FOLDER="account.fdrafts";
}
