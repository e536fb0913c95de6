package com.evvivio.commons.web.gdrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.Oauth2Scopes;
import com.google.api.services.oauth2.model.Tokeninfo;
import com.google.api.services.oauth2.model.Userinfoplus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The steps of linking a Google Drive account (OAuth 2 code flow for installed applications, offline
 * access): the authorization url the user opens, the exchange of the code shown to the user for a
 * refresh and an access token, the account the token belongs to, and the refresh of an access token
 * that has expired or is about to; and the Drive clients of the linked accounts.
 * The system property gdrive.url (a root url ending in '/') names one server that serves the
 * authorization page (o/oauth2/auth), the token endpoint (token) and the APIs in place of Google's.
 */
public class GDriveApiUtils {
	public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
	public static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive", Oauth2Scopes.USERINFO_EMAIL, Oauth2Scopes.USERINFO_PROFILE);
	private static final HttpTransport transport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
	
	public static GooAppInfo createAppInfo(String appName, String clientId, String clientSecret) {
		return new GooAppInfo(appName, clientId, clientSecret);
	}
	
	private static GoogleAuthorizationCodeFlow createFlow(GooAppInfo appInfo) {
		return new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, appInfo.clientId, appInfo.clientSecret, SCOPES)
				.setAuthorizationServerEncodedUrl(getUrl("o/oauth2/auth", GoogleOAuthConstants.AUTHORIZATION_SERVER_URL))
				.setTokenServerUrl(new GenericUrl(getUrl("token", GoogleOAuthConstants.TOKEN_SERVER_URL)))
				.setAccessType("offline").build();
	}
	
	private static GoogleCredential createCredential(GooAppInfo appInfo) {
		return new GoogleCredential.Builder().setTransport(transport).setJsonFactory(jsonFactory)
				.setTokenServerEncodedUrl(getUrl("token", GoogleOAuthConstants.TOKEN_SERVER_URL))
				.setClientSecrets(appInfo.clientId, appInfo.clientSecret).build();
	}
	
	public static String getAuthorizationUrl(GooAppInfo appInfo) {
		return createFlow(appInfo).newAuthorizationUrl().setRedirectUri(REDIRECT_URI).build();
	}
	
	public static GoogleCredential exchangeAuthorizationCode(String code, GooAppInfo appInfo) throws IOException {
		GoogleTokenResponse response = createFlow(appInfo).newTokenRequest(code).setRedirectUri(REDIRECT_URI).execute();
		GoogleCredential credential = createCredential(appInfo);
		credential.setFromTokenResponse(response);
		return credential;
	}
	
	public static Userinfoplus getUserInfo(String accessToken, GooAppInfo appInfo) throws IOException {
		GoogleCredential credential = createCredential(appInfo).setAccessToken(accessToken);
		return new Oauth2.Builder(transport, jsonFactory, credential).setRootUrl(getUrl("", Oauth2.DEFAULT_ROOT_URL)).setApplicationName(appInfo.appName).build().userinfo().get().execute();
	}
	
	/**
	 * A new access token when the given one is no longer valid or expires within a minute; null
	 * when it can still be used.
	 */
	public static String refreshTokenIfNecessary(String accessToken, String refreshToken, GooAppInfo appInfo) throws IOException {
		Oauth2 oauth2 = new Oauth2.Builder(transport, jsonFactory, null).setRootUrl(getUrl("", Oauth2.DEFAULT_ROOT_URL)).setApplicationName(appInfo.appName).build();
		try {
			Tokeninfo info = oauth2.tokeninfo().setAccessToken(accessToken).execute();
			if(info.getExpiresIn() != null && info.getExpiresIn() > 60) return null;
		} catch(GoogleJsonResponseException ex) {
			// an invalid or expired token
		}
		GoogleCredential credential = createCredential(appInfo).setRefreshToken(refreshToken);
		if(!credential.refreshToken()) throw new IOException("Unable to refresh the access token");
		return credential.getAccessToken();
	}
	
	/**
	 * A Drive client working with that access token.
	 */
	public static Drive createDrive(String appName, String accessToken) {
		GoogleCredential credential = new GoogleCredential.Builder().setTransport(transport).setJsonFactory(jsonFactory).build().setAccessToken(accessToken);
		return new Drive.Builder(transport, jsonFactory, credential).setRootUrl(getUrl("", Drive.DEFAULT_ROOT_URL)).setApplicationName(appName).build();
	}
	
	private static String getUrl(String path, String googleUrl) {
		String root = System.getProperty("gdrive.url");
		return (root == null) ? googleUrl : root + path;
	}
}
