/*
 * Builds the bridge's runtime configuration by acting as its own SAX handler over an XML stream,
 * then combining the parsed mailboxes and relays with fetchers and relays pulled on demand from
 * either JDBC data sources or REST API clients. load must run first, because parsing decides which
 * source is used: a webtop-api element discards any JDBC connection entries, and otherwise each
 * webtop element becomes a pooled DataSource. getMailboxes and refreshRelays are then called
 * repeatedly, and each rebuilds its merged view while reusing or comparing against the previous
 * state. save and the getString helpers go the other way, rebuilding state from UI values and
 * rendering it back as XML-style text.
 */
package com.evvivio.pecbridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.pecbridge.bol.OPecBridgeFetcher;
import com.evvivio.pecbridge.bol.OPecBridgeRelay;
import com.evvivio.pecbridge.dal.PecBridgeFetchersDb;
import com.evvivio.pecbridge.dal.PecBridgeRelaysDb;
import com.evvivio.webtop.core.cli.ApiClient;
import com.evvivio.webtop.core.cli.api.MailBridgeFetchersApi;
import com.evvivio.webtop.core.cli.api.MailBridgeRelaysApi;
import com.evvivio.webtop.core.cli.model.Fetcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.mail.internet.InternetAddress;
import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads its settings from the XML root <evvivio-pec-bridge> as a SAX handler and merges them with
 * fetchers and relays pulled from WebTop, either through JDBC data sources or through the REST
 * API.
 */
public class Configuration implements ContentHandler {
	/**
	 * Only applies if no root element is parsed; the root element's own fallback port is 25, not
	 * this value.
	 */
	private int listenport = 10925;

	/**
	 * Merged lookup map keyed by sender, which is either a full address or a bare domain;
	 * refreshRelays rebuilds it from crelays plus the relays read from the data sources or API.
	 */
	private HashMap<String, Relay> relays = new HashMap<String, Relay>();
	/**
	 * Relays declared in the XML or passed to setRelays; refreshRelays uses them as the base of
	 * every rebuild of relays.
	 */
	private HashMap<String, Relay> crelays = new HashMap<String, Relay>();
	/**
	 * A single instance that is mutated in place, never replaced, so references handed out earlier
	 * see later changes.
	 */
	private Relay defaultRelay = new Relay();
	private long delay = 180;
	private String save = null;
	
	private ArrayList<Mailbox> mailboxes = new ArrayList<Mailbox>();
	/**
	 * Reused list that getMailboxes clears and refills on every call.
	 */
	private ArrayList<Mailbox> allmailboxes = new ArrayList<Mailbox>();
	/**
	 * Persists across getMailboxes calls so that a fetcher seen again reuses its Mailbox object
	 * instead of getting a new one.
	 */
	private HashMap<String, Mailbox> mailboxHash = new HashMap<>();
	
	private String adminMail = null;
	private String fromAddress = null;
	/**
	 * Milliseconds: 60 * 60 * 1000 = 3,600,000, matching the root attribute's 3600-second default.
	 */
	private long resumeFromErrorDelay = 60 * 60 * 1000;

	/**
	 * Filled while parsing webtop elements and set back to null as soon as a webtop-api element
	 * appears, so JDBC and API sources never coexist.
	 */
	private ArrayList<WebtopConnection> wtConnections = null;	//JDBC connections
	private ArrayList<WebtopApiConnection> wtApiConnections = null;
	private ArrayList<DataSource> wtDataSources = null;
	
	/**
	 * Guards relays and crelays in refreshRelays, lookupRelay and clear.
	 */
	private Object relaysLock = new Object();
	
	private Logger logger = LoggerFactory.getLogger("com.evvivio.pecbridge.Configuration");
	
	//getters

	public int getListenPort() {
		return this.listenport;
	}
	
	public Relay getDefaultRelay() {
		return defaultRelay;
	}

	
	//setters

	public void setListenPort(int port) {
		this.listenport = port;
	}
	
	/**
	 * Marks the relay as the default so it can be told apart from sender-specific relays.
	 */
	public void setDefaultRelay(String host,int port,boolean debug) {
		defaultRelay.host=host;
		defaultRelay.port=port;
		defaultRelay.debug=debug;
		defaultRelay.defaultRelay=true;
	}

