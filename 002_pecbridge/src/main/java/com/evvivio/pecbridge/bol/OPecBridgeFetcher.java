/*
 * Holds one row of config.pecbridge_fetchers: the mailbox to read (host, port, protocol and
 * credentials), the forward address, and whether mail is deleted after forwarding. Instances are
 * filled by hand or from the current ResultSet row, and PecBridgeFetchersDb binds the public
 * fields straight into its SQL.
 */
package com.evvivio.pecbridge.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OPecBridgeFetcher {
	public Integer fetcherId;
	public String context;
	public String forwardAddress;
	public Boolean deleteOnForward;
	public String host;
	public Integer port;
	public String protocol;
	public String username;
	public String password;
	
	public String webtopProfileId;
	public String authState;
	public boolean authStateExists;
	
    public OPecBridgeFetcher() {
    }
    
    public OPecBridgeFetcher(Integer fetcherId) {
    	this.fetcherId = fetcherId;
    }
    
    public OPecBridgeFetcher(ResultSet rs) throws Exception {
        fetcherId=RSUtils.getInteger(rs, "fetcher_id");
        context=RSUtils.getString(rs, "context");
        forwardAddress=RSUtils.getString(rs, "forward_address");
        deleteOnForward=RSUtils.getBoolean(rs, "delete_on_forward");
        host=RSUtils.getString(rs, "host");
        port=RSUtils.getInteger(rs, "port");
        protocol=RSUtils.getString(rs, "protocol");
        username=RSUtils.getString(rs, "username");
        password=RSUtils.getString(rs, "password");
    		
        webtopProfileId=RSUtils.getString(rs, "webtop_profile_id");
        // Only auth_state is guarded. If reading it throws SQLException, the object still loads,
        // with authState set to "OK" and authStateExists set to false.
        try {
    	    authState=RSUtils.getString(rs, "auth_state");
    	    authStateExists=true;
        } catch (SQLException exc) {
    	    authState="OK";
    	    authStateExists=false;    		
        }
    }
}
