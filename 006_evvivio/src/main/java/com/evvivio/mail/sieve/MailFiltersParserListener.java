/*
 * Receives MailFiltersParser.parse callbacks in this order: filtersStart, filter for each row,
 * filtersEnd with the row count, then vacation.
 */
package com.evvivio.mail.sieve;

public interface MailFiltersParserListener {
    public void filtersStart();
    public void filter(int row, MailFilterConditions mfcs);
    public void vacation(boolean active, String message, String addresses);
    public void filtersEnd(int rows);
}
