/*
 * A raw-typed HashMap whose constructors fill the "id" and "value" keys, or pair names with values
 * by index.
 */
package com.evvivio.webtop.newsletter.bol;

import java.util.HashMap;

public class OItem extends HashMap {
	
	public OItem() {
		
	}
	
	public OItem(Object value) {
		this();
		
		put("value",value);
	}
	
	public OItem(Object id, Object value) {
		this();
		
		put("id", id);
		put("value", value);
	}
	
	public OItem(Object[] fieldsNames, Object[] fieldsValues) {
		this();
		
		// If the lengths differ, nothing is added. For example, 2 names with 3 values leave the
		// map empty.
		if(fieldsNames.length==fieldsValues.length) 
			for(int i=0; i<fieldsNames.length; i++) put(fieldsNames[i],fieldsValues[i]);
	}

	
}
