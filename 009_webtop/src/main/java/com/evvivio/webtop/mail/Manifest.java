/*
 * Supplies fixed identifying metadata for the mail module. Each getter returns one of the public
 * constants, so the field and the method give the same value. The two overridden lookups throw
 * UnsupportedOperationException on every call.
 */
package com.evvivio.webtop.mail;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
    /**
     * These are compile-time constants, so classes that read the fields directly get the values
     * copied in when they are compiled.
     */
    public static final String version="4.5.29";
    public static final String buildDate="07/10/2016";
    
    public static final String company="Acme Software";
    public static final String companyEmail="info@acme.example";
    public static final String companyWebSite="http://www.acme.example";
    public static final String supportEmail="info@acme.example";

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
     * Any caller of this or the next override must handle the exception.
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
