/*
 * Exposes fixed descriptive values, such as a version and contact details, through instance
 * getters that each return the matching public static constant, so the same values can be read
 * statically or through a ManifestBase reference.
 */
package com.evvivio.webtop.tasks;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase  {

	/**
	 * These static final String fields are compile-time constants, so code that reads them
	 * directly gets the value inlined when that code is compiled.
	 */
	public static final String version = "4.5.5";
    public static final String buildDate = "10/03/2016";
    public static final String company = "Vendor Software S.r.l.";
    public static final String companyEmail = "info@vendor.example";
    public static final String companyWebSite = "http://www.vendor.example";
    public static final String supportEmail = "info@vendor.example";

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

    public String getDataSourceName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String[] getInitCheckTables() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
