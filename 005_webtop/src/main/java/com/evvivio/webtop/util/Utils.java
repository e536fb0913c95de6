package com.evvivio.webtop.util;

public class Utils {
	
	/**
	 * Escapes a value for a single- or double-quoted JavaScript string literal. null stays null.
	 */
	public static String jsEscape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int)c));
					else sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Doubles single quotes so the value can stand inside an SQL string literal. null stays null.
	 */
	public static String getSQLString(String s) {
		if (s == null) return null;
		return s.replace("'", "''");
	}
	
	/**
	 * Escapes the characters with a meaning in HTML (&amp; &lt; &gt; &quot; &#39;). null stays null.
	 */
	public static String htmlescape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Turns HTML source that was escaped with htmlescape back into the source. null stays null.
	 */
	public static String htmlunescapesource(String s) {
		if (s == null) return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
