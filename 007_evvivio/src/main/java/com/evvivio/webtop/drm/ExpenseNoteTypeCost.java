/*
 * Holds the values of one expense cost type as seven package-private String fields, with
 * max_import and the typecost_ values kept as text.
 */
package com.evvivio.webtop.drm;

public class ExpenseNoteTypeCost {
	String description;
	String max_import;
	String type_cost;
	String typecost_present;
	String typecost_km;
	String typecost_advance;
	String typecost_unlock_change;
	
	/**
	 * Stores each argument as given, so null and empty strings pass through unchanged.
	 */
	ExpenseNoteTypeCost(
			
			String description,
			String max_import,
			String type_cost,
			String typecost_present,
			String typecost_km,
			String typecost_advance,
			String typecost_unlock_change
			
	) {
		this.description=description;
		this.max_import=max_import;
		this.type_cost=type_cost;
		this.typecost_present=typecost_present;
		this.typecost_km=typecost_km;
		this.typecost_advance=typecost_advance;
		this.typecost_unlock_change=typecost_unlock_change;
	}
	 
	
}
