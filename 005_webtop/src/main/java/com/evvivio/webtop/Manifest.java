/*
 * Supplies the core module's fixed metadata through ManifestBase: version, build date, vendor
 * contacts, data source name and the list of init-check tables. Each override returns the matching
 * constant, which ServiceManifest then copies field by field.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	public static final String version = "4.5.21";
	public static final String buildDate = "27/10/2015";
	public static final String company = "Example Company";
	public static final String companyEmail = "info@company.example";
	public static final String companyWebSite = "http://www.company.example";
	public static final String supportEmail = "info@company.example";
	
	public static final String dataSourceName = "webtop";
	
	/**
	 * The same array instance is returned on every call, so a caller that changes its contents
	 * alters what later callers see.
	 */
	public static final String[] initCheckTables = new String[]{
		 "upgrade_statements"
	};
	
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
		return initCheckTables;
	}
	
}
