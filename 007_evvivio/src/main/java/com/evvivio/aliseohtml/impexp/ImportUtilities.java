package com.evvivio.aliseohtml.impexp;

import java.util.StringTokenizer;

public class ImportUtilities {
	
	
	/**
	 * Splits a line on ';' keeping empty fields in place: every field gets a trailing blank, which
	 * the importers trim, so "a;;b" gives "a", "", "b". An empty or all-';' line gives no tokens.
	 */
	public static StringTokenizer tokenize(String line) {
		StringTokenizer st = new StringTokenizer(line, ";");
		if (!st.hasMoreTokens()) return st;
		return new StringTokenizer(line.replace(";", " ;") + " ", ";");
	}
	
	
	/**
	 * Doubles every single quote, e.g. "l'acqua" becomes "l''acqua".
	 */
	public static String escape(String s) {
		String news = "";
		int x;
		while ((x=s.indexOf("'")) >= 0) {
			news += s.substring(0, x)+"''";
			s = s.substring(x+1);
		}
		news += s;
		return news;
	}
	
	
	/**
	 * Turns yyyyMMdd into dd/MM/yyyy. Null, blank or day "00" gives "". Other input needs at least
	 * six characters.
	 */
	public static String convertData(String d) {
		if (d == null)     return "";
		if (d.trim().equals("")) return "";
		String
			yyyy = d.substring(0, 4),
			mm   = d.substring(4, 6),
			dd   = d.substring(6);
		if(dd.equals("00")) return "";
		return dd+"/"+mm+"/"+yyyy;
	}
}
