/*
 * Defines six String constants naming where a request comes from; as compile-time constants they
 * are inlined into callers, which must be recompiled if a value changes.
 */
package com.evvivio.webtop.drm;

public class FromProgram {
	public static final String FROM_GENERIC_DOCUMENT="fromgenericdocuments";
	
	public static final String FROM_REPORT_VISIT="fromvisit";
	
	public static final String FROM_REPORT="fromreport";
	
	public static final String FROM_EXPENSE_NOTE="fromexpense";
	
	public static final String FROM_WORKORDER="fromworkorder";
	
	public static final String FROM_REGISTER_VISIT="fromregister_visit";
}
