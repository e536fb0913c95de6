/*
 * Supplies fixed identity and setup values for the application by overriding the accessors of
 * ManifestBase, with each getter returning one of the static constants declared here. Callers can
 * read a value through the static field or through an instance.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {
	public static final String version = "4.5.23";
	public static final String buildDate = "05/11/2015";
	public static final String company = "Acme S.r.l.";
	public static final String companyEmail = "contact@acme.example";
	public static final String companyWebSite = "http://www.acme.example";
	public static final String supportEmail = "contact@acme.example";
	public static final String dataSourceName = "webtop";
	public static final String initCheckTables[] = {"upgrade_statements"};
	public String getVersion() { return Manifest.version; }
	public String getBuildDate() { return Manifest.buildDate; }
	public String getCompany() { return Manifest.company; }
	public String getCompanyEmail() { return Manifest.companyEmail; }
	public String getCompanyWebSite() { return Manifest.companyWebSite; }
	public String getSupportEmail() { return Manifest.supportEmail; }
	public String getDataSourceName() { return Manifest.dataSourceName; }
	/**
	 * Returns the same array object each call rather than a copy, so every caller shares its
	 * contents.
	 */
	public String[] getInitCheckTables() {return Manifest.initCheckTables; }
}
