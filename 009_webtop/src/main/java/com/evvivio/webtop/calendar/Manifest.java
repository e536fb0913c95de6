/*
 * Reports fixed descriptive metadata for the calendar module by overriding ManifestBase getters.
 * Each getter returns the same-named static constant, so reading the field and calling the getter
 * give one value.
 */
package com.evvivio.webtop.calendar;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	/**
	 * These compile-time constants are copied into classes that read the fields directly, so
	 * changing one means recompiling those callers; the getters always return this class's current
	 * value.
	 */
	public static final String version = "4.5.36";
	public static final String buildDate = "07/10/2016";
	public static final String company = "Example Vendor";
	public static final String companyEmail = "info@vendor.example";
	public static final String companyWebSite = "http://www.vendor.example";
	public static final String supportEmail = "info@vendor.example";
	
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
