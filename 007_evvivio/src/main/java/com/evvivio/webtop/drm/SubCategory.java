package com.evvivio.webtop.drm;

/**
 * La classe SubCategory e' utilizzata per memorizzare le 
 * informazioni relative alle sottocategorie
 */
public class SubCategory {
			String category_id;
			String description;
	
	/**
	 * The second parameter fills description, and the value is stored unchecked.
	 */
	SubCategory(String category_id,String desctiption) {
		this.category_id=category_id;
		description=desctiption;
	}
}
