/*
 * Supplies fixed version, build date and contact details by overriding the ManifestBase getters.
 * Each of these getters returns one of the public constants declared below, so callers can read
 * the values statically or through a ManifestBase reference.
 */
package com.evvivio.webtop.tasks;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	public static final String version = "4.5.6";
	/**
	 * The build date is a plain day/month/year string and is never parsed into a date type.
	 */
	public static final String buildDate = "22/09/2016";
	public static final String company = "Acme Software";
	public static final String companyEmail = "contact@acme-software.example";
	public static final String companyWebSite = "http://www.acme-software.example";
	/**
	 * The support address is its own constant, separate from companyEmail, so either can change
	 * without the other.
	 */
	public static final String supportEmail = "contact@acme-software.example";
	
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
	public String getDataSourceName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getInitCheckTables() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getSupportEmail() {
		return supportEmail;
	}
}
