package com.evvivio.commons.web.dropbox;

import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The steps of linking a Dropbox account (Dropbox Core SDK 1.x, OAuth 2 code flow without redirect):
 * the authorization url the user opens, the exchange of the code shown to the user for an access
 * token, and the account the token belongs to; and the clients of the linked accounts.
 * The system property dropbox.host names one host that serves the web pages, the API and the content
 * in place of Dropbox's (the SDK takes host names alone: https on port 443); dropbox.certificate (a
 * PEM or DER file) the certificate trusted there in place of the Dropbox certificates the SDK trusts.
 */
public class DropboxApiUtils {
	
	public static DbxAppInfo createAppInfo(String appKey, String appSecret) {
		return new DbxAppInfo(appKey, appSecret, getHost());
	}
	
	public static DbxRequestConfig createRequestConfig(String appName, String userLocale) {
		return new DbxRequestConfig(appName, userLocale, getHttpRequestor());
	}
	
	public static DbxClient createClient(String accessToken, DbxRequestConfig reqConfig) {
		return new DbxClient(reqConfig, accessToken, getHost());
	}
	
	public static String getAuthorizationUrl(String appName, String userLocale, String appKey, String appSecret) {
		return new DbxWebAuthNoRedirect(createRequestConfig(appName, userLocale), createAppInfo(appKey, appSecret)).start();
	}
	
	public static DbxAuthFinish exchangeAuthorizationCode(String code, DbxRequestConfig reqConfig, DbxAppInfo appInfo) throws DbxException {
		return new DbxWebAuthNoRedirect(reqConfig, appInfo).finish(code);
	}
	
	public static DbxAccountInfo getAccountInfo(String accessToken, DbxRequestConfig reqConfig) throws DbxException {
		return createClient(accessToken, reqConfig).getAccountInfo();
	}
	
	private static DbxHost getHost() {
		String host = System.getProperty("dropbox.host");
		return (host == null) ? DbxHost.Default : new DbxHost(host, host, host);
	}
	
	private static HttpRequestor getHttpRequestor() {
		String certificate = System.getProperty("dropbox.certificate");
		if(certificate == null) return StandardHttpRequestor.Instance;
		try(InputStream in = new FileInputStream(certificate)) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setCertificateEntry("dropbox", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			final SSLSocketFactory factory = ctx.getSocketFactory();
			return new StandardHttpRequestor() {
				@Override
				protected void configureConnection(HttpsURLConnection conn) {
					conn.setSSLSocketFactory(factory);
				}
			};
		} catch(Exception ex) {
			throw new IllegalStateException("Unable to load the certificate " + certificate, ex);
		}
	}
}
