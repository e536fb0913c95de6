package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.webtop.setting.SettingsManager;

/**
 * Settings of the "main" service. The domain ones are read by priority (domain, then system).
 */
public class Settings {
	public static final String SERVICE_ID = "main";
	public static final String WHATSNEW_ENABLED = "whatsnew.enabled";
	public static final String OTP_ENABLED = "otp.enabled";
	public static final String OTP_DEVICETRUST_ENABLED = "otp.devicetrust.enabled";
	public static final String DROPBOX_APP_KEY = "dropbox.appkey";
	public static final String DROPBOX_APP_SECRET = "dropbox.appsecret";
	public static final String GOOGLEDRIVE_CLIENT_ID = "googledrive.clientid";
	public static final String GOOGLEDRIVE_CLIENT_SECRET = "googledrive.clientsecret";
	
	/**
	 * On unless set to false.
	 */
	public static boolean getWhatsnewEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, SERVICE_ID, WHATSNEW_ENABLED), true);
	}
	
	/**
	 * Off unless set to true.
	 */
	public static boolean getOTPEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, SERVICE_ID, OTP_ENABLED), false);
	}
	
	/**
	 * On unless set to false.
	 */
	public static boolean getOTPDeviceTrustEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, SERVICE_ID, OTP_DEVICETRUST_ENABLED), true);
	}
	
	public static String getDropboxAppKey(SettingsManager sm) {
		return sm.getServiceSetting(SERVICE_ID, DROPBOX_APP_KEY);
	}
	
	public static String getDropboxAppSecret(SettingsManager sm) {
		return sm.getServiceSetting(SERVICE_ID, DROPBOX_APP_SECRET);
	}
	
	public static String getGoogleDriveClientID(SettingsManager sm) {
		return sm.getServiceSetting(SERVICE_ID, GOOGLEDRIVE_CLIENT_ID);
	}
	
	public static String getGoogleDriveClientSecret(SettingsManager sm) {
		return sm.getServiceSetting(SERVICE_ID, GOOGLEDRIVE_CLIENT_SECRET);
	}
}
