package com.evvivio.webtop.servlet;

import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.MainLocaleKey;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * The login page (template login.html). The form posts username (login@iddomain) and password
 * back here, where Shiro's form authentication checks them: on success it redirects to the page
 * asked for (or Start), on failure it sets the request attribute shiroLoginFailure and lets the
 * request through to this servlet, which shows the page again with a message. Start forwards here
 * with loginFailure=maintenance when the application is in maintenance.
 */
@SuppressWarnings("serial")
public class Login extends HttpServlet {
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebTopApp wta = WebTopApp.getInstance(request);
		Locale locale = request.getLocale();
		
		InputStream is = this.getClass().getResourceAsStream("login.html");
		TextTemplate tt = new TextTemplate(is);
		ServletsHelper.fillPageVars(tt, wta);
		
		String message = "";
		if("maintenance".equals(request.getAttribute("loginFailure"))) {
			message = wta.lookupResource(locale, MainLocaleKey.LOGIN_ERROR_MAINTENANCE);
		} else if(request.getAttribute("shiroLoginFailure") != null) {
			message = wta.lookupResource(locale, MainLocaleKey.LOGIN_ERROR_FAILURE);
		}
		tt.setVar("message", StringUtils.defaultString(message));
		tt.setVar("title", StringUtils.defaultString(wta.lookupResource(locale, "login.title")));
		tt.setVar("usernamelabel", StringUtils.defaultString(wta.lookupResource(locale, "login.username")));
		tt.setVar("passwordlabel", StringUtils.defaultString(wta.lookupResource(locale, "login.password")));
		tt.setVar("submitlabel", StringUtils.defaultString(wta.lookupResource(locale, "login.submit")));
		tt.setVar("username", StringUtils.defaultString(Utils.htmlescape(request.getParameter("username"))));
		
		ServletUtils.setHtmlContentType(response);
		PrintWriter out = response.getWriter();
		out.print(tt.parseTetmplate());
		out.close();
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	@Override
	public String getServletInfo() {
		return "Login";
	}
}
