/*
 * An ArrayList of JsFilter that adds no members of its own.
 */
package com.evvivio.webtop.newsletter.bol;

import java.util.ArrayList;

public class JsFilters extends ArrayList<JsFilter> {
}
