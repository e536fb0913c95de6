package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * An email excluded from one list, identified by the list key.
 */
public class OExclusion {
	final static String LIST_KEY_FIELD="list_key";
	final static String EMAIL_FIELD="email";
	
	public String listKey=null;
	public String email=null;
	
	public OExclusion() {
	}
	
	public OExclusion(String listKey, String email) {
		this.listKey=listKey;
		this.email=email;
	}
	
	public static ArrayList<OExclusion> fill(ResultSet rs) throws SQLException {
		ArrayList<OExclusion> items=new ArrayList<>();
		
		while(rs.next()) items.add(new OExclusion(rs.getString(LIST_KEY_FIELD), rs.getString(EMAIL_FIELD)));
		
		return items;
	}
	
	/**
	 * Keeps only the emails, so duplicates collapse and row order is lost.
	 */
	public static HashSet<String> fillAsHashSet(ResultSet rs) throws SQLException {
		HashSet<String> hm=new HashSet<>();
		
		while(rs.next()) hm.add(rs.getString(EMAIL_FIELD));
		
		return hm;
	}
	
	/**
	 * Key for a whole list, e.g. id 3 gives "3@sqllist".
	 */
	public static String buildKey(ODsList list) {
		return MessageFormat.format("{0}@sqllist", list.id.toString());
	}
	
	/**
	 * Key for one filter of a list, e.g. dsListId 3 and filter id 7 give "3.7@sqllist".
	 * Ids are converted to plain strings before formatting, so no locale grouping is applied.
	 */
	public static String buildKey(ODsList list, ODsListFilter filter) {
		return MessageFormat.format("{0}.{1}@sqllist", String.valueOf(filter.dsListId), String.valueOf(filter.id));
	}
}
