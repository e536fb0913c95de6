/*
 * Certificate strategy for the Apache HTTP client that accepts every certificate chain and auth
 * type.
 */
package com.evvivio.pecbridge;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

class TrustAllStrategy implements TrustStrategy {
	public boolean isTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
		return true;
	}
}
