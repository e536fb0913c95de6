/*
 * Feeds fixed release details to ManifestBase by returning static final strings, so every instance
 * reports the same values.
 */
package com.evvivio.webtop.calendar;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {

	/**
	 * These compile-time constants are inlined into any class that reads them directly; after
	 * editing one, rebuild those readers or they keep the old text.
	 */
	public static final String version = "4.5.17";
	public static final String buildDate = "27/10/2015";
	public static final String company = "Acme Software";
	public static final String companyEmail = "info@vendor.example";
	public static final String companyWebSite = "http://www.vendor.example";
	public static final String supportEmail = "info@vendor.example";

	/**
	 * Reads the shared static field, not per-instance data.
	 */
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
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getInitCheckTables() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
