/*
 * Holds an expense row with the same thirteen String fields as ExpenseRow plus invoice and
 * ninvoice, all package-private; it does not extend ExpenseRow, so the shared fields are declared
 * separately.
 */
package com.evvivio.webtop.drm;

public class ExpenseRowCorporate {
	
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
	String invoice;
	String ninvoice;

	/**
	 * Takes fifteen Strings in field order and assigns them without checks; total is stored as
	 * passed, not derived from the other amounts.
	 */
	ExpenseRowCorporate(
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
			String payment_company,
			String invoice,
			String ninvoice
			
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
		this.invoice=invoice;
		this.ninvoice=ninvoice;
	}
	
}
