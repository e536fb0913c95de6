/*
 * Holds one expense note row as thirteen package-private String fields: its ids, description, the
 * km, stay, highway, park, meals, amountkm and other columns, total, date and payment_company.
 */
package com.evvivio.webtop.drm;

public class ExpenseRow {

	String exp_id;
	String expense_note_row_id;
	String description;
	String km;
	String stay;
	String highway;
	String park;
	String meals;
	String amountkm;
	String other;
	String total;
	String date;
	String payment_company;

	/**
	 * Copies the arguments in declaration order with no parsing, so numeric columns remain strings
	 * and total is not recomputed from the parts.
	 */
	ExpenseRow(
			String exp_id,
			String expense_note_row_id,
			String description,
			String km,
			String stay,
			String highway,
			String park,
			String meals,
			String amountkm,
			String other,
			String total,
			String date,
			String payment_company
			
	) {
		this.exp_id=exp_id;
		this.expense_note_row_id=expense_note_row_id;
		this.description=description;
		this.km=km;
		this.stay=stay;
		this.highway=highway;
		this.park=park;
		this.meals=meals;
		this.amountkm=amountkm;
		this.other=other;
		this.total=total;
		this.date=date;
		this.payment_company=payment_company;
	}
	
}
