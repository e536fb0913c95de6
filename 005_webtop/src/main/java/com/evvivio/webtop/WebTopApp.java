package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.security.acl.AclException;
import com.evvivio.security.acl.AclFactory;
import com.evvivio.security.acl.AclManager;
import com.evvivio.webtop.bol.ODomain;
import com.evvivio.webtop.bol.OServiceClass;
import com.evvivio.webtop.dal.DomainSettingsDb;
import com.evvivio.webtop.dal.DomainsDb;
import com.evvivio.webtop.dal.SettingsDb;
import com.evvivio.webtop.dal.WebTopDb;
import com.evvivio.webtop.profiledata.provider.WebTopProfileDataProvider;
import com.evvivio.webtop.service.CommentLine;
import com.evvivio.webtop.service.ManifestBase;
import com.evvivio.webtop.service.ServicesManager;
import com.evvivio.webtop.service.SqlLine;
import com.evvivio.webtop.service.UpgradeLine;
import com.evvivio.webtop.setting.ODomainSetting;
import com.evvivio.webtop.setting.OSetting;
import com.evvivio.webtop.setting.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The application: created once when the web application starts (it is the ServletContextListener
 * registered in web.xml) and kept as a ServletContext attribute. It holds the data sources named in
 * /WEB-INF/webtop.properties (keys name.url, name.user, name.password; a System property of the same
 * key wins), the enabled domains, the service catalogue and the profiles, the manifests, themes and
 * the background part (the ...ServiceGeneral class) of each service.
 */
public class WebTopApp implements ServletContextListener {
	
	public static final Logger logger = LoggerFactory.getLogger(WebTopApp.class);
	public static final String ATTRIBUTE = "com.evvivio.webtop.WebTopApp";
	public static final String MAIN_DATASOURCE = "webtop";
	public static final String PROPERTIES_PATH = "/WEB-INF/webtop.properties";
	public static final String INIT_SCRIPT = "/com/evvivio/webtop/db/webtop-init.sql";
	public static final String SEED_SCRIPT = "/com/evvivio/webtop/db/webtop-seed.sql";
	
	static final String DC_APP = "app";
	static final String DC_SESSION = "session";
	static final String DC_SERVICE = "service";
	
	private static WebTopApp instance = null;
	
	/**
	 * An enabled domain, as listed by getActiveDomains.
	 */
	public static class Domain {
		public String iddomain = null;
		
		public Domain(String iddomain) {
			this.iddomain = iddomain;
		}
	}
	
	private ServletContext servletContext = null;
	private String appName = "webtop";
	private final Properties properties = new Properties();
	private final HashMap<String,BasicDataSource> dataSources = new HashMap<>();
	private BasicDataSource mainDataSource = null;
	private final LinkedHashMap<String,WebTopDomain> domains = new LinkedHashMap<>();
	private final LinkedHashMap<String,ServiceClass> serviceClasses = new LinkedHashMap<>();
	private final HashMap<Integer,ArrayList<String>> profiles = new HashMap<>();
	private final HashMap<String,ServiceManifest> manifests = new HashMap<>();
	private final ArrayList<WebTopTheme> themes = new ArrayList<>();
	private final ArrayList<WebTopServiceGeneral> generals = new ArrayList<>();
	private UserAgentStringParser uaParser = null;
	private SettingsManager settingsManager = null;
	private ServicesManager servicesManager = null;
	private OTPManager otpManager = null;
	private WebTopProfileDataProvider profileDataProvider = null;
	
