/*
 * Supplies fixed descriptive metadata for this module by overriding the base manifest's getters;
 * the six descriptive getters each return one of the public constants below, while the data source
 * and init-check table getters throw UnsupportedOperationException.
 */
package com.evvivio.webtop.contacts;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	/**
	 * Static, so callers can read these values without an instance.
	 */
	public static final String version = "4.5.6";
	public static final String buildDate = "27/10/2015";
	public static final String company = "Acme Software Ltd.";
	public static final String companyEmail = "info@acme.example";
	public static final String companyWebSite = "http://www.acme.example";
	public static final String supportEmail = "info@acme.example";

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

	/**
	 * Throws on every call rather than returning null.
	 */
	@Override
	public String getDataSourceName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getInitCheckTables() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
