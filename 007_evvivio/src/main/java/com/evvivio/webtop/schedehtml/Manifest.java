package com.evvivio.webtop.schedehtml;

import com.evvivio.webtop.service.ManifestBase;

/**
 * Stores the service information.
 */
public class Manifest extends ManifestBase {
	/**
	 * Fixed service metadata, returned unchanged by the getters below.
	 */
	public static final String version = "4.5.1";
	public static final String buildDate = "10/11/2014";
	
	public static final String company = "Acme S.r.l.";
	public static final String companyEmail = "info@acme.example";
	public static final String companyWebSite = "http://www.acme.example";
	
	public static final String supportEmail = "info@acme.example";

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
	
    /**
     * This and getInitCheckTables throw on every call, so nothing may ask this manifest for them.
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
