/*
 * Holds one contact row: an integer id and list id, an email, name, company, address and phone
 * details, activity, sector, age and ten custom text columns. fill creates each object through the
 * three-argument constructor and then copies every other column by name. All fields are public and
 * mutable, and no value is validated or trimmed.
 */
package com.evvivio.webtop.newsletter.bol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OListContact {
	final static String ID_FIELD="id";
	final static String LISTS_ID_FIELD="lists_id";
	final static String EMAIL_FIELD="email";
	final static String FIRSTNAME_FIELD="firstname";
	final static String LASTNAME_FIELD="lastname";
	final static String COMPANY_FIELD="company";
	final static String ADDRESS_FIELD="address";
	final static String POSTALCODE_FIELD="postalcode";
	final static String CITY_FIELD="city";
	final static String STATE_FIELD="state";
	final static String COUNTRY_FIELD="country";
	final static String TELEPHONE_FIELD="telephone";
	final static String FAX_FIELD="fax";
	final static String MOBILE_FIELD="mobile";
	final static String WEBSITE_FIELD="website";
	final static String ACTIVITY_FIELD="activity";
	final static String SECTOR_FIELD="sector";
	final static String AGE_FIELD="age";
	final static String CUSTOM1_FIELD="custom1";
	final static String CUSTOM2_FIELD="custom2";
	final static String CUSTOM3_FIELD="custom3";
	final static String CUSTOM4_FIELD="custom4";
	final static String CUSTOM5_FIELD="custom5";
	final static String CUSTOM6_FIELD="custom6";
	final static String CUSTOM7_FIELD="custom7";
	final static String CUSTOM8_FIELD="custom8";
	final static String CUSTOM9_FIELD="custom9";
	final static String CUSTOM10_FIELD="custom10";
	
	
	public Integer id=null;
	public Integer lists_id=null;
	public String email=null;
	public String firstname=null;
	public String lastname=null;
	public String company=null;
	public String address=null;
	public String postalcode=null;
	public String city=null;
	public String state=null;
	public String country=null;
	public String telephone=null;
	public String fax=null;
	public String mobile=null;
	public String website=null;
	public String activity=null;
	public String sector=null;
	public String age=null;
	public String custom1=null;
	public String custom2=null;
	public String custom3=null;
	public String custom4=null;
	public String custom5=null;
	public String custom6=null;
	public String custom7=null;
	public String custom8=null;
	public String custom9=null;
	public String custom10=null;
	
	public OListContact() {
	}
	
	/**
	 * Sets only the identifying fields. Every other field stays null until it is assigned, as fill
	 * does right after this constructor.
	 */
	public OListContact(Integer id, Integer listId, String email) {
		this.id=id;
		this.lists_id=listId;
		this.email=email;
	}
	
	/**
	 * Calls next() before each read, so it consumes rows from the current cursor position to the
	 * end. Every listed column must be present, because reading by a name the result set does not
	 * contain throws SQLException. rs is not closed here.
	 */
	public static ArrayList<OListContact> fill(ResultSet rs) throws SQLException {
		ArrayList<OListContact> items=new ArrayList<>();
		OListContact item=null;
		
		while(rs.next()) {
			// getInt returns 0 for SQL NULL, so id and lists_id are never null in filled objects,
			// unlike objects made with the no-argument constructor.
			item=new OListContact(rs.getInt(ID_FIELD),rs.getInt(LISTS_ID_FIELD),rs.getString(EMAIL_FIELD));
			item.firstname=rs.getString(FIRSTNAME_FIELD);
			item.lastname=rs.getString(LASTNAME_FIELD);
			item.company=rs.getString(COMPANY_FIELD);
			item.address=rs.getString(ADDRESS_FIELD);
			item.postalcode=rs.getString(POSTALCODE_FIELD);
			item.city=rs.getString(CITY_FIELD);
			item.state=rs.getString(STATE_FIELD);
			item.country=rs.getString(COUNTRY_FIELD);
			item.telephone=rs.getString(TELEPHONE_FIELD);
			item.fax=rs.getString(FAX_FIELD);
			item.mobile=rs.getString(MOBILE_FIELD);
			item.website=rs.getString(WEBSITE_FIELD);
			item.activity=rs.getString(ACTIVITY_FIELD);
			item.sector=rs.getString(SECTOR_FIELD);
			// age keeps the column's string form and is not parsed as a number.
			item.age=rs.getString(AGE_FIELD);
			// The custom columns are copied unchanged, and SQL NULL gives null.
			item.custom1=rs.getString(CUSTOM1_FIELD);
			item.custom2=rs.getString(CUSTOM2_FIELD);
			item.custom3=rs.getString(CUSTOM3_FIELD);
			item.custom4=rs.getString(CUSTOM4_FIELD);
			item.custom5=rs.getString(CUSTOM5_FIELD);
			item.custom6=rs.getString(CUSTOM6_FIELD);
			item.custom7=rs.getString(CUSTOM7_FIELD);
			item.custom8=rs.getString(CUSTOM8_FIELD);
			item.custom9=rs.getString(CUSTOM9_FIELD);
			item.custom10=rs.getString(CUSTOM10_FIELD);
			
			items.add(item);
		}
		
		return items;
	}
}
