/*
 * Holds an integer id and a description. fill reads each remaining row, and because id comes from
 * getInt, SQL NULL becomes 0.
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OList {
	final static String ID_FIELD="id";
	final static String DESCRIPTION_FIELD="description";
	
	public Integer id=null;
	public String description=null;
	
	public OList() {
	}
	
	public OList(Integer id) {
		this.id=id;
	}
	
	public static ArrayList<OList> fill(ResultSet rs) throws SQLException {
		ArrayList<OList> items=new ArrayList<>();
		OList item=null;
		
		while(rs.next()) {
			item=new OList(rs.getInt("id"));
			item.description=rs.getString(DESCRIPTION_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
}
