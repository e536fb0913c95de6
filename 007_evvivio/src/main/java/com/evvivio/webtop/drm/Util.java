/*
 * Provides static database helpers that run against the connection of the caller's Environment.
 * One helper checks whether a login belongs to a group of type 15. The other mails an assignee the
 * details of a request and its customer. Both helpers print exceptions instead of throwing them,
 * and both close their result set, statement and connection in reverse order of opening.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class Util {
	
	/**
	 * The exists subquery always yields one boolean row, true when the login is in any group of
	 * type 15 in the current user's domain. The method returns false if no row comes back or any
	 * exception occurs.
	 */
	public static boolean isAdminUserGroup(String login,Environment env){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs = null;
		boolean isadmin=false;
		try{
			con=env.getWebTopDomain().getConnection();
			String query= "select exists(select distinct type";
			query+=" from drm_groups_users,drm_groups";
			query+=" where drm_groups_users.login=?";
			query+=" and drm_groups_users.iddomain=?";
			query+=" and drm_groups.type="+15;
			query+=" and drm_groups.group_id=drm_groups_users.group_id) as isadmin";
			
			stmt=con.prepareStatement(query);
			stmt.setString(1, login);
			stmt.setString(2, env.getUserProfile().getIDDomain());
			rs = stmt.executeQuery();
			if (rs.next()) {
				isadmin=rs.getBoolean("isadmin");
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
            if (rs!=null) try { rs.close();  } catch (Exception exc) {}
            if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
            if (con!=null)  try { con.close();  } catch (Exception exc) {}
        }
		return isadmin;
	}
	
	
	/**
	 * Does nothing when assign_to is the current user. Otherwise it reads the request by rID, with
	 * a left join so that a request without a customer still yields a row, and it builds the
	 * subject and message in the user's locale.
	 */
	public static void sendNotifyEmail(String rID,String assign_to,Environment env) {
		String subject = null;
		String message = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy 'alle' HH:mm");
		try {
			//SE NON SEI TU
			if (!assign_to.equals(env.getUserProfile().getUser())) {
				con=env.getWebTopDomain().getConnection();
				
				String query = "";
		    	query += "SELECT DISTINCT DRM_REQUESTS.REQUEST_ID, DRM_REQUESTS.REQUEST_DATE, ";
				query += "DRM_REQUESTS.DESCRIPTION, DRM_REQUESTS.FULLDESCRIPTION, ";
				query += "CUSTOMER.DESCRIPTION AS CUSTOMER, DRM_REQUESTS.FULLDESCRIPTION, ";
				query += "CUSTOMER.ADDRESS, CUSTOMER.CITY, CUSTOMER.STATE, CUSTOMER.POSTALCODE, ";
				query += "CUSTOMER.COUNTRY, CUSTOMER.TELEPHONE, CUSTOMER.EMAIL ";
				query += "FROM DRM_REQUESTS LEFT JOIN CUSTOMER ON ";
				query += "drm_requests.customer_id = customer.customer_id WHERE REQUEST_ID=?";
				
				stmt=con.prepareStatement(query);
				stmt.setString(1, rID);
				rset=stmt.executeQuery();
				if (rset.next()) {
					// Customer columns can be null from the left join, so each one becomes ""
					// before it is concatenated into the text.
					String customer = (rset.getString("CUSTOMER")==null) ? "" : rset.getString("CUSTOMER");
					String fulldescription = (rset.getString("FULLDESCRIPTION")==null) ? "" : rset.getString("FULLDESCRIPTION");
					String address = (rset.getString("ADDRESS")==null) ? "" : rset.getString("ADDRESS");
					String postalcode = (rset.getString("POSTALCODE")==null) ? "" : rset.getString("POSTALCODE");
					String country = (rset.getString("COUNTRY")==null) ? "" : rset.getString("COUNTRY");
					String city = (rset.getString("CITY")==null) ? "" : rset.getString("CITY");
					String state = (rset.getString("STATE")==null) ? "" : rset.getString("STATE");
					String telephone = (rset.getString("TELEPHONE")==null) ? "" : rset.getString("TELEPHONE");
					String email = (rset.getString("EMAIL")==null) ? "" : rset.getString("EMAIL");
					
					
					// The subject has the form "<customer label>: <name> (<nr label> <rID>)", and
					// REQUEST_DATE is printed with the pattern dd-MM-yyyy 'alle' HH:mm, where the
					// quoted word is literal.
					subject = Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.customer")+": "+customer+" ("+Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.nr")+" "+rID+")";
					message = Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.request_date")+": "+sdf.format(rset.getTimestamp("REQUEST_DATE")).toString()+"\n";
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.customer")+": "+customer+"\n";
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.description")+": "+rset.getString("DESCRIPTION")+"\n";
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.description")+": "+fulldescription+"\n\n";
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.registry_customer")+" \n"; 
					message += address+"\n"; 
					message += postalcode+" "+city; 
					message += " ("+country+") \n"+state+"\n"; 
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.phone")+": "+telephone+"\n"; 
					message += Lookup.lookupResource(env.getUserProfile().getLocale(),"drm.mail")+": "+email;
					
					// Sent from the current user's email address to assign_to, and only for the
					// first matching row.
					env.getWebTopDomain().sendMailToUser(env.getUserProfile().getEmailAddress(),env.getUserProfile().getIDDomain(), assign_to, subject, message);
							
				}
			}	
				
		} catch (Exception exc) {exc.printStackTrace();
		} finally {
			if (rset!=null) try { rset.close(); } catch (Exception exc) {}
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null)  try { con.close(); } catch (Exception exc) {}
		}
	}
	
}
