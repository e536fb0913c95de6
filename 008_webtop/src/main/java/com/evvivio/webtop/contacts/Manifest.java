/*
 * Supplies the contacts module's fixed descriptive metadata to code that works through
 * ManifestBase. The version, build date and vendor contact getters each return one of the public
 * static constants declared here, so callers can read the values statically or through a
 * ManifestBase reference.
 */
package com.evvivio.webtop.contacts;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	/**
	 * Being compile-time constants, these values are inlined into classes that read them directly,
	 * which must be recompiled after any change.
	 */
	public static final String version="4.5.19";
	public static final String buildDate="11/05/2016";
	public static final String company="Example Vendor";
	public static final String companyEmail="info@vendor.example";
	public static final String companyWebSite="http://www.vendor.example";
	public static final String supportEmail="info@vendor.example";

	@Override
	public String getVersion(){
		return version;
	}

	@Override
	public String getBuildDate(){
		return buildDate;
	}

	@Override
	public String getCompany(){
		return company;
	}

	@Override
	public String getCompanyEmail(){
		return companyEmail;
	}

	@Override
	public String getCompanyWebSite(){
		return companyWebSite;
	}

	@Override
	public String getSupportEmail(){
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
