package com.evvivio.webtop;

import com.evvivio.security.acl.Principal;
import com.evvivio.webtop.setting.SettingsManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The WebTop side of an HTTP session (kept as an HttpSession attribute): built at the first
 * request after login from the principal "login@iddomain", it holds the Environment, the security
 * token, the services of the user's profile, properties and the administrator flags of the login.
 * Its services are cleaned up when the HTTP session ends (WebTopSessionListener).
 */
public class WebTopSession {
	
	public static final String ATTRIBUTE = "com.evvivio.webtop.WebTopSession";
	private static final SecureRandom random = new SecureRandom();
	
	private WebTopApp wta = null;
	private String loginUsername = null;
	private String loginDomain = null;
	private String securityToken = null;
	private boolean administrator = false;
	private boolean adminAll = false;
	private Environment environment = null;
	private ArrayList<WebTopService> services = new ArrayList<>();
	private HashMap<String,WebTopPublicService> publicServices = new HashMap<>();
	private final HashMap<String,Object> properties = new HashMap<>();
	private final HashMap<String,HashMap<String,HashMap<String,String>>> serviceStore = new HashMap<>();
	private boolean started = false;
	
	/**
	 * The session of the request, built for the logged-in user when there is none yet; null
	 * without a logged-in user.
	 */
	public static WebTopSession getInstance(HttpServletRequest request) {
		HttpSession session = request.getSession();
		synchronized(session) {
			WebTopSession wts = (WebTopSession)session.getAttribute(ATTRIBUTE);
			if(wts == null) {
				java.security.Principal principal = request.getUserPrincipal();
				if(principal == null) return null;
				try {
					wts = new WebTopSession(WebTopApp.getInstance(request), principal.getName(), request.getHeader("User-Agent"));
				} catch(RuntimeException ex) {
					throw ex;
				} catch(Exception ex) {
					throw new RuntimeException("Unable to build the session of [" + principal.getName() + "]", ex);
				}
				session.setAttribute(ATTRIBUTE, wts);
			}
			return wts;
		}
	}
	
	WebTopSession(WebTopApp wta, String principalName, String userAgent) throws Exception {
		this.wta = wta;
		int ix = principalName.lastIndexOf('@');
		loginUsername = (ix < 0) ? principalName : principalName.substring(0, ix);
		loginDomain = (ix < 0) ? "" : principalName.substring(ix + 1);
		securityToken = new BigInteger(130, random).toString(32);
		
		UserProfile profile = new UserProfile(wta, loginDomain, loginUsername, null);
		administrator = profile.isAdministrator();
		adminAll = administrator && "admin".equals(loginUsername);
		
		environment = new Environment();
		environment.setWebTopApp(wta);
		environment.setWebTopSession(this);
		environment.setUserProfile(profile);
		environment.setUserAgent(userAgent);
		createServices();
		WebTopApp.logger.info("Session of [{}] started: {} services", principalName, services.size());
	}
	
	/**
	 * Creates and initializes the services of the profile; a class that doesn't load is skipped,
	 * a service whose initialize fails stays but is not ok. A registered class that is itself a
	 * WebTopPublicService (drm) is created and initialized as the session's public part of that
	 * service (getPublicService).
	 */
	private void createServices() {
		ArrayList<WebTopService> list = new ArrayList<>();
		HashMap<String,WebTopPublicService> publics = new HashMap<>();
		for(String name : wta.getProfileServices(environment.getUserProfile().getSecurityLevel())) {
			ServiceClass sc = wta.getServiceClass(name);
			if(sc == null) {
				WebTopApp.logger.error("Service [{}] is not in the service catalogue", name);
				continue;
			}
			WebTopService service = null;
			try {
				if((sc.url == null || sc.url.isEmpty()) && WebTopPublicService.class.isAssignableFrom(Class.forName(sc.classname))) {
					WebTopPublicService ps = (WebTopPublicService)Class.forName(sc.classname).getDeclaredConstructor().newInstance();
					ps.initialize(environment);
					publics.put(name, ps);
					continue;
				}
				service = wta.createService(sc);
			} catch(Throwable t) {
				WebTopApp.logger.error("Unable to load service [{}] class [{}]: {}", name, sc.classname, t.toString());
				continue;
			}
			try {
				service.initialize(environment);
				service.ok = true;
			} catch(Throwable t) {
				WebTopApp.logger.error("Unable to initialize service [{}]", name, t);
			}
			list.add(service);
		}
		services = list;
		publicServices = publics;
	}
	