	public void setAdminMail(String email) {
		this.adminMail = email;
	}

	public String getFromAddress() {
		return fromAddress;
	}
	
	public long getResumeFromErrorDelay() {
		return resumeFromErrorDelay;
	}
	
	/**
	 * The key is the fetcher's profile id or, when that is empty, username@host, as built in
	 * getMailboxes.
	 */
	public Mailbox getMalilbox(String webtopProfileId){
		if(mailboxHash != null){
			return mailboxHash.get(webtopProfileId);
		}else{
			return null;
		}
	}
	
	/**
	 * Rebuilds the mailbox list from the configured mailboxes plus every fetcher from the data
	 * sources, or from the API clients when there are no data sources. Entries whose key no longer
	 * appears stay in mailboxHash but are missing from the returned list.
	 */
	public ArrayList<Mailbox> getMailboxes() {
		
		//copy old mailboxes
		HashMap<String, Mailbox> oldmailboxHash = new HashMap<>();
		oldmailboxHash.putAll(mailboxHash);
		
		allmailboxes.clear();		
		
		//add mailboxes from file
		if (this.mailboxes!=null) {
			allmailboxes.addAll(this.mailboxes);
		}

		//add mailboxes from webtop
		ArrayList<DataSource> dss = getWtDataSources();
		if (dss != null) {
			for (DataSource ds : dss) {
				Connection con = null;
				try {
					con = ds.getConnection();
					List<OPecBridgeFetcher> fetchers = PecBridgeFetchersDb.selectAll(con);
					for (OPecBridgeFetcher fetcher : fetchers) {
						
						// fetchers written without a profile id are told apart like the file's mailboxes
						String hashKey  = (fetcher.webtopProfileId == null || fetcher.webtopProfileId.isEmpty()) ? fetcher.username+"@"+fetcher.host : fetcher.webtopProfileId;
						
						Mailbox omb = oldmailboxHash.get(hashKey);
						Mailbox mb = mailboxHash.get(hashKey);
						
						
						boolean passwordChanged = false;
						
						// mb and omb usually refer to the same object, so this comparison has to
						// run before copyFromFetcher below updates it.
						if(mb != null && omb != null) {
							passwordChanged = !fetcher.password.equals(omb.password);
						}
						
						
						if(mb == null){
							logger.info("---key " + hashKey  + " not present, creating new object");
							mb = new Mailbox(ds, defaultRelay, fetcher, adminMail, fromAddress);
						}else{
							mb.copyFromFetcher(fetcher);
							logger.info("---key " + hashKey  + " present, reusing object");
						}
						
						// "UN" forces a fresh authentication state after a password change;
						// otherwise the state stored with the fetcher is kept.
						mb.authState = (passwordChanged) ? "UN" : fetcher.authState;
						
						
						allmailboxes.add(mb);
						mailboxHash.put(hashKey, mb);
					}

				} catch (Exception exc) {
					// A failure on one data source is logged, and the loop goes on to the next
					// one, so the list can be partial.
					logger.error("Webtop DB Error", exc);
				} finally {
					// Returns the pooled connection whether or not the query succeeded.
					DbUtils.closeQuietly(con);
				}
			}
		} else {
			if (wtApiConnections != null) {
				for (WebtopApiConnection wtApiConnection : wtApiConnections) {
					MailBridgeFetchersApi mbfapi = new MailBridgeFetchersApi(wtApiConnection.api);
					try {
						List<Fetcher> fetchers = mbfapi.mailBridgeListFetchers(wtApiConnection.iddomain);
						for (Fetcher fetcher : fetchers) {
							
							String hashKey  = (fetcher.getWebtopProfileId() == null || fetcher.getWebtopProfileId().isEmpty()) ? fetcher.getUsername()+"@"+fetcher.getHost() : fetcher.getWebtopProfileId();
							
							Mailbox omb = oldmailboxHash.get(hashKey);
							Mailbox mb = mailboxHash.get(hashKey);
							
							
							boolean passwordChanged = false;
							
							if(mb != null && omb != null) {
								passwordChanged = !fetcher.getPassword().equals(omb.password);
							}
							
							
							if(mb == null){
								logger.info("---key " + hashKey  + " not present, creating new object");
								mb = new Mailbox(mbfapi, defaultRelay, fetcher, adminMail, fromAddress);
							}else{
								mb.copyFromFetcher(fetcher);
								logger.info("---key " + hashKey  + " present, reusing object");
							}
	
							mb.authState = (passwordChanged) ? "UN" : fetcher.getAuthState();
							
							allmailboxes.add(mb);
							mailboxHash.put(hashKey, mb);
						}
					} catch (Exception exc) {
						logger.error("Webtop Api Error", exc);
					}
				}
			}
		}
		
		// Returns the shared field, so a later call clears and refills the very list a caller
		// already holds.
		return allmailboxes;
	}
	
