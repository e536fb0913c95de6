/*
 * Supplies fixed product metadata by overriding the accessors of ManifestBase, each returning one
 * of the public static constants declared here. Code holding a ManifestBase reference gets these
 * values through the getters, while the constants can also be read directly without an instance.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	public static final String version = "4.5.42";
	public static final String buildDate = "28/09/2016";
	public static final String company = "Acme Software";
	public static final String companyEmail = "info@acme-software.example";
	public static final String companyWebSite = "http://www.acme-software.example";
	public static final String supportEmail = "info@acme-software.example";
	public static final String dataSourceName = "webtop";
	/**
	 * Holds a single table name; the array is mutable.
	 */
	public static final String[] initCheckTables = new String[]{"upgrade_statements"};

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getBuildDate() {
		return buildDate;
	}
	
	@Override
	public String getCompany() {
		return company;
	}

	@Override
	public String getCompanyEmail() {
		return companyEmail;
	}

	@Override
	public String getCompanyWebSite() {
		return companyWebSite;
	}

	@Override
	public String getSupportEmail() {
		return supportEmail;
	}
	
	@Override
	public String getDataSourceName() {
		return dataSourceName;
	}
	
	@Override
	public String[] getInitCheckTables() {
		// Returns the shared static array itself rather than a copy, so a caller that writes into
		// it changes what every later caller sees.
		return initCheckTables;
	}
}
