/*
 * Holds one outbound relay's connection settings and authentication state, loaded either from a
 * database record or from the relays API model. It builds JavaMail Sessions from those settings,
 * opens Transports, and parses incoming messages so they keep their own Message-ID. Authentication
 * state changes are written back through whichever source the relay came from.
 */
package com.evvivio.pecbridge;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.mail.PasswordAuthenticator;
import com.evvivio.commons.mail.TransportProtocol;
import com.evvivio.pecbridge.bol.OPecBridgeRelay;
import com.evvivio.pecbridge.dal.PecBridgeRelaysDb;
import com.evvivio.webtop.core.cli.ApiException;
import com.evvivio.webtop.core.cli.api.MailBridgeRelaysApi;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Relay {

	/**
	 * Short codes that are stored and compared as authState values.
	 */
	public static final String AUTH_STATE_UNKNOWN = "UN";
	public static final String AUTH_STATE_OK = "OK";
	public static final String AUTH_STATE_ERROR = "ER";
	
	public String webtopProfileId;
	public String sender;
	public String host;
	public int port=25;
	public String protocol="smtp";
	public boolean ssl=false;
	public boolean starttls=false;
	public boolean auth=false;
	public String authState=AUTH_STATE_UNKNOWN;
	/**
	 * Starts at construction, so a relay loaded already in error waits a full resume delay before
	 * its first retry.
	 */
	long authStateErrorMillis=System.currentTimeMillis();
	/**
	 * When false, updateDBAuthState writes nothing, and state lives only in memory.
	 */
	public boolean authStateExists=false;
	public String username;
	public String password;
	public boolean debug=false;
	public boolean defaultRelay=false;
	private Logger logger=LoggerFactory.getLogger("com.evvivio.pecbridge.Relay");
	private DataSource ds=null;
	private MailBridgeRelaysApi mbrapi=null;

	
	public Relay() {
	}
	
	// by DataSource
	public Relay(DataSource ds,OPecBridgeRelay wtrelay) {
		this.ds=ds;
		this.webtopProfileId=wtrelay.webtopProfileId;
		this.debug=(wtrelay.debug==null)?false:wtrelay.debug;
		this.host=wtrelay.host;
		this.password=wtrelay.password;
		this.port=wtrelay.port;
		// A missing protocol defaults to smtps, and ssl is set only for smtps; starttls is never
		// enabled on this path.
		this.protocol=(wtrelay.protocol==null)?"smtps":wtrelay.protocol.toLowerCase();
		this.sender=wtrelay.matcher;
		this.ssl=this.protocol.equals("smtps");
		this.starttls=false;
		this.username=wtrelay.username;
		this.authStateExists=wtrelay.authStateExists;
		this.authState=wtrelay.authState;
	}
	
	// by mailbridge relays api
	public Relay(MailBridgeRelaysApi mbrapi, com.evvivio.webtop.core.cli.model.Relay wtrelay) {
		this.mbrapi = mbrapi;
		this.webtopProfileId=wtrelay.getWebtopProfileId();
		this.debug=wtrelay.isDebug();
		this.host=wtrelay.getHost();
		this.password=wtrelay.getPassword();
		this.port=wtrelay.getPort();
		this.protocol=wtrelay.getProtocol().toLowerCase();
		this.sender=wtrelay.getMatcher();
		this.ssl=wtrelay.isSsl();
		this.starttls=wtrelay.isStarttls();
		this.username=wtrelay.getUsername();
		// Relays from the API always have their auth state written back.
		this.authStateExists = true;
		this.authState=wtrelay.getAuthState();
	}
	
	public Session getSession() throws MessagingException {
		return getSession(username,password);
	}
	
	public Session getSession(String username, String password) throws MessagingException {
		return createSession(username, password);
	}
	public Transport connect(Session session) throws MessagingException {
		Transport transport=session.getTransport(protocol);
		logger.info("connecting to relay "+host);
		transport.connect();
		return transport;
	}
	
	public MimeMessage createMessage(Session transportSession, InputStream data) throws AddressException, MessagingException {
		// saveChanges would normally assign a fresh Message-ID; keeping an existing one preserves
		// the sender's ID in the saved file and the relayed message.
		MimeMessage msg = new MimeMessage(transportSession, data) {
			@Override
			protected void updateMessageID() throws MessagingException {
				if (getHeader("Message-ID")==null) {
					super.updateMessageID();
				}
			}
		};
		return msg;
	}

	public MimeMessage createMessage(Session transportSession) throws AddressException, MessagingException {
		MimeMessage msg = new MimeMessage(transportSession);
		return msg;
	}

	private Session createSession(String username, String password) {
		// System properties serve as defaults beneath the relay-specific values set here.
		Properties props=new Properties(System.getProperties());
		TransportProtocol proto=toTransportProtocol(protocol, ssl, starttls);
		proto.applyProperties(props);

		props.setProperty("mail.debug", String.valueOf(debug));

		props.setProperty(proto.getPropertyName("host"),host);
		props.setProperty(proto.getPropertyName("port"),String.valueOf(port));
		
		if (!StringUtils.isBlank(username)) {
			props.setProperty(proto.getPropertyName("user"),username);
		}

		// A non-null password turns on SMTP auth with an authenticator; a null password opens the
		// session without auth, even when a username is set.
		if (password!=null) {
			props.setProperty(proto.getPropertyName("auth"),"true");
			return Session.getInstance(props,new PasswordAuthenticator(username,password));
		} else {
			return Session.getInstance(props);
		}
	}
	
	    private TransportProtocol toTransportProtocol(String protocol, boolean ssl, boolean starttls) {
	        TransportProtocol proto = TransportProtocol.parse(protocol, ssl, starttls);
	        // An unparsable protocol fails session creation with this exception.
	        if (proto == null) throw new IllegalArgumentException("Invalid protocol [" + protocol + "]");
	        return proto;
	    }

	    protected void updateDBAuthState(String authState) {
	        if (!authStateExists) return;
	        // The API is preferred when present; the DataSource is used only otherwise. Errors are
	        // logged, not thrown, so callers still update the in-memory state.
	        if (mbrapi!=null) {
				try {
					mbrapi.mailBridgeUpdateRelayAuthState(webtopProfileId,null,authState);
				} catch (ApiException exc) {
					logger.error("Webtop Api Exception",exc);
				}
	        } else {
		        if (ds==null) return;
		        Connection con=null;
		        try {
		        	con=ds.getConnection();
		        	logger.info("Updating DB Auth State of Relay "+webtopProfileId+" to "+authState);
		        	PecBridgeRelaysDb.updateAuthState(con,webtopProfileId,authState);
		        } catch(Exception exc) {
		        	logger.error("Webtop DB Error",exc);
		        } finally {
		        	DbUtils.closeQuietly(con);
		        }
	        }
	    }
}