	/**
	 * Rebuilds the merged relay map under relaysLock and marks any relay whose password differs
	 * from the previous map's entry for the same sender.
	 */
	public void refreshRelays() {
		logger.info("Refreshing relays"); 
		synchronized (relaysLock) {
			HashMap<String, Relay> oldRelays = new HashMap<>();
			oldRelays.putAll(this.relays); 
			
			this.relays.clear();
			// Configured relays go in first; a relay from a data source or API with the same
			// sender replaces them.
			this.relays.putAll(this.crelays);

			ArrayList<DataSource> dss = getWtDataSources();
			if (dss != null) {
				
				for (DataSource ds : dss) {
					Connection con = null;
					try {
						con = ds.getConnection();
						
						List<OPecBridgeRelay> wtrelays = PecBridgeRelaysDb.selectAll(con);
						for (OPecBridgeRelay wtrelay : wtrelays) {
							// A new Relay is built on every refresh, so the password comparison
							// below sees the old and the new object separately.
							Relay r = new Relay(ds, wtrelay);
							this.relays.put(r.sender, r);
						}
					} catch (Exception exc) {
						logger.error("Webtop DB Error", exc);
					} finally {
						DbUtils.closeQuietly(con);
					}
				}
			} else {
				if (wtApiConnections != null) {
					for (WebtopApiConnection wtApiConnection : wtApiConnections) {
						MailBridgeRelaysApi mbrapi = new MailBridgeRelaysApi(wtApiConnection.api);
						try {
							List<com.evvivio.webtop.core.cli.model.Relay> relays = mbrapi.mailBridgeListRelays(wtApiConnection.iddomain);
							for (com.evvivio.webtop.core.cli.model.Relay wtrelay : relays) {
								Relay r = new Relay(mbrapi, wtrelay);
								this.relays.put(r.sender, r);
							}
						} catch (Exception exc) {
							logger.error("Webtop Api Error", exc);
						}
					}
				}
			}
			
			// Relays from crelays are the same objects before and after, so their password never
			// differs and they are not reset.
			for(Relay r : this.relays.values()) {
				Relay or = oldRelays.get(r.sender); 
				
				boolean passChanged = false;
				
				if(or != null) {
					// Objects.equals also counts two null passwords as unchanged and null against
					// a value as changed.
					passChanged = !Objects.equals(or.password, r.password);
				}
				if(passChanged) {
					r.authState = "UN";
				}
				
			}
		}
		
	}
	
	/**
	 * Returns the live map without taking relaysLock.
	 */
	public HashMap<String, Relay> getRelays() {
		return this.relays;
	}
	
	/**
	 * Every element must be a JSON object with all seven keys; a missing key makes JsonObject.get
	 * return null and the following getAsString fails. Entries are added to crelays without
	 * clearing it here, then the merged map is rebuilt.
	 */
	public void setRelays(JsonArray relay) {
		
		for(Object s:relay){
			JsonObject jItem = (JsonObject) s;
			
			JsonElement sender = jItem.get("relaysender");
			JsonElement host = jItem.get("relayhost");
			JsonElement port = jItem.get("relayport");
			JsonElement ssl = jItem.get("relayssl");
			JsonElement username = jItem.get("relayusername");
			JsonElement password = jItem.get("relaypassword");
			JsonElement debug = jItem.get("relaydebug");
			
			Relay r = new Relay();
			r.sender = sender.getAsString();
			r.host = host.getAsString();
			r.port = port.getAsInt();
			r.ssl = ssl.getAsBoolean();
			r.username = username.getAsString();
			r.password = password.getAsString();
			r.debug = debug.getAsBoolean();
			this.crelays.put(sender.getAsString(),r);
		}
		refreshRelays();
	}
	
