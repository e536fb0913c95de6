package com.evvivio.webtop.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes the UTF-8 bytes of every character except A-Z a-z 0-9 - . _ ~ (a space becomes
 * %20, not +), so the value can stand in any part of a URI, such as its user info. null stays null.
 */
public class XURLEncoder {
	
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	public static String encode(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() * 3);
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append((char)c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
			}
		}
		return sb.toString();
	}
}
