package com.evvivio.webtop;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sync passwords written to the sync server's fnbl_user table: AES with a fixed key of
 * this program, Base64 text (no quotes, so it fits in an SQL string literal).
 */
public class FunambolEncryptionTool {
	
	private static final byte[] KEY = "WebTopSyncPwdKey".getBytes(StandardCharsets.US_ASCII);
	
	public static String encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