	// <editor-fold defaultstate="collapsed" desc="Start and shutdown">
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		servletContext = sce.getServletContext();
		String path = StringUtils.removeStart(servletContext.getContextPath(), "/");
		if(!StringUtils.isEmpty(path)) appName = path;
		initDC(appName);
		try {
			logger.info("Starting WebTop application [{}]", appName);
			loadProperties();
			mainDataSource = (BasicDataSource)findDataSource(MAIN_DATASOURCE);
			if(mainDataSource == null) throw new IllegalStateException("No data source configured for name [" + MAIN_DATASOURCE + "]");
			checkDatabase();
			loadDomains();
			loadServiceClasses();
			loadProfiles();
			loadThemes();
			uaParser = UADetectorServiceFactory.getResourceModuleParser();
			
			// one program per JVM: a second context (a test) does not take over the first one's place
			if(instance == null) instance = this;
			servletContext.setAttribute(ATTRIBUTE, this);
			
			startGeneralServices();
			logger.info("WebTop application [{}] started", appName);
			
		} catch(RuntimeException ex) {
			logger.error("Unable to start WebTop application", ex);
			throw ex;
		} catch(Exception ex) {
			logger.error("Unable to start WebTop application", ex);
			throw new RuntimeException(ex);
		} finally {
			clearDC();
		}
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		logger.info("Stopping WebTop application [{}]", appName);
		for(WebTopServiceGeneral general : generals) {
			try {
				general.shutdown();
			} catch(Exception ex) {
				logger.error("Error stopping [{}]", general.getClass().getName(), ex);
			}
		}
		generals.clear();
		if(servletContext != null) servletContext.removeAttribute(ATTRIBUTE);
		if(instance == this) instance = null;
		synchronized(dataSources) {
			for(BasicDataSource ds : dataSources.values()) {
				try { ds.close(); } catch(SQLException ex) {}
			}
			dataSources.clear();
		}
	}
	
	private void loadProperties() throws IOException {
		InputStream is = servletContext.getResourceAsStream(PROPERTIES_PATH);
		if(is == null) {
			logger.warn("[{}] not found: data sources come from System properties only", PROPERTIES_PATH);
			return;
		}
		try {
			properties.load(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Runs the creation scripts when any of the main Manifest's initCheckTables is missing. An
	 * existing schema is left as it is.
	 */
	private void checkDatabase() throws Exception {
		String[] tables = new Manifest().getInitCheckTables();
		StringBuilder list = new StringBuilder();
		for(String table : tables) {
			if(list.length() > 0) list.append(",");
			list.append("'").append(StringUtils.replace(table, "'", "''")).append("'");
		}
		String query = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = current_schema() AND table_name IN (" + list + ")";
		
		Connection con = null;
		try {
			con = mainDataSource.getConnection();
			int found = WebTopDb.checkInitialization(con, query);
			if(found >= tables.length) {
				logger.info("Database already initialized");
				return;
			}
			logger.info("Database not initialized: running creation scripts");
			con.setAutoCommit(false);
			try {
				runScript(con, INIT_SCRIPT);
				runScript(con, SEED_SCRIPT);
				con.commit();
			} catch(Exception ex) {
				con.rollback();
				throw ex;
			} finally {
				con.setAutoCommit(true);
			}
			logger.info("Database initialized");
			
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	/**
	 * Reads the script line by line: comment and blank lines are skipped, the other lines are joined
	 * until one ends with ';', and each statement so collected is executed.
	 */
	private void runScript(Connection con, String resource) throws Exception {
		InputStream is = WebTopApp.class.getResourceAsStream(resource);
		if(is == null) throw new IOException("Script not found [" + resource + "]");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		try {
			StringBuilder stmt = new StringBuilder();
			String text = null;
			int n = 0;
			while((text = reader.readLine()) != null) {
				UpgradeLine line = CommentLine.matches(text.trim()) ? new CommentLine(text) : new SqlLine(text);
				if(line instanceof CommentLine) continue;
				if(StringUtils.isBlank(line.getText())) continue;
				if(stmt.length() > 0) stmt.append("\n");
				stmt.append(line.getText());
				if(StringUtils.endsWith(line.getText().trim(), ";")) {
					WebTopDb.executeSql(con, stmt.toString());
					stmt.setLength(0);
					n++;
				}
			}
			if(StringUtils.isNotBlank(stmt.toString())) {
				WebTopDb.executeSql(con, stmt.toString());
				n++;
			}
			logger.info("Script [{}]: {} statements executed", resource, n);
		} finally {
			reader.close();
		}
	}
	
	private void loadDomains() throws Exception {
		Connection con = null;
		try {
			con = getMainConnection();
			for(ODomain od : DomainsDb.selectEnabled(con)) {
				domains.put(od.iddomain, new WebTopDomain(this, od));
			}
			logger.info("{} enabled domains", domains.size());
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	private void loadServiceClasses() throws Exception {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getMainConnection();
			HashMap<String,Boolean> hiddens = new HashMap<>();
			stmt = con.prepareStatement("SELECT name, hidden FROM serviceclasses");
			rs = stmt.executeQuery();
			while(rs.next()) hiddens.put(rs.getString("name"), LangUtils.value(rs.getString("hidden"), false));
			for(OServiceClass osc : WebTopDb.selectServiceClasses(con)) {
				serviceClasses.put(osc.name, new ServiceClass(osc, Boolean.TRUE.equals(hiddens.get(osc.name))));
			}
			logger.info("{} service classes", serviceClasses.size());
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	private void loadProfiles() throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getMainConnection();
			stmt = con.prepareStatement("SELECT security_level, service FROM profiles ORDER BY security_level, orderid");
			rs = stmt.executeQuery();
			while(rs.next()) {
				int level = rs.getInt("security_level");
				ArrayList<String> names = profiles.get(level);
				if(names == null) profiles.put(level, names = new ArrayList<>());
				names.add(rs.getString("service"));
			}
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException ex) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException ex) {}
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	private void loadThemes() {
		themes.add(new WebTopTheme("win", "Win", "gray", new String[]{"blue", "gray"}, 10));
	}
	
	/**
	 * For each service class X, the class X+"General" (if it exists) is the background part of the
	 * service: created once, wta set, initialized; it is stopped at shutdown.
	 */
	private void startGeneralServices() {
		for(ServiceClass sc : serviceClasses.values()) {
			if(StringUtils.isEmpty(sc.classname)) continue;
			Class<?> cls = null;
			try {
				cls = Class.forName(sc.classname + "General");
			} catch(ClassNotFoundException | LinkageError ex) {
				continue;
			}
			if(!WebTopServiceGeneral.class.isAssignableFrom(cls)) continue;
			try {
				WebTopServiceGeneral general = (WebTopServiceGeneral)cls.getDeclaredConstructor().newInstance();
				general.wta = this;
				general.initialize();
				generals.add(general);
				logger.info("Background service [{}] started", cls.getName());
			} catch(Throwable t) {
				logger.error("Unable to start background service [{}]", cls.getName(), t);
			}
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Instance and logging context">
	
	public static WebTopApp getInstance(HttpServletRequest request) {
		return (WebTopApp)request.getServletContext().getAttribute(ATTRIBUTE);
	}
	
	/**
	 * The running application, for wiring that has no request at hand (e.g. the Shiro realm).
	 */
	public static WebTopApp getInstance() {
		return instance;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public static void initDC(String appName) {
		MDC.put(DC_APP, appName);
	}
	
	public static void setSessionDC(String principalName) {
		MDC.put(DC_SESSION, principalName);
	}
	
	public static void setSessionDC(WebTopSession wts) {
		if(wts == null) MDC.remove(DC_SESSION);
		else MDC.put(DC_SESSION, wts.getLoginUsername() + "@" + wts.getLoginDomain());
	}
	
	public static void setServiceDC(String service) {
		MDC.put(DC_SERVICE, service);
	}
	
	public static void unsetServiceDC() {
		MDC.remove(DC_SERVICE);
	}
	
	public static void clearDC() {
		MDC.clear();
	}
	
	public void log(String message, Exception ex) {
		logger.error(message, ex);
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Data sources">
	
	private String getProperty(String key) {
		String value = System.getProperty(key);
		if(value == null) value = properties.getProperty(key);
		// a value ${other.key} takes the value of that key, followed by the rest of the value, e.g.
		// sis.url=${webtop.url} or alteaweb.url=${webtop.url}&currentSchema=alteaweb
		if(value != null && value.startsWith("${") && value.indexOf('}') > 0) value = getProperty(value.substring(2, value.indexOf('}'))) + value.substring(value.indexOf('}') + 1);
		return value;
	}
	
	/**
	 * Returns the data source of that name, built on first request from the name.url, name.user and
	 * name.password keys; null when no URL is configured for the name. NamingException is the
	 * callers' contract from the JNDI lookup it stands for; it is never thrown.
	 */
	public DataSource findDataSource(String name) throws NamingException {
		synchronized(dataSources) {
			BasicDataSource ds = dataSources.get(name);
			if(ds == null) {
				String url = getProperty(name + ".url");
				if(StringUtils.isEmpty(url)) return null;
				ds = new BasicDataSource();
				if(url.startsWith("jdbc:postgresql:")) ds.setDriverClassName("org.postgresql.Driver");
				ds.setUrl(url);
				ds.setUsername(getProperty(name + ".user"));
				ds.setPassword(getProperty(name + ".password"));
				ds.setDefaultAutoCommit(true);
				// one request may hold several connections at once (e.g. a change of user), so the
				// pool is larger than DBCP's default of 8
				ds.setMaxActive(50);
				dataSources.put(name, ds);
			}
			return ds;
		}
	}
	
	/**
	 * An autocommit connection of the "webtop" data source; the caller closes it.
	 */
	public Connection getMainConnection() throws SQLException {
		return mainDataSource.getConnection();
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Settings">
	
	/**
	 * Value of the settings table for the full key ("service.key"); null when absent.
	 */
	public String getMainSetting(String key) {
		Connection con = null;
		try {
			con = getMainConnection();
			OSetting setting = SettingsDb.selectByKey(con, key);
			return (setting == null) ? null : setting.value;
		} catch(Exception ex) {
			logger.error("Error reading setting [{}]", key, ex);
			return null;
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	public String getMainSetting(String service, String key) {
		return getMainSetting(service + "." + key);
	}
	
	/**
	 * Value of the domainsettings table for the domain and the full key ("service.key"); null when
	 * absent.
	 */
	public String getDomainSetting(String iddomain, String key) {
		Connection con = null;
		try {
			con = getMainConnection();
			ODomainSetting setting = DomainSettingsDb.selectByDomainKey(con, iddomain, key);
			return (setting == null) ? null : setting.value;
		} catch(Exception ex) {
			logger.error("Error reading domain setting [{}, {}]", iddomain, key, ex);
			return null;
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	public String getDomainSetting(String iddomain, String service, String key) {
		return getDomainSetting(iddomain, service + "." + key);
	}
	
	public synchronized SettingsManager getSettingsManager() {
		if(settingsManager == null) settingsManager = new SettingsManager(mainDataSource);
		return settingsManager;
	}
	
	public synchronized ServicesManager getServicesManager() {
		if(servicesManager == null) servicesManager = new ServicesManager(this);
		return servicesManager;
	}
	
	public synchronized OTPManager getOTPManager() {
		if(otpManager == null) otpManager = new OTPManager(this);
		return otpManager;
	}
	
	public synchronized WebTopProfileDataProvider getProfileDataProvider() {
		if(profileDataProvider == null) profileDataProvider = new WebTopProfileDataProvider(mainDataSource, getSettingsManager());
		return profileDataProvider;
	}
	
	public AclManager getAclManager() throws AclException {
		return AclFactory.getAclManager(mainDataSource);
	}
	
	/**
	 * Next id for the webtopid cookie, counted in the main setting "main.webtopid.last".
	 */
	public synchronized int getNextWebTopID() {
		Connection con = null;
		try {
			con = getMainConnection();
			OSetting setting = SettingsDb.selectByServiceKey(con, "main", "webtopid.last");
			int next = 1;
			if(setting == null) {
				SettingsDb.insert(con, new OSetting("main", "webtopid.last", String.valueOf(next)));
			} else {
				next = Integer.parseInt(setting.value) + 1;
				SettingsDb.update(con, new OSetting("main", "webtopid.last", String.valueOf(next)));
			}
			return next;
		} catch(Exception ex) {
			logger.error("Error getting next webtop id", ex);
			return -1;
		} finally {
			if(con != null) try { con.close(); } catch(SQLException ex) {}
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Domains, services, manifests, themes">
	
	public WebTopDomain getWebTopDomain(String iddomain) {
		return domains.get(iddomain);
	}
	
	public ArrayList<WebTopApp.Domain> getActiveDomains() {
		ArrayList<WebTopApp.Domain> list = new ArrayList<>();
		for(String iddomain : domains.keySet()) list.add(new Domain(iddomain));
		return list;
	}
	
	ServiceClass getServiceClass(String name) {
		return serviceClasses.get(name);
	}
	
	/**
	 * Names of the services of a profile (security level), in their order; empty if none.
	 */
	public ArrayList<String> getProfileServices(int securityLevel) {
		ArrayList<String> names = profiles.get(securityLevel);
		return (names == null) ? new ArrayList<String>() : new ArrayList<>(names);
	}
	
	/**
	 * A new, not yet initialized instance of the service: a UrlService for a catalogue row with a
	 * url, otherwise an instance of its class.
	 */
	WebTopService createService(ServiceClass sc) throws Exception {
		WebTopService service = null;
		if(!StringUtils.isEmpty(sc.url)) {
			service = new UrlService(sc.url, LangUtils.value(sc.urlauth, false));
		} else {
			service = (WebTopService)Class.forName(sc.classname).getDeclaredConstructor().newInstance();
		}
		service.name = sc.name;
		service.hidden = sc.hidden;
		return service;
	}
	
	/**
	 * The public part of the registered service (reached under /public/name/...): its class when
	 * that is a WebTopPublicService, else what a static getPublicClass() of its class returns
	 * (VFSService); null when the service is not registered or has no public part.
	 */
	public Class<?> getPublicClass(String name) throws Exception {
		ServiceClass sc = serviceClasses.get(name);
		if(sc == null || StringUtils.isEmpty(sc.classname)) return null;
		Class<?> cls = Class.forName(sc.classname);
		if(WebTopPublicService.class.isAssignableFrom(cls)) return cls;
		try {
			return (Class<?>)cls.getMethod("getPublicClass").invoke(null);
		} catch(NoSuchMethodException ex) {
			return null;
		}
	}
	
	/**
	 * The manifest of the service ("main" is com.evvivio.webtop.Manifest, a service's is the Manifest
	 * class in its class's package); a manifest with the default values when there is none.
	 */
	public ServiceManifest getServiceManifest(String serviceId) {
		synchronized(manifests) {
			ServiceManifest manifest = manifests.get(serviceId);
			if(manifest == null) {
				ManifestBase mb = null;
				if("main".equals(serviceId)) {
					mb = new Manifest();
				} else {
					ServiceClass sc = serviceClasses.get(serviceId);
					if(sc != null && !StringUtils.isEmpty(sc.classname)) {
						try {
							Object obj = Class.forName(getPackageName(sc.classname) + ".Manifest").getDeclaredConstructor().newInstance();
							if(obj instanceof ManifestBase) mb = (ManifestBase)obj;
						} catch(Exception | LinkageError ex) {
							logger.debug("No manifest for service [{}]", serviceId);
						}
					}
				}
				manifest = (mb == null) ? new ServiceManifest() : new ServiceManifest(mb);
				manifests.put(serviceId, manifest);
			}
			return manifest;
		}
	}
	
	static String getPackageName(String classname) {
		int ix = classname.lastIndexOf('.');
		return (ix < 0) ? "" : classname.substring(0, ix);
	}
	
	public WebTopTheme getTheme(String name) {
		for(WebTopTheme theme : themes) {
			if(theme.getName().equals(name)) return theme;
		}
		return null;
	}
	
	public ArrayList<WebTopTheme> getThemes() {
		return themes;
	}
	
	public ReadableUserAgent getUserAgentInfo(String userAgent) {
		return uaParser.parse(StringUtils.defaultString(userAgent));
	}
	
	/**
	 * The add-ons url of the domain (domain setting, else main setting "main.addons.url"); null when
	 * there are no add-ons.
	 */
	public String getAddonsUrl(String iddomain) {
		String url = getDomainSetting(iddomain, "main", "addons.url");
		if(url == null) url = getMainSetting("main", "addons.url");
		return url;
	}
	
	public String getContentType(String extension) {
		if(extension == null) return null;
		return java.net.URLConnection.getFileNameMap().getContentTypeFor("file." + extension.toLowerCase());
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Resources">
	
	/**
	 * Looks up a key of the main bundle (com/evvivio/webtop/locale); null when it is missing.
	 */
	public String lookupResource(Locale locale, String key) {
		return lookupBundle("com.evvivio.webtop.locale", locale, key);
	}
	
	public String lookupResource(UserProfile profile, String key) {
		return lookupResource(profile.getLocale(), key);
	}
	
	/**
	 * Looks up a key of the bundle of a service (com/evvivio/webtop/pkg/locale, pkg being the last
	 * part of its class's package); null when it is missing.
	 */
	public String lookupServiceResource(String serviceId, UserProfile profile, String key) {
		if("main".equals(serviceId)) return lookupResource(profile, key);
		ServiceClass sc = serviceClasses.get(serviceId);
		if(sc == null || StringUtils.isEmpty(sc.classname)) return null;
		return lookupBundle(getPackageName(sc.classname) + ".locale", profile.getLocale(), key);
	}
	
	static String lookupBundle(String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale).getString(key);
		} catch(MissingResourceException ex) {
			return null;
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Mail">
	
	/**
	 * A mail session on the SMTP host and port of the main settings mail.smtp.host and
	 * mail.smtp.port.
	 */
	private Session getMailSession() {
		return createMailSession(getMainSetting("mail", "smtp.host"), LangUtils.value(getMainSetting("mail", "smtp.port"), 25));
	}
	
	public static Session createMailSession(String host, int port) {
		Properties props = new Properties();
		props.put("mail.smtp.host", StringUtils.defaultIfEmpty(host, "localhost"));
		props.put("mail.smtp.port", String.valueOf(port));
		return Session.getInstance(props, null);
	}
	
	public void sendTextMessage(String from, String to, String subject, String text) throws Exception {
		MimeMessage msg = new MimeMessage(getMailSession());
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setText(text, "UTF-8");
		msg.setSentDate(new Date());
		Transport.send(msg);
	}
	
	public void sendHtmlMessage(String from, String to, String subject, String html) throws Exception {
		sendHtmlMessage(from, new String[]{to}, null, null, subject, html);
	}
	
	public void sendHtmlMessage(String from, String[] to, String[] cc, String[] bcc, String subject, String html) throws Exception {
		MimeMessage msg = new MimeMessage(getMailSession());
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
		if(cc != null) msg.setRecipients(Message.RecipientType.CC, toAddresses(cc));
		if(bcc != null) msg.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
		msg.setSubject(subject, "UTF-8");
		msg.setText(html, "UTF-8", "html");
		msg.setSentDate(new Date());
		Transport.send(msg);
	}
	
	private static InternetAddress[] toAddresses(String[] addresses) throws Exception {
		InternetAddress[] ias = new InternetAddress[addresses.length];
		for(int i = 0; i < addresses.length; i++) ias[i] = new InternetAddress(addresses[i]);
		return ias;
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Helpers">
	
	/**
	 * Enciphers the value with AES, the key being derived from the salt; Base64 result.
	 */
	public static String cipher(String value, String salt) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Replaces every occurrence of the character with the string.
	 */
	public String replace(String s, char c, String with) {
		return StringUtils.replace(s, String.valueOf(c), with);
	}
	
	/**
	 * Percent-encodes in the user-info part of a VFS uri (scheme://user:password@host/path) the
	 * characters the uri syntax does not allow there, such as an '@' or a '/' in a password.
	 */
	public String sanitizeVfsUri(String uri) {
		if(uri == null) return null;
		uri = uri.trim();
		int ixs = uri.indexOf("://");
		if(ixs < 0) return uri;
		String rest = uri.substring(ixs + 3);
		int ixa = rest.lastIndexOf('@');
		if(ixa < 0) return uri;
		String userinfo = rest.substring(0, ixa);
		int ixc = userinfo.indexOf(':');
		String user = (ixc < 0) ? userinfo : userinfo.substring(0, ixc);
		String password = (ixc < 0) ? null : userinfo.substring(ixc + 1);
		StringBuilder sb = new StringBuilder(uri.substring(0, ixs + 3));
		sb.append(encodeUserInfo(user));
		if(password != null) sb.append(':').append(encodeUserInfo(password));
		sb.append(rest.substring(ixa));
		return sb.toString();
	}
	
	private static String encodeUserInfo(String s) {
		StringBuilder sb = new StringBuilder();
		for(byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char)(b & 0xff);
			boolean allowed = (c < 128) && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=%".indexOf(c) >= 0);
			if(allowed) sb.append(c);
			else sb.append('%').append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
	
	// </editor-fold>
}
