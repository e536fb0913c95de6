/*
 * Reports this module's fixed version, build date and vendor contact strings by returning the
 * public static constants declared below, which is how it fills the ManifestBase accessors.
 */
package com.evvivio.webtop.vfs;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	/**
	 * The constants are public and static, so callers can read them without an instance, and each
	 * getter returns its matching constant.
	 */
	public static final String version="4.5.6";
	public static final String buildDate="24/02/2016";
	public static final String company="Example Vendor";
	public static final String companyEmail="info@vendor.example";
	public static final String companyWebSite="http://www.vendor.example";
	public static final String supportEmail="info@vendor.example";
	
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

	@Override
	public String getDataSourceName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getInitCheckTables() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
