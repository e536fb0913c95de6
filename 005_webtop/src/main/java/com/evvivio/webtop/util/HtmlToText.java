package com.evvivio.webtop.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns an HTML mail body into its plain-text alternative: head, scripts, styles and comments are
 * dropped, line and block breaks become new lines, a link keeps its address in brackets after its
 * text, the other tags are removed and entities are decoded.
 */
public class HtmlToText {
	
	private static final Pattern DROPPED = Pattern.compile("<!--.*?-->|<(head|script|style|title)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern LINK = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern LINE_BREAK = Pattern.compile("<br\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCK = Pattern.compile("</?(p|div|table|h[1-6]|ul|ol|blockquote|pre|hr|form)\\b[^>]*>|</tr\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern LIST_ITEM = Pattern.compile("<li\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern CELL_END = Pattern.compile("</t[dh]\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("</?[a-zA-Z!][^>]*>");
	
	public static String convert(String html) {
		if (html == null) return null;
		String s = DROPPED.matcher(html).replaceAll(" ");
		// Whitespace in the source is layout only, as a browser shows it.
		s = s.replaceAll("\\s+", " ");
		
		Matcher m = LINK.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String href = (m.group(1) != null) ? m.group(1) : (m.group(2) != null) ? m.group(2) : m.group(3);
			String text = m.group(4);
			String plain = TAG.matcher(text).replaceAll("").trim();
			String replacement = (plain.isEmpty() || plain.equals(href)) ? href : text + " (" + href + ")";
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		s = sb.toString();
		
		s = LINE_BREAK.matcher(s).replaceAll("\n");
		s = BLOCK.matcher(s).replaceAll("\n");
		s = LIST_ITEM.matcher(s).replaceAll("\n* ");
		s = CELL_END.matcher(s).replaceAll(" ");
		s = TAG.matcher(s).replaceAll("");
		s = StringEscapeUtils.unescapeHtml4(s).replace('\u00a0', ' ');
		
		// Tidies the lines: no spaces at their ends and at most one empty line in a row.
		s = s.replaceAll("[ \\t]+\n", "\n").replaceAll("\n[ \\t]+", "\n").replaceAll("\n{3,}", "\n\n");
		return s.trim();
	}
}
