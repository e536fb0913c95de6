/*
 * Connects the webtop to an external meetings server and answers client requests with JavaScript
 * object literal text. initialize reads the server URL and admin credentials from domain settings
 * and looks up the "meetings" data source, so it must run before any handler. processGetMeetings
 * lists rooms from that database. processGetSecureHash makes three chained HTTP GETs through
 * readURL and getXMLTagValue: it gets a session id, logs in as admin with it, then asks for a room
 * hash for the current user. Any failed remote step sets status 502 and writes nothing.
 */
package com.evvivio.webtop.meetings;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class MeetingsService extends WebTopService {
    
    /**
     * Kept so processGetSecureHash can read the current user's profile.
     */
    private Environment env;
    private WebTopApp wta = null;
    private DataSource ds;
    private String omURL = null;
    private String adminname = null;
    private String adminpass = null;
    
    /**
     * Missing settings leave the fields null. If the data source lookup fails, ds stays null, and
     * processGetMeetings then lands in its catch and answers 500.
     */
    public void initialize(Environment env) {
        this.env = env;
        this.wta = env.getWebTopApp();
        
        omURL = env.getWebTopDomain().getSetting("meetings.url");
        adminname = env.getWebTopDomain().getSetting("meetings.admin");
        adminpass = env.getWebTopDomain().getSetting("meetings.password");
        
        try {
            this.ds = wta.findDataSource("meetings");
            this.env = env;
            
        } catch(NamingException exc) {
            exc.printStackTrace();
        }        
        
    }
    
    public void cleanup() {
        
    }
    
    public void updateServerEvents() {
    	
    }
    
    public void processGetMeetings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {

        // Only rows whose deleted column holds the text 'false' are listed, sorted by name.
        String query = "select * from rooms where deleted = 'false' order by name";
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
                    con = ds.getConnection();
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);

                    out.println("{");
                    out.println("viewmeetings: [");
                    // The flag puts a comma only between entries, so two rows give {…},{…} and no
                    // rows give an empty array.
                    boolean first = true;
                    while(rs.next()) {
                        if(!first)
                            out.print(",");        

                        // The name goes through Utils.jsEscape; the id is written as read.
                        out.print("{name: '" + Utils.jsEscape(rs.getString("name")) + "'," + 
                                  "id:'" + rs.getString("rooms_id") + "'" +
                                  "}");
                        first = false;

                    }
                    out.println("]");
                    out.println("}");
                    
                    
            }
            catch(Exception ex) {
                    ex.printStackTrace();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            finally {
                    // Each close swallows its own SQLException, so a failing close does not stop
                    // the later ones from running.
                    if (rs != null) {
                            try { rs.close(); } catch (SQLException exc) { }
                    }
                    if (stmt != null) {
                            try { stmt.close(); } catch (SQLException exc) { }
                    }
                    if (con != null) {
                            try { con.close(); } catch (SQLException exc) { }
                    }
            }
    }

    /**
     * Joins all lines with no separators between them. On any failure it returns whatever was read
     * so far, which may be the empty string but never null.
     */
    String readURL(String url) {
        
        String inputLine = "";
        BufferedReader in = null;
        try {

            URL siteUrl = new URL(url);
            in = new BufferedReader(
                        new InputStreamReader(siteUrl.openStream()));

            String il = "";
            while ((il = in.readLine()) != null)
                    inputLine += il;
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
        finally {
            if (in != null) {
                try { in.close(); } catch (IOException exc) { }
            }
        }
        
        return inputLine;
	}
    
    public String getXMLTagValue(String xml, String tag) {
		
		// Matching is plain substring search, so the tag is given with its namespace prefix. For
		// "<ns:return>1</ns:return>" and "ns:return", the tag starts at 1, '>' is at 10 and the
		// next '<' at 12, so substring(11, 12) gives "1".
		if(xml == null || xml.indexOf(tag) < 0)
			return null;
		
		int start = xml.indexOf(tag);
		start = xml.indexOf(">", start);
		
		int end = xml.indexOf("<", start);
		return xml.substring(start + 1, end);
	}

    // URL-encodes a query parameter value; null is kept as the literal "null"
    private String encodeParam(String value) {
        if(value == null)
            return String.valueOf(value);
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch(UnsupportedEncodingException exc) {
            return value;
        }
    }

    public void processGetAdminUrl(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        out.println("{");
        out.println("viewadminurl: [");        
        // The configured meetings.url value is the single entry.
        out.print("{adminurl:'" + omURL + "'}");
        out.println("]");
        out.println("}");
    }

    public void processGetSecureHash(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
        // The room id from the request is passed on as room_id.
        String id = request.getParameter("id");
        String username = env.getUserProfile().getUser();
        String email = env.getUserProfile().getEmailAddress();
        
        String getSession = omURL + "/services/UserService/getSession";
        String s = readURL(getSession);
        
        // An empty reply from readURL has no tag, so it yields null and the request answers 502.
        String sid = getXMLTagValue(s, "ax215:session_id");
        
        if(sid == null) {
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        
        // The login reuses the session id and the admin credentials from the settings. Only a
        // returned value of exactly "1" counts as success.
        String loginUser = omURL + "/services/UserService/loginUser?SID=" + encodeParam(sid) + "&username=" + encodeParam(adminname) + "&userpass=" + encodeParam(adminpass);
        s = readURL(loginUser);
        String userResponse = getXMLTagValue(s, "ns:return");
        
        if(userResponse == null || !userResponse.equals("1")) {
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        
        // The user's email is sent as both firstname and email. lastname and profilePictureUrl are
        // sent empty, and the external user id is fixed at 1.
        String geteSecureHash = omURL + "/services/UserService/setUserObjectAndGenerateRoomHash?SID=" + encodeParam(sid) + 
                                "&response=text/jsonp/badgerfish" + 
                                "&username=" + encodeParam(username) +
                                "&firstname=" + encodeParam(email) +
                                "&lastname=" +
                                "&profilePictureUrl=" +
                                "&email=" + encodeParam(email) +
                                "&externalUserId=1" +
                                "&externalUserType=webtop" +
                                "&room_id=" + encodeParam(id) + 
                                "&becomeModeratorAsInt=1" +
                                "&showAudioVideoTestAsInt=1";
        
        s = readURL(geteSecureHash);
        String secureHash = getXMLTagValue(s, "ns:return");
        
        if(secureHash == null) {
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        
        out.println("{");
        out.println("viewsecurehash: [");
        // The client gets a link that joins the server URL, the returned hash and user_id=1.
        out.print("{secureHash:'" + omURL + "/?secureHash=" + secureHash + "&user_id=1'}");
        out.println("]");
        out.println("}");
        
        
    }    
}
