package com.evvivio.webtop.service;

/**
 * A dotted version such as "4.5.42". Missing trailing parts count as 0 when comparing.
 */
public class Version implements Comparable<Version> {
	
	private int[] parts;
	
	public Version() {
		parts = new int[] {0, 0, 0};
	}
	
	/**
	 * Throws NumberFormatException if a part is not a non-negative number, and NullPointerException
	 * for null.
	 */
	public Version(String version) {
		String[] tokens = version.trim().split("\\.", -1);
		parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			parts[i] = Integer.parseInt(tokens[i]);
			if (parts[i] < 0) throw new NumberFormatException("Invalid version [" + version + "]");
		}
	}
	
	@Override
	public int compareTo(Version other) {
		int n = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < n; i++) {
			int a = (i < parts.length) ? parts[i] : 0;
			int b = (i < other.parts.length) ? other.parts[i] : 0;
			if (a != b) return Integer.compare(a, b);
		}
		return 0;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
