package com.evvivio.webtop.servlet;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopPublicService;
import com.evvivio.webtop.WebTopSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * The public parts of the services, mapped at /public/*: /public/service/rest calls
 * processDefaultAction(rest, request, response) of the service's public part
 * (WebTopApp.getPublicClass). One initialized instance is used per HTTP session: for a logged-in
 * user whose profile holds a registered class that is itself a WebTopPublicService, the session's
 * own (WebTopSession.getPublicService, the one ServiceRequest reaches too); otherwise one kept in the
 * HTTP session, initialized with an environment that holds only the application.
 * With an action parameter the request goes to that instance's process<action> instead, as
 * ServiceRequest calls a service's (nowriter=true: without the PrintWriter): so the public part's
 * own pages reach its other handlers, e.g. /public/vfs/hash?action=ListPublicFolder&node=...
 */
public class PublicServiceRequest extends HttpServlet {
	
	public static final String ATTRIBUTE_PREFIX = "com.evvivio.webtop.public.";
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		String pathinfo = request.getPathInfo();
		String path = (pathinfo == null) ? "" : pathinfo.substring(1);
		int ix = path.indexOf('/');
		String service = (ix < 0) ? path : path.substring(0, ix);
		String rest = (ix < 0) ? "" : path.substring(ix + 1);
		
		WebTopPublicService pservice = null;
		try {
			pservice = getPublicService(request, service);
		} catch(Exception exc) {
			throw new ServletException(exc);
		}
		if (pservice == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no public service with name: " + service);
			return;
		}
		String action = request.getParameter("action");
		if (StringUtils.isEmpty(action)) {
			pservice.processDefaultAction(rest, request, response);
			return;
		}
		boolean nowriter = "true".equals(request.getParameter("nowriter"));
		Method method = null;
		try {
			if (nowriter) method = pservice.getClass().getMethod("process" + action, HttpServletRequest.class, HttpServletResponse.class);
			else method = pservice.getClass().getMethod("process" + action, HttpServletRequest.class, HttpServletResponse.class, PrintWriter.class);
		} catch(NoSuchMethodException exc) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "public service " + service + " has no action with name " + action);
			return;
		}
		try {
			if (nowriter) method.invoke(pservice, request, response);
			else {
				response.setContentType("text/html;charset=UTF-8");
				PrintWriter out = response.getWriter();
				method.invoke(pservice, request, response, out);
				out.close();
			}
		} catch(Exception exc) {
			throw new ServletException(exc);
		}
	}
	
	private WebTopPublicService getPublicService(HttpServletRequest request, String service) throws Exception {
		WebTopSession wts = WebTopSession.getInstance(request);
		if (wts != null && wts.getPublicService(service) != null) return wts.getPublicService(service);
		
		HttpSession session = request.getSession();
		synchronized(session) {
			WebTopPublicService pservice = (WebTopPublicService)session.getAttribute(ATTRIBUTE_PREFIX + service);
			if (pservice == null) {
				WebTopApp wta = WebTopApp.getInstance(request);
				Class<?> cls = wta.getPublicClass(service);
				if (cls == null) return null;
				pservice = (WebTopPublicService)cls.getDeclaredConstructor().newInstance();
				Environment env = new Environment();
				env.setWebTopApp(wta);
				pservice.initialize(env);
				session.setAttribute(ATTRIBUTE_PREFIX + service, pservice);
			}
			return pservice;
		}
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
	
	public String getServletInfo() {
		return "PublicServiceRequest";
	}
}
