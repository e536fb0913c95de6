/*
 * Overrides the ManifestBase getters so that each returns one of the public static constants
 * declared here. Callers that have no Manifest instance can read the same values directly from the
 * class.
 */
package com.evvivio.webtop.newsletter;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {

	/**
	 * These strings are static and final, and each matching getter returns its constant unchanged.
	 * Changing a value here therefore changes both the field read and the getter result.
	 */
	public static final String version = "4.7.0";
	public static final String buildDate = "22/10/2015";
        public static final String company = "Example Vendor";
        public static final String companyEmail = "info@vendor.example";
        public static final String companyWebSite = "http://www.vendor.example";
        public static final String supportEmail = "info@vendor.example";
                                
        public String getVersion(){
            return version;
        }
        public String getBuildDate(){
            return buildDate;
        }
        public String getCompany(){
            return company;
        }
        public String getCompanyEmail(){
            return companyEmail;
        }
        public String getCompanyWebSite(){
            return companyWebSite;
        }
        public String getSupportEmail(){
            return supportEmail;
        }
        public String getDataSourceName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        public String[] getInitCheckTables() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
}
