/*
 * Holds one work order action, its id, type and action text, set once by the constructor.
 */
package com.evvivio.webtop.drm;

public class WorkOrderAction {
	
	String action_id;	
	String type_action;	
	String actions;
	
	WorkOrderAction (String action_id,String type_action,String actions) {
		this.action_id=action_id;
		this.type_action=type_action;		
		this.actions=actions;
	}
	

}
