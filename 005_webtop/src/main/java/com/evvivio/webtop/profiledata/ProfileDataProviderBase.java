package com.evvivio.webtop.profiledata;

import com.evvivio.webtop.setting.IServiceSettingReader;

import javax.sql.DataSource;

/**
 * Reads and writes the personal data of a user's profile, keyed by the user id.
 */
public abstract class ProfileDataProviderBase {
	protected DataSource mainDataSource;
	protected IServiceSettingReader settingsManager;
	
	public ProfileDataProviderBase(DataSource mainDataSource, IServiceSettingReader settingsManager) {
		this.mainDataSource = mainDataSource;
		this.settingsManager = settingsManager;
	}
	
	/**
	 * Returns null when the user has no data.
	 */
	public abstract ProfilePersonalInfo getPersonalInfo(String userId);
	
	/**
	 * Returns true when the data was written.
	 */
	public abstract boolean setPersonalInfo(String userId, ProfilePersonalInfo personalInfo);
}
