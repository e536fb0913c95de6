/*
 * Replays MailFilters to a listener: start, then each condition set with its zero-based index,
 * then end with the total, then the vacation settings.
 */
package com.evvivio.mail.sieve;

public class MailFiltersParser {

	public static void parse(MailFilters filters, MailFiltersParserListener mfpl) {

		mfpl.filtersStart();
		int records = 0;
		for(MailFilterConditions mfcs : filters) {
				mfpl.filter(records, mfcs);
				records++;
		}
		mfpl.filtersEnd(records);	
		mfpl.vacation(filters.isVacationEnabled(), filters.getVacationMessage(), filters.getVacationAddresses());
	}
	
	
}