	/**
	 * Cleans up the services (at the end of the session or before a change of user).
	 */
	public void cleanup() {
		for(WebTopService service : services) {
			try {
				service.cleanup();
			} catch(Throwable t) {
				WebTopApp.logger.error("Error cleaning up service [{}]", service.getName(), t);
			}
		}
		for(WebTopPublicService service : publicServices.values()) {
			try {
				service.cleanup();
			} catch(Throwable t) {
				WebTopApp.logger.error("Error cleaning up public service [{}]", service.getClass().getName(), t);
			}
		}
	}
	
	/**
	 * Rebuilds the profile and the services for another user (the principal carries its
	 * credential); the login, its administrator flags and the security token stay.
	 */
	public synchronized void changeUser(Principal principal) throws Exception {
		String name = principal.getName();
		int ix = name.lastIndexOf('@');
		String login = (ix < 0) ? name : name.substring(0, ix);
		String iddomain = (ix < 0) ? principal.getAuthenticationDomain().getIDDomain() : name.substring(ix + 1);
		UserProfile profile = new UserProfile(wta, iddomain, login, principal);
		cleanup();
		environment.setUserProfile(profile);
		createServices();
		WebTopApp.logger.info("Session of [{}@{}] changed to user [{}]", loginUsername, loginDomain, name);
	}
	
	/**
	 * Refreshes the environment from the request (user agent).
	 */
	public void checkEnvironment(HttpServletRequest request) {
		environment.setUserAgent(request.getHeader("User-Agent"));
	}
	
	public Environment getEnvironment() {
		return environment;
	}
	
	public String getSecurityToken() {
		return securityToken;
	}
	
	public String getLoginUsername() {
		return loginUsername;
	}
	
	public String getLoginDomain() {
		return loginDomain;
	}
	
	public Locale getLocale() {
		return environment.getUserProfile().getLocale();
	}
	
	/**
	 * The login is an administrator (users.isadmin 'Y'); it stays so after a change of user.
	 */
	public boolean isAdministrator() {
		return administrator;
	}
	
	/**
	 * The login is the administrator "admin", administrator of all domains.
	 */
	public boolean isAdminAll() {
		return adminAll;
	}
	
	/**
	 * True until the desktop page has been started (setWebTopID) for this session.
	 */
	public boolean isNew() {
		return !started;
	}
	
	public ArrayList<WebTopService> getServices() {
		return services;
	}
	
	public WebTopService getServiceByName(String name) {
		for(WebTopService service : services) {
			if(service.getName().equals(name)) return service;
		}
		return null;
	}
	
	/**
	 * The session's instance of a registered service class that is a WebTopPublicService; null
	 * when the profile has no such service of that name.
	 */
	public WebTopPublicService getPublicService(String name) {
		return publicServices.get(name);
	}
	
	public int getNextWebTopID() {
		return wta.getNextWebTopID();
	}
	
	public void setWebTopID(int webtopId) {
		started = true;
	}
	
	// <editor-fold defaultstate="collapsed" desc="Properties and stores">
	
	public boolean hasProperty(String key) {
		synchronized(properties) {
			return properties.containsKey(key);
		}
	}
	
	public Object getProperty(String key) {
		synchronized(properties) {
			return properties.get(key);
		}
	}
	
	public void setProperty(String key, Object value) {
		synchronized(properties) {
			properties.put(key, value);
		}
	}
	
	public void clearProperty(String key) {
		synchronized(properties) {
			properties.remove(key);
		}
	}
	
	/**
	 * Data auto-saved by the service (context -> key -> value); null when there is none.
	 */
	public HashMap<String,HashMap<String,String>> getAutoSaveData(String service) {
		synchronized(serviceStore) {
			return serviceStore.get(service);
		}
	}
	
	public void deleteAutoSaveData(String service) {
		synchronized(serviceStore) {
			serviceStore.remove(service);
		}
	}
	
	public void setServiceStoreEntry(String service, String context, String key, String value) {
		synchronized(serviceStore) {
			HashMap<String,HashMap<String,String>> contexts = serviceStore.get(service);
			if(contexts == null) serviceStore.put(service, contexts = new HashMap<>());
			HashMap<String,String> entries = contexts.get(context);
			if(entries == null) contexts.put(context, entries = new HashMap<>());
			entries.put(key, value);
		}
	}
	
	/**
	 * The user's setting of the service, else the domain's, else the system's, else the default.
	 */
	public String getServiceSetting(String service, String key, String defaultValue) {
		UserProfile profile = environment.getUserProfile();
		SettingsManager sm = wta.getSettingsManager();
		String value = sm.getUserSetting(profile, service, key);
		if(value == null) value = sm.getServiceSettingByPriority(profile.getIDDomain(), service, key);
		return (value == null) ? defaultValue : value;
	}
	
	// </editor-fold>
	
	@Override
	public String toString() {
		return loginUsername + "@" + loginDomain + " [" + environment.getUserProfile().getUser() + "@" + environment.getUserProfile().getIDDomain() + "]";
	}
}
