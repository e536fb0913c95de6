/*
 * Supplies fixed application metadata to the shared base type: each getter override returns one of
 * the static constants below, so callers working through the base type get this version, build
 * date, contact details, data source name and table list.
 */
package com.evvivio.webtop;

import com.evvivio.webtop.service.ManifestBase;

public class Manifest extends ManifestBase {

	static public final String version="4.5.34";
	static public final String buildDate="24/03/2016";
	static public final String company="Example Company";
	static public final String companyEmail="info@vendor.example";
	static public final String companyWebSite="http://www.vendor.example";
	static public final String supportEmail="info@vendor.example";
	static public final String dataSourceName="webtop";

	/**
	 * Table names that getInitCheckTables hands out; the method returns this array itself, so a
	 * caller that writes into it changes the shared static value.
	 */
	static public final String[] initCheckTables=new String[] { "upgrade_statements" };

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
		return dataSourceName;
	}

	@Override
	public String[] getInitCheckTables() {
		return initCheckTables;
	}
}
