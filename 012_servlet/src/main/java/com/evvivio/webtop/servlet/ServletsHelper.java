package com.evvivio.webtop.servlet;

import com.evvivio.webtop.ServiceManifest;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.util.TextTemplate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the page servlets (Login, Start).
 */
public class ServletsHelper {
	
	/**
	 * Sets the variables every page has: appname and the version, build date and company of the
	 * main manifest (webtopversion, webtopbuild, webtopcompany, webtopcompanysite).
	 */
	public static void fillPageVars(TextTemplate tt, WebTopApp wta) {
		ServiceManifest manifest = wta.getServiceManifest("main");
		tt.setVar("appname", wta.getAppName());
		tt.setVar("webtopversion", manifest.getVersion().toString());
		tt.setVar("webtopbuild", StringUtils.defaultString(manifest.getBuildDate()));
		tt.setVar("webtopcompany", StringUtils.defaultString(manifest.getCompany()));
		tt.setVar("webtopcompanysite", StringUtils.defaultString(manifest.getCompanyWebSite()));
	}
	
	/**
	 * Sets the variables about the system: javaversion, javavendor, osname, osversion, osarch.
	 */
	public static void fillSystemInfoVars(TextTemplate tt, WebTopApp wta) {
		tt.setVar("javaversion", System.getProperty("java.version"));
		tt.setVar("javavendor", System.getProperty("java.vendor"));
		tt.setVar("osname", System.getProperty("os.name"));
		tt.setVar("osversion", System.getProperty("os.version"));
		tt.setVar("osarch", System.getProperty("os.arch"));
	}
	
	/**
	 * The id of the request's HTTP session; null when there is none.
	 */
	public static String getSessionID(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return (session == null) ? null : session.getId();
	}
}
