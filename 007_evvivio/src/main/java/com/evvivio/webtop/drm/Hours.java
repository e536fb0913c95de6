/*
 * Turns a JSON array of per-login rows into Hours objects, each holding a line id, a login and
 * seven numbered e/u string pairs. getDataHours parses the text, reads sixteen named keys from
 * every element and keeps the resulting list in input order; the objects themselves are plain
 * holders with package-private fields.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;

public class Hours {

	String line_id;
	String login;
	/**
	 * e1 to e7 and u1 to u7 are filled from the JSON keys "1_e" to "7_e" and "1_u" to "7_u", so
	 * the digit in a field name matches the number prefix of its key.
	 */
	String e1;
	String u1;
	String e2;
	String u2;
	String e3;
	String u3;
	String e4;
	String u4;
	String e5;
	String u5;
	String e6;
	String u6;
	String e7;
	String u7;
	

	Hours(
		String line_id,
		String login,
		String e1,
		String u1,
		String e2,
		String u2,
		String e3,
		String u3,
		String e4,
		String u4,
		String e5,
		String u5,
		String e6,
		String u6,
		String e7,
		String u7
	) {
		this.line_id=line_id;
		this.login=login;
		this.e1=e1;
		this.u1=u1;
		this.e2=e2;
		this.u2=u2;
		this.e3=e3;
		this.u3=u3;
		this.e4=e4;
		this.u4=u4;
		this.e5=e5;
		this.u5=u5;
		this.e6=e6;
		this.u6=u6;
		this.e7=e7;
		this.u7=u7;
		
	}
	 

	

	
	/**
	 * An empty array gives an empty list; input that parses to anything other than a JSON array
	 * fails on the cast with ClassCastException.
	 */
	public static ArrayList<Hours> getDataHours(String json) {
		ArrayList<Hours> hours_user=new ArrayList<>();

		JsonArray hourslist = (JsonArray) new JsonParser().parse(json);
		
		Iterator iterator = hourslist.iterator();
		
    	while (iterator.hasNext()) {
		    final JsonElement i =  (JsonElement) iterator.next();
		    final JsonObject jItemi;
		    // Every element must be an object carrying all sixteen keys: a missing key makes get
		    // return null and the following getAsString throw, and a JSON null value throws as
		    // well, so one bad row aborts the whole list.
		    jItemi = (JsonObject) i;
		    
		    JsonElement jsonline_id = jItemi.get("line_id");
		    String line_id = jsonline_id.getAsString();
		    
		    JsonElement jsonlogin = jItemi.get("login");
		    String login = jsonlogin.getAsString();
		    
		    JsonElement jsone1 = jItemi.get("1_e");
		    String e1 = jsone1.getAsString();
		    
		    JsonElement jsonu1 = jItemi.get("1_u");
		    String u1 = jsonu1.getAsString();
		    
		    JsonElement jsone2 = jItemi.get("2_e");
		    String e2 = jsone2.getAsString();
		    
		    JsonElement jsonu2 = jItemi.get("2_u");
		    String u2 = jsonu2.getAsString();
		    
		    JsonElement jsone3 = jItemi.get("3_e");
		    String e3 = jsone3.getAsString();
		    
		    JsonElement jsonu3 = jItemi.get("3_u");
		    String u3 = jsonu3.getAsString();
		    
		    JsonElement jsone4 = jItemi.get("4_e");
		    String e4 = jsone4.getAsString();
		    
		    JsonElement jsonu4 = jItemi.get("4_u");
		    String u4 = jsonu4.getAsString();
		    
		    JsonElement jsone5 = jItemi.get("5_e");
		    String e5 = jsone5.getAsString();
		    
		    JsonElement jsonu5 = jItemi.get("5_u");
		    String u5 = jsonu5.getAsString();
		    
		    JsonElement jsone6 = jItemi.get("6_e");
		    String e6 = jsone6.getAsString();
		    
		    JsonElement jsonu6 = jItemi.get("6_u");
		    String u6 = jsonu6.getAsString();
		    
		    JsonElement jsone7 = jItemi.get("7_e");
		    String e7 = jsone7.getAsString();
		    
		    JsonElement jsonu7 = jItemi.get("7_u");
		    String u7 = jsonu7.getAsString();
     
		    Hours h=new Hours(
		    		
		    		line_id,
		    		login,
		    		e1,
		    		u1,
		    		e2,
		    		u2,
		    		e3,
		    		u3,
		    		e4,
		    		u4,
		    		e5,
		    		u5,
		    		e6,
		    		u6,
		    		e7,
		    		u7
		    	);

			hours_user.add(h);
		    
		}
		return hours_user;
	}
	 

	

}
