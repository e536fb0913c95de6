/*
 * Supplies fixed product metadata (version, build date and contact details) to the ManifestBase
 * contract, with each getter returning its matching static constant; the data-source and
 * table-check queries throw instead of returning a value.
 */
package com.evvivio.webtop.mail;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	/**
	 * Read directly as a constant or through getVersion; both give the same value.
	 */
	public static final String version = "4.5.26";
	public static final String buildDate = "11/04/2016";

	public static final String company = "Example Company";
	public static final String companyEmail = "info@company.example";
	public static final String companyWebSite = "http://www.company.example";
	public static final String supportEmail = "info@company.example";
	
	public String getVersion() {
		return version;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getCompany() {
		return company;
	}

	public String getCompanyEmail() {
		return companyEmail;
	}

	public String getCompanyWebSite() {
		return companyWebSite;
	}

	public String getSupportEmail() {
		return supportEmail;
	}
	
	/**
	 * Any call throws UnsupportedOperationException.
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
