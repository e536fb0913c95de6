/*
 * Holds one detailed expense entry as sixteen package-private String fields, including customer,
 * pointofsale, type_cost, several currency and total values, invoice data and typecost_advance.
 */
package com.evvivio.webtop.drm;

public class ExpenseRowDetail {
	
	 String date;
	 String customer;
	 String pointofsale;
	 String type_cost;
	 String total;
	 String currency;
	 String currency_note;
	 String total_doc;
	 String payment_company;
	 String ninvoice;
	 String invoice;
	 String present;
	 String km;
	 String currency_cost_doc;
	 String description;
	 String typecost_advance;
	 
	 
	/**
	 * Assigns each of the sixteen arguments to its same-named field; the parameter order puts
	 * ninvoice before invoice and currency_cost_doc after km, so callers must follow this order
	 * rather than any grouping by meaning.
	 */
	ExpenseRowDetail(
			String date,
			String customer,
			String pointofsale,
			String type_cost,
			String total,
			String currency,
			String currency_note,
			String total_doc,
			String payment_company,
			String ninvoice,
			String invoice,
			String present,
			String km,
			String currency_cost_doc,
			String description,
			String typecost_advance
	) {
		this.date=date;
		this.customer=customer;
		this.pointofsale=pointofsale;
		this.type_cost=type_cost;
		this.total=total;
		this.currency=currency;
		this.currency_note=currency_note;
		this.total_doc=total_doc;
		this.payment_company=payment_company;
		this.ninvoice=ninvoice;
		this.invoice=invoice;
		this.present=present;
		this.km=km;
		this.currency_cost_doc=currency_cost_doc;
		this.description=description;
		this.typecost_advance=typecost_advance;

	}
}