	/**
	 * Appends to the configured mailboxes without clearing them and, unlike the XML path, does not
	 * call initialize; a missing key fails at getAsString as in setRelays.
	 */
	public void setMailboxes(JsonArray mail) {
		
		for(Object s:mail){
			JsonObject jItem = (JsonObject) s;
			
			JsonElement host = jItem.get("mailhost");
			JsonElement port = jItem.get("mailport");
			JsonElement protocol = jItem.get("mailprotocol");
			JsonElement username = jItem.get("mailusername");
			JsonElement password = jItem.get("mailpassword");
			JsonElement forward = jItem.get("mailforward");
			JsonElement delete = jItem.get("maildelete");
					
			Mailbox mb = new Mailbox();
			mb.host = host.getAsString();
			mb.port = port.getAsInt();
			mb.protocol = protocol.getAsString();
			mb.username = username.getAsString();
			mb.password = password.getAsString();
			mb.forward = forward.getAsString();
			mb.adminForward = adminMail;
			mb.fromAddress = fromAddress;
			mb.delete = delete.getAsBoolean();
			// Uses the same username@host form that getMailboxes uses for fetchers without a
			// profile id.
			mb.webtopProfileId = mb.username+"@"+mb.host;
			this.mailboxes.add(mb);
		}

	}
	
	/**
	 * Tries the exact sender address first, then the part after the first '@', and falls back to
	 * the default relay.
	 */
	public Relay lookupRelay(InternetAddress sender) {
		Relay relay = this.defaultRelay;
		synchronized (relaysLock) {
			String email = sender.getAddress();
			if (this.relays.containsKey(email)) {
				relay = this.relays.get(email);
			} else {
				int ix = email.indexOf('@');
				if (ix>=0) {
					String domain = email.substring(ix+1);
					if (this.relays.containsKey(domain)) {
						relay = this.relays.get(domain);
					}
				}
			}
		}
		logger.info("using relay " + relay.host + ":" + relay.port);
		return relay;
	}
	
	public long getDelay() {
		return this.delay;
	}

	public String getSave() {
		return this.save;
	}
	public ArrayList<DataSource> getWtDataSources() {
		return wtDataSources;
	}
	
	public ArrayList<WebtopApiConnection> getWtApiConnections() {
		return wtApiConnections;
	}
	
	//load configuration
	
	public void load(InputStream in) throws SQLException, SAXException, IOException, ClassNotFoundException {
		//read config
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// Parsing calls back into startElement and endElement on this object, which fill the
		// fields before any pool is set up.
		reader.setContentHandler(this);

		// endDocument throws a SAXException when the root element never appeared, so the pool
		// setup below is skipped.
		reader.parse(new InputSource(in));

		//setup dbcp for wt data sources
		if (wtConnections != null) {
			wtDataSources = new ArrayList<>();
			for (WebtopConnection wtConn : wtConnections) {
				//check driver, load it
				Class.forName(wtConn.wtdriver); 

				// The driver class has to be loaded before this call so that DriverManager can
				// match the URI; an unknown class makes load throw ClassNotFoundException.
				DataSource wtDataSource = setupWtDataSource(wtConn.wturi, wtConn.wtuser, wtConn.wtpassword);
				if (wtDataSource == null) {
					throw new SQLException("configured WebTop data source is not correctly initialized!");
				}
				wtDataSources.add(wtDataSource);
			}
		}

	}
	
	/**
	 * Creates a commons-dbcp pool with no prepared-statement pool, no validation query, read-only
	 * off and auto-commit on.
	 */
	public DataSource setupWtDataSource(String uri, String user, String password) {
		ObjectPool connectionPool = new GenericObjectPool(null);
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(uri, user, password);
		// the poolable factory registers itself as the pool's object factory
		PoolableConnectionFactory poolableConnectionFactory 
						= new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
		// The returned DataSource hands out connections from the pool, and closing one returns it
		// to the pool.
		return new PoolingDataSource(connectionPool);
	}
	
	/**
	 * Leaves defaultRelay, mailboxHash and the source settings untouched; only configured
	 * mailboxes and both relay maps are emptied.
	 */
	public void clear() {
		this.mailboxes.clear();
		synchronized (relaysLock) {
			this.relays.clear();
			this.crelays.clear();
		}
	}

