package com.evvivio.webtop.service;

/**
 * Manifest for WebTop services.
 */
public abstract class ManifestBase {
	
	/**
	 * Returns the version.
	 * @return the version
	 */
	abstract public String getVersion();
	
	/**
	 * Returns the build date.
	 * @return The build date
	 */
	abstract public String getBuildDate();
	
	/**
	 * Returns the company name.
	 * @return The company name
	 */
	abstract public String getCompany();
	
	/**
	 * Returns the company email.
	 * @return The company email
	 */
	abstract public String getCompanyEmail();
	
	/**
	 * Returns the company web site url.
	 * @return The company web site url
	 */
	abstract public String getCompanyWebSite();
	
	/**
	 * Returns the support email.
	 * @return The support email
	 */
	abstract public String getSupportEmail();
	
	/**
	 * Returns the datasource name.
	 * @return The datasource name
	 */
	abstract public String getDataSourceName();
	
	/**
	 * Returns the list of the service tables to be checked at initialization.
	 * @return The list of tables
	 */
	abstract public String[] getInitCheckTables();
}
