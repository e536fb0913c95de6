/*
 * Holds one service's manifest data in public mutable fields, either left at their defaults or
 * copied from a ManifestBase. Neither constructor fills oldVersion; it is set afterwards through
 * setOldVersion.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.service.ManifestBase;
import com.evvivio.webtop.service.Version;

public final class ServiceManifest {
	
	public Version version = new Version();
	public Version oldVersion = new Version();
	public String buildDate = null;
	public String company = "Unknown Company";
	public String companyEmail = "info@company.example";
	public String companyWebSite = "http://www.company.example";
	public String supportEmail = "info@company.example";
	public String dataSourceName = null;
	/**
	 * buildDate, dataSourceName and initCheckTables stay null unless a manifest supplies them.
	 */
	public String[] initCheckTables = null;
	
	public ServiceManifest() {
	}
	
	/**
	 * Each getter runs in its own try block, so a getter that throws keeps that field's default
	 * while the remaining fields still copy. A version string that makes the Version constructor
	 * throw leaves the default Version in place.
	 */
	public ServiceManifest(ManifestBase manifest) {
		
		try {
			this.version = new Version(manifest.getVersion());
		} catch(Exception ex) {}
		try {this.buildDate = manifest.getBuildDate();} catch(Exception ex) {}
		try {this.company = manifest.getCompany();} catch(Exception ex) {}
		try {this.companyEmail = manifest.getCompanyEmail();} catch(Exception ex) {}
		try {this.companyWebSite = manifest.getCompanyWebSite();} catch(Exception ex) {}
		try {this.supportEmail = manifest.getSupportEmail();} catch(Exception ex) {}
		try {this.dataSourceName = manifest.getDataSourceName();} catch(Exception ex) {}
		try {this.initCheckTables = manifest.getInitCheckTables();} catch(Exception ex) {}
	}

    public Version getVersion() {
        return version;
    }

    public Version getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(Version version) {
        this.oldVersion = version;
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
        return dataSourceName;
    }

    public String[] getInitCheckTables() {
        return initCheckTables;
    }
}