	/**
	 * String.valueOf turns a null into the text "null" instead of throwing.
	 */
	private String xmlEscape(Object value) {
		String s = String.valueOf(value);
		// The ampersand is replaced first; doing it later would turn the &quot; and &lt; produced
		// here into &amp;quot; and &amp;lt;.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Renders the merged map, so relays added from data sources or the API during refreshRelays
	 * appear alongside the configured ones.
	 */
	public String getStringRelays(){
		StringWriter soutrelay = new StringWriter();
		Set<String> keySet = this.relays.keySet();
		for(Object key:keySet){
			Relay value = this.relays.get(key);
			soutrelay.append("		<relay\n");
			soutrelay.append("			sender=\\\""+xmlEscape(value.sender)+"\\\"\n");
			soutrelay.append("			host=\\\""+xmlEscape(value.host)+"\\\"\n");
			soutrelay.append("			port=\\\""+value.port+"\\\"\n");
			soutrelay.append("			ssl=\\\""+value.ssl+"\\\"\n");
			soutrelay.append("			username=\\\""+xmlEscape(value.username)+"\\\"\n");
			soutrelay.append("			password=\\\""+xmlEscape(value.password)+"\\\"\n");
			soutrelay.append("			debug=\\\""+value.debug+"\\\"\n");
			soutrelay.append("		/>\n");
		}
		return soutrelay.toString();
	}

	/**
	 * Renders only the configured mailboxes, not fetchers obtained through getMailboxes.
	 */
	public String getStringMailboxes(){
		StringWriter soutmail = new StringWriter();
		for(Mailbox value:this.mailboxes){
			soutmail.append("		<mailbox\n");					
			soutmail.append("			host=\\\""+xmlEscape(value.host)+"\\\"\n");
			soutmail.append("			port=\\\""+value.port+"\\\"\n");
			soutmail.append("			protocol=\\\""+xmlEscape(value.protocol)+"\\\"\n");
			soutmail.append("			username=\\\""+xmlEscape(value.username)+"\\\"\n");
			soutmail.append("			password=\\\""+xmlEscape(value.password)+"\\\"\n");
			soutmail.append("			forward=\\\""+xmlEscape(value.forward)+"\\\"\n");
			soutmail.append("			delete=\\\""+value.delete+"\\\"\n");
			soutmail.append("		/>\n");
		}
		return soutmail.toString();
	}

	public String getStringDefaultRelay(){
		StringWriter soutdefault = new StringWriter();
		soutdefault.append("		<default\n");
		soutdefault.append("			host=\\\""+this.defaultRelay.host+"\\\"\n");
		soutdefault.append("			port=\\\""+this.defaultRelay.port+"\\\"\n");
		soutdefault.append("			debug=\\\""+this.defaultRelay.debug+"\\\"\n");
		soutdefault.append("		/>\n");
		return soutdefault.toString();
	}
	
	/**
	 * Rebuilds in-memory state from the given values, then renders it as configuration text. Any
	 * parse error is logged and null is returned; a port that is no number leaves the state as it
	 * was. The delay is copied into the output without being parsed.
	 */
	public String save(String defaulthost,String defaultport,String defaultdelay,String defaultdebug,String port,JsonArray relay,JsonArray mail){
		
		StringWriter sout = new StringWriter();
		try {
			
			int lport=Integer.parseInt(port);	
			int defaultrelayport=Integer.parseInt(defaultport);
			
			// Empties mailboxes, relays and crelays, so only the relays given here are kept in
			// the merged map.
			this.clear();
			
			this.setListenPort(lport);
			
			boolean defaultrelaydebug=Boolean.parseBoolean(defaultdebug);
			this.setDefaultRelay(defaulthost, defaultrelayport, defaultrelaydebug);
			
			// setRelays ends with refreshRelays, so the merged map is rebuilt before
			// getStringRelays reads it.
			this.setRelays(relay);
	
			this.setMailboxes(mail);		
			
			
			sout.append("<evvivio-pec-bridge port=\\\""+this.getListenPort()+"\\\">\n");
			
			sout.append(this.getStringDefaultRelay());
			
			sout.append(this.getStringRelays());
			
			sout.append("		<fetch delay=\\\""+defaultdelay+"\\\">\n");
			
			sout.append(this.getStringMailboxes());
			
			sout.append("		</fetch>\n");
			
			sout.append("</evvivio-pec-bridge>");
			    
		} catch (Exception ex){
			logger.error("error saving", ex);
			return null;
		}
		
		return sout.toString();
	}
	
	/**
	 * Parser state: whether the root is open, whether it was ever seen, and whether a fetch
	 * element is open.
	 */
	private boolean insideXmlRoot = false;
	private boolean rootFound = false;
	private boolean insideFetch = false;

	public void setDocumentLocator(Locator locator) {}
	public void startDocument() throws SAXException {}
	public void endDocument() throws SAXException {
		if (!this.rootFound) throw new SAXException("No valid xml root found <evvivio-pec-bridge>"); 
	}
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}
	public void endPrefixMapping(String prefix) throws SAXException {}
	/**
	 * Before the root, only the root element is recognised; inside fetch, only mailbox; elsewhere
	 * inside the root, relay, default, webtop, webtop-api and fetch are recognised, and other
	 * names are ignored.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (!this.insideXmlRoot) {
			if (qName.equals("evvivio-pec-bridge")) {
				this.insideXmlRoot = true;
				this.rootFound = true;
				// A non-numeric port falls back to 25 through the int getAttribute helper.
				this.listenport = getAttribute(atts, "port", 25);
				this.adminMail = getAttribute(atts, "adminMail", (String) null);
				this.fromAddress = getAttribute(atts, "fromAddress", "pecbridge-daemon");
				// The attribute is in seconds; for example, 3600 becomes 3,600,000 ms.
				this.resumeFromErrorDelay = getAttribute(atts, "resumeFromErrorDelay", 3600 ) * 1000;
				this.save = getAttribute(atts, "save", (String) null);
				if (this.save != null) logger.info("Saving copy of messages in " + this.save);
			}
		} else if (this.insideFetch) {
			if (qName.equals("mailbox")) {
				Mailbox mb = new Mailbox();
				mb.host = atts.getValue("host");
				mb.port = getAttribute(atts, "port", 110);
				mb.protocol = getAttribute(atts, "protocol", "pop3");
				mb.username = atts.getValue("username");
				mb.password = atts.getValue("password");
				mb.forward = atts.getValue("forward");
				mb.adminForward = this.adminMail;
				mb.fromAddress = this.fromAddress;
				// Messages are deleted unless delete is present and not "true" in any case.
				mb.delete = getAttribute(atts, "delete", true);
				mb.webtopProfileId = mb.username+"@"+mb.host;
				
				try {
					logger.info("initialize mailbox for user " + mb.username + "@" + mb.host);
					// A mailbox whose initialize throws is logged and left out of mailboxes, so
					// parsing continues with the rest.
					mb.initialize(this.defaultRelay);
					this.mailboxes.add(mb);
				} catch (Exception exc) {
					logger.error("cannot initialize mailbox for user " + mb.username + "@" + mb.host, exc);
				}
			}
		} else {
			if (qName.equals("relay")) {
				Relay r = new Relay();
				r.sender = atts.getValue("sender");
				r.host = atts.getValue("host");
				r.port = getAttribute(atts, "port", 25);
				r.protocol = getAttribute(atts, "protocol", "smtp");
				r.ssl = getAttribute(atts, "ssl", false);
				r.starttls = getAttribute(atts, "starttls", false);
				r.username = atts.getValue("username");
				r.password = atts.getValue("password");
				r.debug = getAttribute(atts, "debug", false);
				// A relay without a sender attribute is stored under the null key, which HashMap
				// accepts.
				this.crelays.put(r.sender, r);
				logger.info("Added relay " + r.host + " for sender " + r.sender);
			} else if (qName.equals("default")) {
				this.defaultRelay.host = atts.getValue("host");
				this.defaultRelay.port = 25;
				this.defaultRelay.port = getAttribute(atts, "port", 25);
				this.defaultRelay.debug = getAttribute(atts, "debug", false);
				this.defaultRelay.auth = getAttribute(atts, "auth", false);
				this.defaultRelay.starttls = getAttribute(atts, "starttls", false);
				this.defaultRelay.defaultRelay = true;
				logger.info("Default relay " + this.defaultRelay.host + ":" + this.defaultRelay.port);
			} else if ((qName.equals("webtop"))&&(wtApiConnections==null)) {
				if (wtConnections == null) wtConnections = new ArrayList<WebtopConnection>();
				WebtopConnection wtConn = new WebtopConnection();
				wtConn.wtdriver = atts.getValue("driver");
				wtConn.wturi = atts.getValue("uri");
				wtConn.wtuser = atts.getValue("user");
				wtConn.wtpassword = atts.getValue("password");
				wtConnections.add(wtConn);
			} else if (qName.equals("webtop-api")) {
				if (wtApiConnections == null) wtApiConnections = new ArrayList<WebtopApiConnection>();
				ApiClient api = new ApiClient();
				api.setBasePath(atts.getValue("basePath"));
				api.addDefaultHeader("Authorization", "Bearer " + atts.getValue("bearer"));
				WebtopApiConnection wtApiConnection = new WebtopApiConnection();
				wtApiConnection.api = api;
				wtApiConnection.iddomain = atts.getValue("iddomain");
				wtApiConnections.add(wtApiConnection);
				// Discards webtop entries that appeared earlier in the document.
				if (wtConnections != null) { wtConnections.clear(); wtConnections = null; }
			} else if (qName.equals("fetch")) {
				this.insideFetch = true;
				// Same fallback rules as the other int attributes: absent or non-numeric gives
				// 180.
				this.delay = getAttribute(atts, "delay", 180);
			}
		}
	}
	/**
	 * Closing the root resets insideXmlRoot, so a second root element in the stream would be
	 * parsed again.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (this.insideXmlRoot) {
			if (qName.equals("evvivio-pec-bridge")) {
				this.insideXmlRoot = false;
			} else if (qName.equals("fetch")) {
				this.insideFetch = false;
			}
		}
	}
	public void characters(char[] ch, int start, int length) throws SAXException {}
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
	public void processingInstruction(String target, String data) throws SAXException {}
	public void skippedEntity(String name) throws SAXException {}

	private String getAttribute(Attributes atts, String name, String defaultValue) {
		String value = atts.getValue(name);
		if (value==null) return defaultValue;
		else return value;
	}
	/**
	 * Absent or non-numeric values both give the default; for example, "abc" with default 110
	 * returns 110.
	 */
	private int getAttribute(Attributes atts, String name, int defaultValue) {
		String svalue = atts.getValue(name);
		if (svalue==null) return defaultValue;
		int value = defaultValue;
		try {
			value = Integer.parseInt(svalue);
		} catch (NumberFormatException e) { }
		return value;
	}
	/**
	 * Only a missing attribute yields the default; any present value other than "true" in any case
	 * gives false, so "1" or "yes" becomes false.
	 */
	private boolean getAttribute(Attributes atts, String name, boolean defaultValue) {
		String svalue = atts.getValue(name);
		if (svalue==null) return defaultValue;
		boolean value = false;
		if (svalue.equalsIgnoreCase("true")) value = true; 
		return value;
	}
	
