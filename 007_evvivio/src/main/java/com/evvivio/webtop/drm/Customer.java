/*
 * Fetches one customer's description and km by id through a connection of the WebTop domain,
 * closing the result set, statement and connection before returning.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Customer {
	
	public String description="";
	public String km="";
	
	/**
	 * Package-private, so code outside this package gets instances only through getCustomerDetail.
	 */
	Customer(String description,String km) {
		this.description=description;
		this.km=km;
	}
	
	/**
	 * The customer's description and distance in km (table customer); null when there is no such
	 * customer.
	 */
	public static Customer getCustomerDetail(String customer_id,Environment env){
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Customer c=null;
		try{
			con=env.getWebTopDomain().getConnection();
			stmt=con.prepareStatement("select description,km from customer where customer_id=?");
			stmt.setString(1, customer_id);
			rs=stmt.executeQuery();
			if (rs.next()) {
				String description=rs.getString("description");
				String km=rs.getString("km");
				// SQL NULL in either column is stored as an empty string, so the fields are never
				// null.
				c=new Customer(description==null ? "" : description, km==null ? "" : km);
			}
		} catch(Exception ex) {
			// Unlike Status, a failure is rethrown unchecked rather than printed, so the caller
			// sees it.
			throw new RuntimeException(ex);
		} finally {
			if (rs!=null) try { rs.close(); } catch (Exception exc) {}
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null) try { con.close(); } catch (Exception exc) {}
		}
		return c;
	}
}
