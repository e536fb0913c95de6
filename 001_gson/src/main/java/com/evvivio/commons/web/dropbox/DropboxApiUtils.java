package com.evvivio.commons.web.dropbox;

import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;

/**
 * The steps of linking a Dropbox account (Dropbox Core SDK 1.x, OAuth 2 code flow without redirect):
 * the authorization url the user opens, the exchange of the code shown to the user for an access
 * token, and the account the token belongs to.
 */
public class DropboxApiUtils {
	
	public static DbxAppInfo createAppInfo(String appKey, String appSecret) {
		return new DbxAppInfo(appKey, appSecret);
	}
	
	public static DbxRequestConfig createRequestConfig(String appName, String userLocale) {
		return new DbxRequestConfig(appName, userLocale);
	}
	
	public static String getAuthorizationUrl(String appName, String userLocale, String appKey, String appSecret) {
		return new DbxWebAuthNoRedirect(createRequestConfig(appName, userLocale), createAppInfo(appKey, appSecret)).start();
	}
	
	public static DbxAuthFinish exchangeAuthorizationCode(String code, DbxRequestConfig reqConfig, DbxAppInfo appInfo) throws DbxException {
		return new DbxWebAuthNoRedirect(reqConfig, appInfo).finish(code);
	}
	
	public static DbxAccountInfo getAccountInfo(String accessToken, DbxRequestConfig reqConfig) throws DbxException {
		return new DbxClient(reqConfig, accessToken).getAccountInfo();
	}
}
