/*
 * Holds the values of one work order, from customer and destination through the time span and
 * signature, together with its list of WorkOrderAction entries; it has no behaviour beyond the
 * constructor.
 */
package com.evvivio.webtop.drm;

import java.util.ArrayList;

public class WorkOrder {
	
	String company_id;
	String customer;
	String destination;
	String confirm_n;
	String performedby;
	String assignto;
	String target;
	String delivery;
	String report;
	String from;
	String to;
	String hour;
	/**
	 * Set to the caller's list itself, so later changes to that list show through this order.
	 */
	ArrayList<WorkOrderAction>actions;
	String compiledby;
	String sign;
	String note;
	String activity;
	
	WorkOrder (
			String company_id,
			String customer,
			String destination,
			String confirm_n,
			String performedby,
			String assignto,
			String target,
			String delivery,
			String report,
			String from,
			String to,
			String hour,
			ArrayList<WorkOrderAction>actions,
			String compiledby,
			String sign,
			String note,
			String activity) {
		
		this.company_id=company_id;
		this.customer=customer;
		this.destination=destination;
		this.confirm_n=confirm_n;
		this.performedby=performedby;
		this.assignto=assignto;
		this.target=target;
		this.delivery=delivery;
		this.report=report;
		this.from=from;
		this.to=to;
		this.hour=hour;
		this.actions=actions;
		this.compiledby=compiledby;
		this.sign=sign;
		this.note=note;
		this.activity=activity;
	}
	
	

}
