package com.evvivio.webtop.drm;

import com.evvivio.webtop.service.ManifestBase;

/**
 * Service-specific manifest information
 */
public class Manifest extends ManifestBase {
    
    /**
     * These constants are returned unchanged by the getters below.
     */
    public static final String version = "4.7.0";
    public static final String buildDate = "07/05/2015";
    public static final String company = "Example Company";
    public static final String companyEmail = "info@company.example";
    public static final String companyWebSite = "http://www.company.example";
    public static final String supportEmail = "info@company.example";

    /**
     * @return the service version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the build date
     */
    public String getBuildDate() {
        return buildDate;
    }

    /**
     * @return the company name
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return the company e-mail
     */
    public String getCompanyEmail() {
        return companyEmail;
    }

    /**
     * @return the company web site
     */
    public String getCompanyWebSite() {
        return companyWebSite;
    }

    /**
     * @return the support e-mail
     */
    public String getSupportEmail() {
        return supportEmail;
    }

    /**
     * Not supported
     */
    @Override
    public String getDataSourceName() {
        // Always throws UnsupportedOperationException, so callers must not ask this manifest for a
        // data source name.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not supported
     */
    @Override
    public String[] getInitCheckTables() {
        // Always throws UnsupportedOperationException, so no table check list is available at
        // initialization.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
