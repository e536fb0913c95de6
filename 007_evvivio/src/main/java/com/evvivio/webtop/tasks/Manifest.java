/*
 * Supplies fixed module details (version, build date and vendor contact data) to code that works
 * through ManifestBase, with each getter returning the matching public static constant declared
 * here.
 */
package com.evvivio.webtop.tasks;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
    
    /**
     * Public static so callers can read the values without an instance; the getters below expose
     * the same values to code that only holds a ManifestBase reference.
     */
    public static final String version = "4.5.3";
    public static final String buildDate = "27/10/2015";
    public static final String company = "Example Vendor Ltd.";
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
