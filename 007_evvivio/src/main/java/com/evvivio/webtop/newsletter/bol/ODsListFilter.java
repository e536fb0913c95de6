/*
 * Holds one saved filter: its own id, a list id, a description, an operator string and the filters
 * as a single text value. fill turns each remaining ResultSet row into one object.
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ODsListFilter {
	final static String ID_FIELD="id";
	final static String DSLIST_ID_FIELD="dslist_id";
	final static String DESCRIPTION_FIELD="description";
	final static String OPERATOR_FIELD="operator";
	final static String FILTERS_FIELD="filters";
	
	public Integer id=null;
	public Integer dsListId=null;
	public String description=null;
	public String operator=null;
	public String filters=null;
	
	public ODsListFilter() {
	}
	
	public ODsListFilter(Integer id) {
		this.id=id;
	}
	
	public static ArrayList<ODsListFilter> fill(ResultSet rs) throws SQLException {
		ArrayList<ODsListFilter> items=new ArrayList<>();
		ODsListFilter item=null;
		
		while(rs.next()) {
			item=new ODsListFilter(rs.getInt("id"));
			// getInt maps SQL NULL to 0, so dsListId is never null after fill, and
			// OExclusion.buildKey formats it as digits rather than "null".
			item.dsListId=rs.getInt("dslist_id");
			item.description=rs.getString(DESCRIPTION_FIELD);
			item.operator=rs.getString(OPERATOR_FIELD);
			item.filters=rs.getString(FILTERS_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
}
