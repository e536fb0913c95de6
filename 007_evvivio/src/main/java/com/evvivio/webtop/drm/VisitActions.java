/*
 * Builds lists of visit action records, each with its interlocutor contacts, either from a JSON
 * array sent by a client or from the drm_report_visit_actions table for one visit, and reads
 * single columns of one action row. getDataVisitActions looks up each interlocutor id through User
 * so that it can use the user's e-mail. getVisitActions fetches interlocutors through Contact and,
 * when calendar integration is on, may take the times from the calendar. Each database method
 * opens its own connection from the environment's domain and closes it in finally, so no state is
 * shared between calls. Errors are printed, and an empty or partial result is returned.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class VisitActions {
	
	String action_id;
	String actions;
	/**
	 * The format depends on the source: a yyyy-mm-dd prefix when built from JSON, and
	 * year,month,day without leading zeros when built from the database.
	 */
	String visitdate_actions;
	String hfrom_actions;
	String hto_actions;
	String location_actions;
	/**
	 * The constructor replaces this initial list with its argument, so an instance holds the very
	 * list the caller built.
	 */
	ArrayList<Contact> listInterlocutor=new ArrayList<Contact>();
	String perfomedby_id;
	String perfomedby_actions;
	String status;
	String description;
	String causal;
	String activity_id;
	
	VisitActions (String action_id,String actions,String visitdate_actions,String hfrom_actions,String hto_actions,
			String location_actions,ArrayList<Contact> listInterlocutor,String perfomedby_id,String perfomedby_actions,
			String status,String description,String causal,String activity_id) {
		this.action_id=action_id;
		this.actions=actions;
		this.visitdate_actions=visitdate_actions;
		this.hfrom_actions=hfrom_actions;
		this.hto_actions=hto_actions;
		this.location_actions=location_actions;
		this.listInterlocutor=listInterlocutor;
		this.perfomedby_id=perfomedby_id;
		this.perfomedby_actions=perfomedby_actions;
		this.status=status;
		this.description=description;
		this.causal=causal;
		this.activity_id=activity_id;
	}
	
	
	/**
	 * Parses json as an array of objects, one per action, and maps each to an instance in array
	 * order; env is used only to look up users for interlocutor e-mails. A top-level value that is
	 * not an array, or an element that is not an object, fails the cast with ClassCastException,
	 * which is not caught here.
	 */
	public static ArrayList<VisitActions> getDataVisitActions (String json,Environment env) {
	    ArrayList<VisitActions> actions_array=new ArrayList<VisitActions>();
	    
		JsonArray jsongrid= (JsonArray) new JsonParser().parse(json);
		Iterator iterator = jsongrid.iterator();
        while (iterator.hasNext()) {
            Object element = (JsonElement) iterator.next();
            JsonObject jItem = (JsonObject) element;

            JsonElement jsonlocation_actions=jItem.get("location_actions");
            JsonElement jsoninterlocutor_id_actions=jItem.get("interlocutor_id_actions");
            JsonElement jsoninterlocutor_actions=jItem.get("interlocutor_actions");
            JsonElement jsoninterlocutor_actions_invitation=jItem.get("interlocutor_actions_invitation");
            JsonElement jsoninterlocutor_actions_newormodify=jItem.get("interlocutor_actions_newormodify");
            JsonElement jsonperformedby_id_actions=jItem.get("performedby_id_actions");
            JsonElement jsonperformedby_actions=jItem.get("performedby_actions");
            JsonElement jsonactions=jItem.get("actions");
            JsonElement jsonaction_id=jItem.get("action_id");
            JsonElement jsonevent_id=jItem.get("event_id");
            JsonElement jsonvisitdate_actions=jItem.get("visitdate_actions");
            JsonElement jsonhfrom_actions=jItem.get("hfrom_actions");
            JsonElement jsonhto_actions=jItem.get("hto_actions");
            JsonElement jsonstatus=jItem.get("status");
            JsonElement jsondescription=jItem.get("description");
            JsonElement jsoncausal=jItem.get("causal");
            JsonElement jsonactivity_id=jItem.get("activity_id");
           
            // Only action_id may be missing from an item, because the other keys are read without
            // a null check. Of those keys, just causal, activity_id, status, performedby_actions
            // and the four interlocutor keys accept JSON null, which becomes an empty string.
            String location_actions=jsonlocation_actions.getAsString();		
    	    ArrayList<Contact> listInterlocutor=new ArrayList<Contact>();
    		String performedby_id_actions=jsonperformedby_id_actions.getAsString();		
    		String actions=jsonactions.getAsString();		
    		String visitdate_actions=jsonvisitdate_actions.getAsString();		
    		String hfrom_actions=jsonhfrom_actions.getAsString();
    		String hto_actions=jsonhto_actions.getAsString();
    		String action_id="";
    		if (jsonaction_id!=null) action_id=jsonaction_id.getAsString();
    		String description=jsondescription.getAsString();
    		String causal=jsoncausal.isJsonNull() ? "" : jsoncausal.getAsString();
    		String activity_id=jsonactivity_id.isJsonNull() ? "" : jsonactivity_id.getAsString();
    		
    		String interlocutor_actions=jsoninterlocutor_actions.isJsonNull() ? "" : jsoninterlocutor_actions.getAsString();
            String interlocutor_id_actions=jsoninterlocutor_id_actions.isJsonNull() ? "" : jsoninterlocutor_id_actions.getAsString();
    		String interlocutor_actions_invitation=jsoninterlocutor_actions_invitation.isJsonNull() ? "" : jsoninterlocutor_actions_invitation.getAsString();
    		String interlocutor_actions_newormodify=jsoninterlocutor_actions_newormodify.isJsonNull() ? "" : jsoninterlocutor_actions_newormodify.getAsString();

    		// The four interlocutor strings are parallel lists separated by ';', and position i in
    		// each describes the same contact. String.split drops trailing empty entries and never
    		// returns an empty array, so an empty id string gives one empty entry, which is
    		// skipped below.
    		String array_interlocutor_actions[]=interlocutor_actions.split(";");
    		String array_interlocutor_id_actions[]=interlocutor_id_actions.split(";");
    		String array_interlocutor_actions_invitation[]=interlocutor_actions_invitation.split(";");
    		String array_interlocutor_actions_newormodify[]=interlocutor_actions_newormodify.split(";");
    		
    		if (array_interlocutor_actions.length>0 && array_interlocutor_id_actions.length>0) {
	    		for (int i=0;i<array_interlocutor_id_actions.length;i++) {
	    			// Empty ids, such as the middle entry of "12;;15", are skipped. The names and
	    			// invitation lists must still have an entry at every id position, or the index
	    			// fails.
	    			if (!array_interlocutor_id_actions[i].equals("")) {
	    				String contact_id=array_interlocutor_id_actions[i];
	    				String contact=array_interlocutor_actions[i];	    				
	    				String invitation=array_interlocutor_actions_invitation[i];
	    				String newormodify="false";	    				
	    				// Only the new-or-modify list may be shorter than the id list; a missing
	    				// entry defaults to false.
	    				if (array_interlocutor_actions_newormodify.length>=i+1)	    					
	    					newormodify=array_interlocutor_actions_newormodify[i];	    				
	    				boolean binvitation=false;
	    				// A flag is true only for the exact lowercase text "true"; any other
	    				// value, including "1" or "TRUE", gives false.
	    				if (invitation!=null && invitation.equals("true")) binvitation=true;
	    				boolean bnewormodify=false;
	    				if (newormodify!=null && newormodify.equals("true")) bnewormodify=true;
	    				// When the id resolves to a user with a non-empty e-mail, that e-mail
	    				// replaces the name sent in the JSON.
	    				User u=User.getUser(contact_id,env);
	    				if (u!=null && u.email!=null && !u.email.equals("")) contact=u.email;
	    				
	    				Contact ct=new Contact(contact_id,contact,binvitation,bnewormodify);
	    				listInterlocutor.add(ct);
	    			}
	    		}
    		}    			
    		
    		String performedby_actions=jsonperformedby_actions.isJsonNull() ? "" : jsonperformedby_actions.getAsString();
    		String status=jsonstatus.isJsonNull() ? "" : jsonstatus.getAsString();
    		// Keeps the first ten characters, the yyyy-mm-dd part of a longer timestamp text; a
    		// value shorter than ten characters throws StringIndexOutOfBoundsException.
    		visitdate_actions=visitdate_actions.substring(0,10);    		
    		VisitActions visitactions=new VisitActions(action_id,actions,visitdate_actions,hfrom_actions,hto_actions,location_actions,
    				listInterlocutor,performedby_id_actions,performedby_actions,status,description,causal,activity_id);
    		actions_array.add(visitactions);
        }
		
		return actions_array;
	}
	
	/**
	 * Loads the actions of one visit from rows whose revision is set, oldest date first. It builds
	 * one instance per row, with its interlocutors from Contact and its performer's name from
	 * User.
	 */
	public static ArrayList<VisitActions> getVisitActions (String visit_id,Environment env) {
		
		Connection con=null;
		Statement stmt=null;
		ResultSet rset=null;
		ArrayList<VisitActions> array=new ArrayList<VisitActions>();
		// visit_id is inlined in the query, so only plain integers are accepted
		if (visit_id==null || !visit_id.matches("-?\\d+")) return array;
		try { 
			 String query="";
			 
             // Read once before the loop, so every row of the visit uses the same setting.
             String integrate_calendar=IntegrationSettings.getIntegrationSettings("V","integrate_calendar",env);
			 
			 // The aliases give unambiguous names to the action table's own description, status,
			 // causal_id and activity_id columns. TO_CHAR supplies the date as yyyy-mm-dd text for
			 // the split below.
			 query="select *,drm_report_visit_actions.description as desc" +
			 ",drm_report_visit_actions.status as status_a,drm_report_visit_actions.causal_id as causalactions" +
			 ",drm_report_visit_actions.activity_id as activity,drm_report_visit_actions.status as status_a" +
			 ",TO_CHAR(date_visit_actions, 'yyyy-mm-dd') as yyymmdd_actions from drm_report_visit_actions where drm_report_visit_actions.revision is not null" +
			 " and drm_report_visit_actions.visit_id="+visit_id+	                    			 
			 " order by date_visit_actions asc";		
			 con=env.getWebTopDomain().getConnection();
			 stmt=con.createStatement();
			 rset=stmt.executeQuery(query);
			 
			 while (rset.next()) {
				 	
				 String date="";
				 // Turns yyyy-mm-dd into year,month,day, with leading zeros dropped by parseInt,
				 // so a month of 03 and a day of 09 end in ",3,9". A null date leaves the empty
				 // string.
				 if (rset.getString("yyymmdd_actions")!=null) {
					 int yyyy_actions=Integer.parseInt(rset.getString("yyymmdd_actions").substring(0,4));
					 int mm_actions=Integer.parseInt(rset.getString("yyymmdd_actions").substring(5,7));
					 int dd_actions=Integer.parseInt(rset.getString("yyymmdd_actions").substring(8));
					 date=""+yyyy_actions+","+mm_actions+","+dd_actions;
				 }
				 
				 String action_id=rset.getString("actions_id");
				 String actions=rset.getString("actions");
				 String hfrom_actions=rset.getString("h_from_actions");
				 String hto_actions=rset.getString("h_to_actions");
				 
				 
				 
				 // With calendar integration set to true for V, the stored hours are replaced by
				 // the linked calendar event's start and end. Each is joined as hour:minute from
				 // the parts as they come, so hstart 9 and mstart 30 give 9:30.
				 if (integrate_calendar!=null && integrate_calendar.equals("true")) {					 
					 CalendarManage.EventsList event=CalendarManage.getEditEvent("","", action_id,env);
					 // An event with an empty id counts as no event, so the stored hours are kept.
					 if (event!=null && !event.id.equals("")) {
						 String fromtime=event.hstart;
						 fromtime=fromtime+":";
						 fromtime=fromtime+event.mstart;
						 
						 String totime=event.hend;
						 totime=totime+":";
						 totime=totime+event.mend;
						 
						 hfrom_actions=fromtime;
						 hto_actions=totime;												  				
					 }
				 }
				 
				 String location_actions=rset.getString("location_actions");
				 String performedby_id_actions=rset.getString("performed_by");
				 String performedby_actions=User.getUsername(rset.getString("performed_by"),env);	
				 String status=rset.getString("status_a");
				 String description=rset.getString("desc");
				 String causal=rset.getString("causalactions");
				 String activity_id=rset.getString("activity");
				 // Interlocutors are fetched once per row, so a visit with n actions makes n calls
				 // to Contact.
				 ArrayList<Contact> listInterlocutor=Contact.getInterlocutorVisit(visit_id,action_id,env);				 
				 VisitActions va=new VisitActions(action_id,actions,date,hfrom_actions,hto_actions,location_actions,
								listInterlocutor,performedby_id_actions,performedby_actions,status,description,causal,activity_id);
				 
				 array.add(va);
			 }	
			 

			 
			
			} catch(Exception ex) {
			    // Any exception ends the loop, and the actions read so far are still returned.
			    ex.printStackTrace();
			    
			} finally {
				// Closed in the reverse order of opening; a failure on one close is ignored so the
				// later closes still run.
				if (rset!=null) try {rset.close();} catch (Exception exc) {}
				if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
				if (con!=null) try {con.close();} catch (Exception exc) {}
			}
		return array;
	}
	
	
	/**
	 * Returns performed_by of the first matching action that does not have status D. It gives an
	 * empty string for a missing or non-numeric id, for no match or for any error, and null when
	 * the column is SQL NULL.
	 */
	public static String getPerfomed_by (String actions_id,Environment env) {
		Connection con=null;
		Statement stmt=null;
		ResultSet rset=null;
		String performed_by="";
		try {	
				// actions_id is inlined in the query, so only plain integers are accepted
				if (actions_id!=null && !actions_id.equals("") && actions_id.matches("-?\\d+")) {
					con=env.getWebTopDomain().getConnection();
					stmt=con.createStatement();
			        String query="SELECT performed_by FROM drm_report_visit_actions WHERE actions_id="+actions_id+" and (status is null or status!='D')";
			        rset=stmt.executeQuery(query);
			        if (rset.next()) performed_by=rset.getString("performed_by");
				}			
		} catch(Exception exc) {
			exc.printStackTrace();
		} finally {
	    	 if (rset!=null) try {rset.close();} catch (Exception exc) {}
	    	 if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
	    	 if (con!=null) try {con.close();} catch (Exception exc) {}
	    }
		return performed_by;
	}	
	
	/**
	 * Same lookup as getPerfomed_by, for the description column, with the same empty-string and
	 * null results.
	 */
	public static String getDescription (String actions_id,Environment env) {
		Connection con=null;
		Statement stmt=null;
		ResultSet rset=null;
		String description="";
		try {		
				// actions_id is inlined in the query, so only plain integers are accepted
				if (actions_id!=null && !actions_id.equals("") && actions_id.matches("-?\\d+")) {
					con=env.getWebTopDomain().getConnection();
					stmt=con.createStatement();
			        String query="SELECT description FROM drm_report_visit_actions WHERE actions_id="+actions_id+" and (status is null or status!='D')";
			        rset=stmt.executeQuery(query);
			        if (rset.next()) description=rset.getString("description");
				}				
		} catch(Exception exc) {
			exc.printStackTrace();
		} finally {
	    	 if (rset!=null) try {rset.close();} catch (Exception exc) {}
	    	 if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
	    	 if (con!=null) try {con.close();} catch (Exception exc) {}
	    }
		return description;
	}
	
	/**
	 * Same lookup, for the status column. Because rows with status D are filtered out, this never
	 * returns D, and a matching row with a NULL status yields null.
	 */
	public static String getStatus (String actions_id,Environment env) {
		Connection con=null;
		Statement stmt=null;
		ResultSet rset=null;
		String status="";
		try {			
				// actions_id is inlined in the query, so only plain integers are accepted
				if (actions_id!=null && !actions_id.equals("") && actions_id.matches("-?\\d+")) {
					con=env.getWebTopDomain().getConnection();
					stmt=con.createStatement();
			        String query="SELECT status FROM drm_report_visit_actions WHERE actions_id="+actions_id+" and (status is null or status!='D')";
			        rset=stmt.executeQuery(query);
			        if (rset.next()) status=rset.getString("status");
				}
				
		} catch(Exception exc) {
			exc.printStackTrace();
		} finally {
	    	 if (rset!=null) try {rset.close();} catch (Exception exc) {}
	    	 if (stmt!=null) try {stmt.close();} catch (Exception exc) {}
	    	 if (con!=null) try {con.close();} catch (Exception exc) {}
	    }
		return status;
	}
	
	

}