	/**
	 * Holds one webtop element's attributes until load turns it into a pooled DataSource.
	 */
	class WebtopConnection {
		String wtdriver = null;
		String wturi = null;
		String wtuser = null;
		String wtpassword = null;
	}
	/**
	 * Pairs an API client that already carries its bearer Authorization header with the domain id
	 * passed to every list call.
	 */
	class WebtopApiConnection {
		ApiClient api;
		String iddomain;
	}

	/**
	 * Builds a client the same way as the webtop-api element and exercises both list endpoints
	 * once, so an invalid base path or token surfaces as an exception before the client is
	 * returned.
	 */
	public ApiClient getWebtopApiClient(String basePath, String bearer) throws Exception {
		
		ApiClient api = new ApiClient();
		api.setBasePath(basePath);
		api.addDefaultHeader("Authorization", "Bearer " + bearer);
		
		MailBridgeFetchersApi mbfapi = new MailBridgeFetchersApi(api);
		List<Fetcher> fetchers = mbfapi.mailBridgeListFetchers("sonicleldap");
		for (Fetcher fetcher : fetchers) {
		}
		
		MailBridgeRelaysApi mbrapi = new MailBridgeRelaysApi(api);
		List<com.evvivio.webtop.core.cli.model.Relay> relays = mbrapi.mailBridgeListRelays("sonicleldap");
		for (com.evvivio.webtop.core.cli.model.Relay relay : relays) {
		}
		
		return api;
	}
	

}
