/*
 * Reuses the auth-details POJO under a business-object name, adding nothing.
 */
package com.evvivio.webtop.core.bol;

import com.evvivio.webtop.core.jooq.core.tables.pojos.VwAuthDetails;

public class ODomainAccessLog extends VwAuthDetails {
}
