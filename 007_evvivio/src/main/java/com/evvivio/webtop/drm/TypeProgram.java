/*
 * Holds the short string codes for each program type: documents, visit reports, reports, expense
 * notes, timetables, work orders, tracking, holidays, visit registers and their variants.
 */
package com.evvivio.webtop.drm;

public class TypeProgram {
	public static final String GENERIC_DOCUMENT = "D";
	public static final String REPORT_VISIT = "V";
	public static final String REPORT = "R";
	public static final String EXPENSE_NOTE = "E";
	public static final String TIMETABLE = "T";
	public static final String WORKORDER = "O";
	public static final String TRACKING = "C";
	
	public static final String EXPENSE_NOTE_GENERAL = "EG";
	public static final String GENERIC_DOCUMENT_ATTACHMENTS = "D_A";
	public static final String HOLIDAYS="H";
	public static final String REGISTER_VISIT="I";
	public static final String REPORT_VISIT_ACTION="VA";
}
