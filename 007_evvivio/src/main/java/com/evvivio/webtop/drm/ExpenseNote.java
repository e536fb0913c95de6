/*
 * Carries one expense note's header values as eleven package-private String fields, so dates and
 * amounts stay as text.
 */
package com.evvivio.webtop.drm;

public class ExpenseNote {
	
	String datefrom;
	String dateto;
	String currency;
	String amountkm;

	String subtotal;
	String advance;
	String total;
	String login;
	String sign;
	String company_id;
	String description;

	
	/**
	 * Copies each argument into the same-named field without checks; all parameters are Strings,
	 * so only argument order keeps values from being swapped.
	 */
	ExpenseNote(	
			String datefrom,
			String dateto,
			String currency,
			String amountkm,
			String subtotal,
			String advance,
			String total,
			String login,
			String sign,
			String company_id,
			String description
		) {
		this.datefrom=datefrom;
		this.dateto=dateto;
		this.currency=currency;
		this.amountkm=amountkm;
		this.subtotal=subtotal;
		this.advance=advance;
		this.total=total;
		this.login=login;
		this.sign=sign;
        this.company_id = company_id;
		this.description=description;

	}
	
}
