/*
 * Holds one row of config.pecbridge_relays: the outgoing server (host, port, protocol and
 * credentials), a matcher string and a debug flag. Instances are filled by hand or from the
 * current ResultSet row, and PecBridgeRelaysDb binds the public fields straight into its SQL.
 */
package com.evvivio.pecbridge.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OPecBridgeRelay {
	public Integer relayId;
	public String context;
	public String matcher;
	public String host;
	public Integer port;
	public String protocol;
	public String username;
	public String password;
	public Boolean debug;
	
	public String webtopProfileId;
	public String authState;
	public boolean authStateExists;
	
    public OPecBridgeRelay() {
    }
    
    public OPecBridgeRelay(Integer relayId) {
    	this.relayId = relayId;
    }
    
    public OPecBridgeRelay(ResultSet rs) throws Exception {
        relayId=RSUtils.getInteger(rs, "relay_id");
        context=RSUtils.getString(rs, "context");
        matcher=RSUtils.getString(rs, "matcher");
        host=RSUtils.getString(rs, "host");
        port=RSUtils.getInteger(rs, "port");
        protocol=RSUtils.getString(rs, "protocol");
        username=RSUtils.getString(rs, "username");
        password=RSUtils.getString(rs, "password");
        debug=RSUtils.getBoolean(rs, "debug");
		
        webtopProfileId=RSUtils.getString(rs, "webtop_profile_id");
        // Only auth_state is guarded. A SQLException when reading it gives authState "OK" and
        // authStateExists false, while the columns above must all be readable.
        try {
    	    authState=RSUtils.getString(rs, "auth_state");
    	    authStateExists=true;
        } catch (SQLException exc) {
    	    authState="OK";
    	    authStateExists=false;    		
        }
    }
}
