/*
 * Reads the daemon's XML settings with SAX, using this object as its own content handler, so
 * startElement fills the fields straight from element attributes. Once parsing ends, load
 * registers the JDBC driver named by the webtop element and wraps its uri and credentials in a
 * pooled DataSource. Fields start with defaults (sleep 60 s, refresh 100, frequency 10 s); host
 * fields stay null and ports -1 until the relay or imap element is seen. The root element's debug
 * and test attributes switch on static flags of Main. The getters are meaningful only after load
 * has returned without throwing.
 */
package com.evvivio.webtop.newsletter.daemon;

import java.io.IOException;
import java.io.InputStream;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Configuration implements ContentHandler
{
  /**
   * Milliseconds; the root attribute gives seconds and is multiplied by 1000.
   */
  long    sleep = 60000;
  /**
   * Number of polling cycles between database reloads of the folder list in Main.run.
   */
  int 	  refresh = 100;
  /**
   * Milliseconds, set from a seconds attribute like sleep.
   */
  long    frequency = 10000;

  String  relayhost = null;
  /**
   * Stays -1 unless a relay element is read, which sets 25 before any explicit port.
   */
  int     relayport = -1;

  String  imaphost = null;
  /**
   * Stays -1 unless an imap element is read: then 143, or 993 when ssl is "true" and no port is
   * given.
   */
  int     imapport = -1;
  String  imapuser = null;
  String  imappassword = null;
  String  imapuserprefix = null;
  String  imapaltprefix = null;
  boolean imapssl = false;

  String wtdriver = null;
  String wturi = null;
  String wtuser = null;
  String wtpassword = null;
  /**
   * Built by load from the wt* fields; load throws if it is still null afterwards.
   */
  DataSource wtDataSource = null;

  String appendDomain = null;
  String adminemail = null;
  String adminname = null;
  
  String passwordGenerator = null;
  String sqlFieldsToArguments = null;

  public Configuration()
  {

  }

  public long getSleep()          { return sleep; }
  public int getRefresh()         { return refresh; }
  public long getFrequency()      { return frequency; }
  public String getRelayHost()    { return relayhost; }
  public int getRelayPort()       { return relayport; }
  public String getImapHost()     { return imaphost; }
  public int getImapPort()        { return imapport; }
  public String getImapUser()     { return imapuser; }
  public String getImapPassword() { return imappassword; }
  public String getImapUserPrefix() { return imapuserprefix; }
  public String getImapAltPrefix() { return imapaltprefix; }
  public boolean isImaps() { return imapssl; }

  public DataSource getWtDataSource() { return wtDataSource; }

  public String getAdminEmail() { return adminemail; }
  public String getAdminName() { return adminname; }
  public String getAppendDomain() { return appendDomain; }
  public String getPasswordGenerator() { return passwordGenerator; }
  public String getSqlFieldsToArguments() { return sqlFieldsToArguments; }

  /**
   * Parse first, then build the pool, because the connection settings exist only after the webtop
   * element has been read. A document without a webtop element, or one without a driver attribute,
   * leaves wtDataSource null and ends in the final exception.
   */
  public void load(InputStream in)
    throws SAXException,IOException,ClassNotFoundException,Exception
  {
    XMLReader reader = XMLReaderFactory.createXMLReader();
    // do not resolve external entities
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setContentHandler(this);
    reader.parse(new InputSource(in));

    if (wtdriver != null) {
      // Loads the driver class so that DriverManager can find it; an unknown class name throws
      // ClassNotFoundException.
      Class.forName(wtdriver);
      wtDataSource = setupWtDataSource(wturi,wtuser,wtpassword);
    }

    if (wtDataSource == null)
      throw new Exception("WebTop data source is not correctly initialized!");
  }

  /**
   * Connections are opened lazily through DriverManager with the given uri and credentials; pool
   * sizes are the GenericObjectPool defaults. The two nulls are the statement pool factory and the
   * validation query, and the flags make connections writable and auto-commit.
   */
  public DataSource setupWtDataSource(String uri, String user, String password)
  {
    ObjectPool connectionPool      = new GenericObjectPool(null);
    ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(uri,user,password);
    // the constructor registers itself as the pool's object factory
    new PoolableConnectionFactory(connectionFactory,connectionPool,null,null,false,true);

    return new PoolingDataSource(connectionPool);
  }

  /* ----------------------------------------------------------------------
   * Xml Parser
   * ---------------------------------------------------------------------- */

  private boolean insideXmlRoot = false;
  /**
   * Set once a newsletter-daemon start tag is seen; endDocument fails the parse without it.
   */
  private boolean rootFound = false;

  public void startDocument() throws SAXException
  {
  }

  public void endDocument() throws SAXException
  {
    // Rejects any document that never contains a newsletter-daemon element.
    if (!rootFound)
      throw new SAXException("No valid xml root found <newsletter-deamon>");
  }

  public void setDocumentLocator(Locator locator)
  {

  }

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
  {

  }

  public void endPrefixMapping(String prefix)
    throws SAXException
  {

  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    // Until a newsletter-daemon element starts, every other element is ignored; after it, elements
    // are matched by qName at any depth.
    if (!insideXmlRoot) {
      if (qName.equals("newsletter-daemon")) {
        insideXmlRoot = true;
        rootFound = true;

        String ssleep     = atts.getValue("sleep");
        String srefresh   = atts.getValue("refresh");
        String sfrequency = atts.getValue("frequency");
        String sdebug     = atts.getValue("debug");
        String stest      = atts.getValue("test");
        adminemail = atts.getValue("adminemail");
        adminname = atts.getValue("adminname");
        
        // Example: sleep="30" gives 30000 ms; a non-integer value makes Integer.parseInt throw and
        // the parse fail.
        if (ssleep != null) 
          sleep = Integer.parseInt(ssleep)*1000;

        if (srefresh != null) 
          refresh = Integer.parseInt(srefresh);

        if (sfrequency != null) 
          frequency = Integer.parseInt(sfrequency)*1000;

        // Only the exact value "true" sets the flag; any other value leaves it as it was.
        if ((sdebug != null) && sdebug.equals("true"))
          Main.debug = true;

        if ((stest != null) && stest.equals("true"))
          Main.test = true;
      }
    }
    else {
      // A repeated relay, imap, webtop or password-generator element overwrites the values of the
      // earlier one; unknown element names are ignored.
      if (qName.equals("relay")) {
        relayhost = atts.getValue("host");
        relayport = 25;
        String rport = atts.getValue("port");
        if (rport != null) relayport = Integer.parseInt(rport);
      }
      else if (qName.equals("imap")) {
        imaphost = atts.getValue("host");
        imapport = 143;
        String iport = atts.getValue("port");
        if (iport != null) imapport = Integer.parseInt(iport);
        imapuser = atts.getValue("user");
        imappassword = atts.getValue("password");
        imapuserprefix = atts.getValue("userPrefix");
        imapaltprefix = atts.getValue("altPrefix");
        String sssl = atts.getValue("ssl");
        // Example: ssl="true" without port gives 993, while ssl="true" with port="1143" keeps
        // 1143; either way imapssl becomes true.
        if ((sssl != null) && sssl.equals("true")) {
          if(iport==null)
            imapport = 993;          
          imapssl = true;
        }
        appendDomain = atts.getValue("appendDomain");
      }
      else if (qName.equals("webtop")) {
        // Only stored here; load turns these values into the DataSource once the whole document is
        // parsed.
        wtdriver = atts.getValue("driver");
        wturi = atts.getValue("uri");
        wtuser = atts.getValue("user");
        wtpassword = atts.getValue("password");
      }
      else if (qName.equals("password-generator")) {
        passwordGenerator = atts.getValue("path");
        sqlFieldsToArguments = atts.getValue("sqlFieldsToArguments");
      }
    }
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    // insideXmlRoot is cleared only when an element named iserver-newsletter ends; until then,
    // later elements keep being read as settings.
    if (insideXmlRoot && qName.equals("iserver-newsletter")) {
      insideXmlRoot = false;
    }
  }

  /**
   * Text content is ignored; every setting comes from attributes.
   */
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {

  }

  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {

  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {

  }

  public void skippedEntity(String name)
    throws SAXException
  {

  }
  
}
