/*
 * Supplies fixed version, build date and vendor contact values to the ManifestBase contract by
 * returning its static constants.
 */
package com.evvivio.webtop.ilpronto;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
    /**
     * Public constants, so these values can be read without an instance as well as through the
     * overridden getters.
     */
    public static final String version="4.5.0";
    public static final String buildDate="28/11/2014";
    public static final String company="Example Vendor S.r.l.";
    public static final String companyEmail="contact@vendor.example";
    public static final String companyWebSite="http://www.vendor.example";
    public static final String supportEmail="contact@vendor.example";
    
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
