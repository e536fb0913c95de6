/*
 * Each lookup or write opens its own connection from mainDataSource and closes it in finally, so
 * no connection outlives a call. Every exception is caught and logged: reads then return null,
 * just as for a missing row, and writes return normally. The UserProfile overloads take the domain
 * from getIDDomain and the user from getUser, then forward to the string versions that do the
 * database work.
 */
package com.evvivio.webtop.setting;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.bol.OServiceSetting;
import com.evvivio.webtop.dal.DomainSettingsDb;
import com.evvivio.webtop.dal.ServiceSettingsDb;
import com.evvivio.webtop.dal.SettingsDb;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings at three levels, each keyed by service and key: system (settings table), domain
 * (domainsettings) and user (service_settings). A lookup "by priority" takes the most specific
 * level that has a value. A missing setting, and a failed read, give null; failures are logged.
 */
public class SettingsManager implements IServiceSettingReader {
	static final Logger logger = LoggerFactory.getLogger(SettingsManager.class);
	
	private DataSource mainDataSource;
	
	public SettingsManager(DataSource mainDataSource) {
		this.mainDataSource = mainDataSource;
	}
	
	/**
	 * System setting.
	 */
	@Override
	public String getServiceSetting(String service, String key) {
		Connection con = null;
		
		try {
			// con stays null until this succeeds, so the finally block also runs when no
			// connection can be had.
			con = mainDataSource.getConnection();
			OSetting item = SettingsDb.selectByServiceKey(con, service, key);
			// A row whose value is null also yields null.
			return (item != null) ? item.value : null;
			
		} catch(Exception ex) {
			logger.error("Error reading setting [{}.{}]", service, key, ex);
			return null;
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Domain setting.
	 */
	@Override
	public String getServiceSetting(String domain, String service, String key) {
		Connection con = null;
		
		try {
			con = mainDataSource.getConnection();
			ODomainSetting item = DomainSettingsDb.selectByDomainServiceKey(con, domain, service, key);
			return (item != null) ? item.value : null;
			
		} catch(Exception ex) {
			logger.error("Error reading domain setting [{}, {}.{}]", domain, service, key, ex);
			return null;
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Without a domain only the system level remains.
	 */
	@Override
	public String getServiceSettingByPriority(String service, String key) {
		return getServiceSetting(service, key);
	}
	
	/**
	 * Domain setting, else system setting.
	 */
	@Override
	public String getServiceSettingByPriority(String domain, String service, String key) {
		// Only null falls through: a domain row holding an empty string returns "" and hides the
		// system value.
		String value = getServiceSetting(domain, service, key);
		if(value == null) value = getServiceSetting(service, key);
		return value;
	}
	
	public String getUserSetting(UserProfile profile, String service, String key) {
		// The string overload takes the user after the service, unlike this one.
		return getUserSetting(profile.getIDDomain(), service, profile.getUser(), key);
	}
	
	public String getUserSetting(String domain, String service, String user, String key) {
		Connection con = null;
		
		try {
			con = mainDataSource.getConnection();
			OServiceSetting item = ServiceSettingsDb.selectByDomainServiceLoginSetting(con, domain, service, user, key);
			return (item != null) ? item.value : null;
			
		} catch(Exception ex) {
			logger.error("Error reading user setting [{}, {}, {}.{}]", domain, user, service, key, ex);
			return null;
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	public void setUserSetting(UserProfile profile, String service, String key, String value) {
		setUserSetting(profile.getIDDomain(), service, profile.getUser(), key, value);
	}
	
	public void setUserSetting(UserProfile profile, String service, String key, Boolean value) {
		// Null is passed on as null, not as the text "null" that String.valueOf would give;
		// Boolean.TRUE is stored as "true".
		setUserSetting(profile.getIDDomain(), service, profile.getUser(), key, (value != null) ? String.valueOf(value) : null);
	}
	
	public void setUserSetting(UserProfile profile, String service, String key, Integer value) {
		// An Integer of 5 is stored as "5", with null handled as in the Boolean overload.
		setUserSetting(profile.getIDDomain(), service, profile.getUser(), key, (value != null) ? String.valueOf(value) : null);
	}
	
	/**
	 * Updates the user's row, or inserts it when there is none yet.
	 */
	public void setUserSetting(String domain, String service, String user, String key, String value) {
		Connection con = null;
		
		try {
			con = mainDataSource.getConnection();
			OServiceSetting item = new OServiceSetting(domain, service, user, key);
			item.value = value;
			// Update first and insert only when no row changed: the first save of a key updates 0
			// rows and inserts it, later saves update 1 row and skip the insert.
			if(ServiceSettingsDb.update(con, item) == 0) ServiceSettingsDb.insert(con, item);
			
		} catch(Exception ex) {
			// The caller gets no sign of the failure; the value is simply not stored.
			logger.error("Error writing user setting [{}, {}, {}.{}]", domain, user, service, key, ex);
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
}
