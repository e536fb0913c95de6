/*
 * Dispatches HTTP requests to action handlers chosen by the service and action parameters, and
 * implements the handlers of the core service itself. processRequest resolves a target object,
 * checks the session's security token where the service asks for it, finds a method named
 * "process" plus the action by reflection and invokes it with either a PrintWriter or the raw
 * response. Most handlers here read the session's Environment, query or update the main database
 * through string-built SQL, and print a JavaScript-style object literal or a JsonResult. Other
 * handlers send feedback mail, manage one-time-password settings, edit sharing rows in the
 * workgroups table, save user options, and run sync-device commands through a Shell.
 */
package com.evvivio.webtop.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.commons.LangUtils;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.commons.web.servlet.StatusServletException;
import com.evvivio.security.acl.Principal;
import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.FunambolEncryptionTool;
import com.evvivio.webtop.OTPManager;
import com.evvivio.webtop.Shell;
import com.evvivio.webtop.TrustedDeviceCookie;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.WebTopTheme;
import com.evvivio.webtop.addons.AddOns;
import com.evvivio.webtop.bol.OGroupUser;
import com.evvivio.webtop.bol.OUser;
import com.evvivio.webtop.bol.OWorkgroup;
import com.evvivio.webtop.bol.js.CheckedFolders;
import com.evvivio.webtop.bol.js.JsFeedbackService;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.bol.js.JsWhatsnewService;
import com.evvivio.webtop.dal.GroupsUsersDb;
import com.evvivio.webtop.dal.WebTopDb;
import com.evvivio.webtop.profiledata.ProfilePersonalInfo;
import com.evvivio.webtop.service.ServicesManager;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.HtmlToText;
import com.evvivio.webtop.util.SQLBuffer;
import com.evvivio.webtop.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.uadetector.ReadableUserAgent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reflection-driven front controller: each public processXxx method below is reachable as action
 * "Xxx" of service "main". Handlers that take a PrintWriter are used when nowriter is absent or
 * not "true"; the two-argument ones only when nowriter=true.
 */
public class ServiceRequest extends HttpServlet {
    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Read before validation so the token can be compared later. A missing csrf parameter is
        // null, and it matches only when the session token is also null.
        String csrf = request.getParameter("csrf");
        
        String service = request.getParameter("service");
        if (StringUtils.isEmpty(service)) throw new ServletException("no service name specified");
        
        String action = request.getParameter("action");
        if (StringUtils.isEmpty(action)) throw new ServletException("no action name specified");
        
        // Only the exact string "true" switches to writer-less mode; "TRUE", "1" or an empty value
        // leave nowriter false.
        String snowriter=request.getParameter("nowriter");
        boolean nowriter=(snowriter!=null) && snowriter.equals("true");
        
		// Everything after this point runs inside try/finally so clearDC is called even when the
		// service is unknown, the token is rejected or the action throws.
		try {		    
			WebTopSession wts = WebTopSession.getInstance(request);
			WebTopApp webtopapp = WebTopApp.getInstance(request);
		    
			PrintWriter out=null;
			// The content type and writer are set up before the action runs, because a writer
			// handler prints straight into the response. In nowriter mode the handler must set its
			// own content type and stream.
			if (!nowriter) {
				response.setContentType("text/html;charset=UTF-8");
				out = response.getWriter();
			}
			
			Object wtservice = null;
			boolean checkToken = false;
		    // "main" is served by this servlet instance, and checkSecurityToken here always
		    // returns true, so every main action needs a matching csrf value.
		    if (service.equals("main")) {
		        wtservice = this;
		        checkToken = checkSecurityToken();
		    } else {
		        // A session service's own checkSecurityToken decides whether the token is
		        // compared. When no session service has the name, the public service lookup is
		        // tried and checkToken stays false for it.
		        wtservice = wts.getServiceByName(service);
		        checkToken = (wtservice != null) && ((WebTopService)wtservice).checkSecurityToken();
		        if (wtservice == null) wtservice = wts.getPublicService(service);
		    }
		    if (wtservice == null) { throw new ServletException("no service with name: " + service); }
		    // StringUtils.equals is null-tolerant, so a missing csrf parameter only fails when the
		    // session token is non-null. The status exception is turned into a 403 by
		    // doGet/doPost.
		    if (checkToken && !StringUtils.equals(wts.getSecurityToken(), csrf)) {
			    throw new StatusServletException(HttpServletResponse.SC_FORBIDDEN, "Provided security token is not valid.");
			}
			
		    // The DC calls are ordered: initDC with the application name, then setSessionDC, and
		    // later setServiceDC around the invoke. clearDC in the outer finally undoes them.
		    WebTopApp.initDC(webtopapp.getAppName());
		    WebTopApp.setSessionDC(wts);
		    
			Method method=null;
			
			if (!nowriter) {
				try {
					// Example: service=main&action=ListThemes resolves
					// processListThemes(HttpServletRequest, HttpServletResponse, PrintWriter).
					// getMethod finds public methods only, so private helpers such as _changeUser
					// are never reachable as actions.
					method = wtservice.getClass().getMethod("process"+action, new Class[]{HttpServletRequest.class,HttpServletResponse.class,PrintWriter.class});
				} catch (NoSuchMethodException exc) {
				}
			}
			else {
				try {
					// In nowriter mode only the two-argument overload is looked for. An action
					// that exists only with a PrintWriter therefore fails with "has no action"
					// here.
					method = wtservice.getClass().getMethod("process"+action, new Class[]{HttpServletRequest.class,HttpServletResponse.class});
				} catch (NoSuchMethodException exc) {
				}
			}
			// NoSuchMethodException is swallowed above, so a missing handler ends up as this
			// ServletException, which includes the concrete class to show where the lookup was
			// made.
			if (method==null) {  throw new ServletException("service " + service + " has no action with name " + action+ " (class:"+wtservice.getClass()+")" ); }
			
			if (!nowriter) {
				try {
					try {
						// setServiceDC is paired with unsetServiceDC in the inner finally, so the
						// service marker is removed even when invoke throws, before the exception
						// is wrapped.
						WebTopApp.setServiceDC(service);
						method.invoke(wtservice,new Object[]{request,response,out});
					}
					finally {
						WebTopApp.unsetServiceDC();
					}
				} catch(Exception exc) {
					exc.printStackTrace();
					// Any failure, including InvocationTargetException from the handler, is
					// rethrown as a plain ServletException. doGet/doPost rethrow it, so the
					// container produces the error page, not a handler message.
					throw new ServletException(exc);
				}
				// The writer is closed only on success, since the exception path leaves by
				// throwing first. Close errors are ignored.
				try { out.close(); } catch(Exception exc) {}
			}
			else {
				try {
					try {
						WebTopApp.setServiceDC(service);
						method.invoke(wtservice,new Object[]{request,response});
					}
					finally {
						WebTopApp.unsetServiceDC();
					}
				} catch(Exception exc) {
					// Writer-less failures are wrapped without printing a stack trace, unlike the
					// writer path above.
					throw new ServletException(exc);
				}
			}
			
		} finally {
		    WebTopApp.clearDC(); 
		}
    } 

    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // StatusServletException extends ServletException, so its catch must come first. It
        // becomes an HTTP error with the carried code (403 for a bad token). Other
        // ServletExceptions propagate unchanged.
        try {
            processRequest(request, response);
        } catch(StatusServletException ex) {
            response.sendError(ex.getStatusCode(), ex.getMessage());
        } catch(ServletException ex) {
            throw ex;
        }
    } 

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Same handling as doGet, so both verbs reach the same actions with the same status
        // mapping.
        try {
            processRequest(request, response);
        } catch(StatusServletException ex) {
            response.sendError(ex.getStatusCode(), ex.getMessage());
        } catch(ServletException ex) {
            throw ex;
        }
    } 
    
    /**
     * Builds a plain-text report with the session user, the current security token, a dump of the
     * request and the supplied trace, then sends it through WebTopApp.sendTextMessage. The sender
     * is built from the user's authentication domain. Any exception, including one from a missing
     * profile or domain, is only printed, so callers never see a failure.
     */
    private void sendForbiddenAlert(HttpServletRequest request, String trace) {
        try {
            WebTopSession wts = WebTopSession.getInstance(request);
            Environment env = wts.getEnvironment();
            UserProfile profile = env.getUserProfile();
            String domain = profile.getWebTopDomain().getAuthenticationDomain().getDomain();
            
            String msg = new StringBuilder()
                .append("User: ").append(profile.getUser()).append("\n\n")
                .append("Current token: ").append(wts.getSecurityToken()).append("\n\n")
                .append(ServletUtils.dumpRequest(request)).append("\n\n")
                .append(trace)
                .toString();
            
            WebTopApp.getInstance(request).sendTextMessage(
                    "alert@"+domain, "dev-team@alerts.example", "[ERROR] Forbidden request on "+domain, msg);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "ServiceRequest";
    } 
    
    /**
     * Returning true makes processRequest require the csrf token for every action of the "main"
     * service.
     */
    private boolean checkSecurityToken() {
        return true;
    }
    
	/**
	 * Writes {result: true} when the domain accepts the change. On failure it writes result false
	 * with the exception message quoted in single quotes inside the literal.
	 */
	public void processChangePassword(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
	    WebTopApp wta = environment.getWebTopApp();
		UserProfile profile = environment.getUserProfile();
		WebTopDomain wtd = wta.getWebTopDomain(profile.getIDDomain());
		
		String oldpassword = request.getParameter("oldpassword");
		// Only the new password is trimmed; the old one is passed exactly as sent. A missing
		// newpassword parameter throws NullPointerException here, outside the try, so
		// processRequest reports it as a servlet error.
		String newpassword = request.getParameter("newpassword").trim();
	    String username = profile.getUser();
		
		try {
			wtd.changeUserPassword(wts,username,oldpassword,newpassword);
			out.println("{\nresult: true\n}");
		} catch (Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		}
	}
	
	
	/**
	 * Hand-builds a JavaScript-style literal with unquoted keys, not strict JSON. Example with two
	 * themes: "{ themes: [ {id:'a',...},\n {id:'b',...} ], totalCount: 2 }". The counter n both
	 * places the separators and gives totalCount.
	 */
	public void processListThemes(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		ArrayList<WebTopTheme> themes = wta.getThemes();
		String sout ="{\n themes: [\n";
		int n=0;
		for (WebTopTheme theme : themes) {
			if (n>0) sout +=",\n";
			// Name and description go through jsEscape, but the default color is inserted as
			// returned.
			sout+="  { id: '"+Utils.jsEscape(theme.getName())+"', desc: '"+Utils.jsEscape(theme.getDescription())+"', defcol: '"+theme.getDefaultColor()+"' }";
			n++;
		}
		sout +="\n ],\n totalCount: "+n+"\n}";
		out.println(sout);
	}
	
	/**
	 * Lists the colors of the requested theme, each labelled with the localized resource
	 * "color.<name>" for the user's locale. A color with no resource gets an empty description,
	 * not null.
	 */
	public void processListThemeColors(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		UserProfile profile = environment.getUserProfile();
		WebTopApp wta = environment.getWebTopApp();
		
		Locale locale = profile.getLocale();
		
		String themename = request.getParameter("theme");
		// An unknown or missing theme parameter leaves theme as returned by getTheme. getColors is
		// then called on it without a check.
		WebTopTheme theme = wta.getTheme(themename);
		
		String colors[] = theme.getColors();
		
		String sout ="{\n colors: [\n";
		int n=0;
		for (String color : colors) {
			if (n>0) sout +=",\n";
			String desc = wta.lookupResource(locale,"color."+color);
			if (desc==null) desc = "";
			sout+="  { id: '"+Utils.jsEscape(color)+"', desc: '"+Utils.jsEscape(desc)+"'}";
			n++;
		}
		sout +="\n ],\n totalCount: "+n+"\n}";
		out.println(sout);
	}
	
	/**
	 * Returns the auto-save data of every session service, keyed by service name, then deletes it
	 * all. The data is printed before the deletion loop, so the client receives it once and a
	 * second call returns an empty map.
	 */
	public void processCheckAutoSaved(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    WebTopSession wts = WebTopSession.getInstance(request);
	    
	    HashMap<String,HashMap<String,HashMap<String,String>>> hdata = new HashMap<>();
	    HashMap<String,HashMap<String,String>> hmap = null;
	    for(WebTopService serv : wts.getServices()) {
	    	hmap = wts.getAutoSaveData(serv.getName());
	    	// Services with no saved data are omitted, so the client sees only keys that have
	    	// content.
	    	if(hmap != null) hdata.put(serv.getName(), hmap);
	    }
	    new JsonResult(hdata).printTo(out);
	    
	    // Deletion runs over every service, including ones that had nothing saved.
	    for(WebTopService serv : wts.getServices()) wts.deleteAutoSaveData(serv.getName());
	}
	
	/**
	 * Builds the list of services the user can send feedback about. "main" always comes first,
	 * labelled with the generic feedback text followed by the main description in parentheses,
	 * then each session service in getServices order.
	 */
	public void processListFeedbackServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		
		ArrayList<WebTopService> services = null;
		ArrayList<JsFeedbackService> items = null;
		try {
			items = new ArrayList<>();
			Locale locale = env.getUserProfile().getLocale();
			
			// Adds main webtop service
			String main = MessageFormat.format("{0} ({1})", wta.lookupResource(locale, "feedback.service.generic"), wta.lookupResource(locale, "service.description"));
			items.add(new JsFeedbackService("main", main));
			
			// Adds all other services
			services = wts.getServices();
			JsFeedbackService item = null;
			for(WebTopService service : services) {
				item = new JsFeedbackService();
				item.serviceId = service.getName();
				item.serviceDescription = service.getDescription(locale);
				// A service without a localized description is shown by its id, so no entry
				// reaches the client with a null label.
				if(item.serviceDescription == null) item.serviceDescription = item.serviceId;
				items.add(item);
			}
			// The second argument is the total count, equal to the list size because there is no
			// paging.
			new JsonResult(items, items.size()).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false, ex.getMessage()).printTo(out);
			WebTopApp.logger.error("Error getting available feedback services!", ex);
		}
	}
	
	/**
	 * Sends a feedback report to the support address and, for named users, a confirmation copy to
	 * the user. Any failure in choosing addresses or in the main send becomes a generic JSON
	 * error.
	 */
	public void processSendFeedback(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		SettingsManager sm = wta.getSettingsManager();
		
		try {
			String service = ServletUtils.getStringParameter(request, "serviceId", "main");
			String subject = ServletUtils.getStringParameter(request, "subject", null);
			// The message is required (the true flag), while subject and serviceId are optional;
			// serviceId defaults to "main".
			String message = ServletUtils.getStringParameter(request, "message", true);
			boolean anonymous = ServletUtils.getBooleanParameter(request, "anonymous", false);
			
			UserProfile up = env.getUserProfile();
			String email = null;
			InternetAddress originalFrom = null, from = null, to = null;
			// For a named sender the profile e-mail is parsed. If it is missing or malformed,
			// originalFrom stays null and the same fallback as for anonymous users applies, with a
			// warning.
			if(!anonymous) {
				try {
					email = up.getEmailAddress();
					originalFrom = new InternetAddress(email);
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Sender address [{}] is not valid; using default one.", email, ex1);
				}
			}
			if(originalFrom == null) {
				// The fallback sender is built on the user's authentication domain, so anonymous
				// reports still carry a valid From.
				from = new InternetAddress(MessageFormat.format("webtop-feedback@{0}", up.getWebTopDomain().getAuthenticationDomain().getDomain()));
			} else {
				from = originalFrom;
			}
			to = null;
			// The recipient comes from the manifest.support.email setting, looked up by priority
			// for the domain and service. An invalid value is logged and ignored rather than
			// failing the request.
			email = sm.getServiceSettingByPriority(up.getIDDomain(), service, "manifest.support.email");
			if(email != null) {
				try {
					to = new InternetAddress(email);
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Provided service support address override [{}] is not valid.", email, ex1);
				}
			}
			if(to == null) {
				// Without a usable override, the service manifest's supportEmail is used. If that
				// address cannot be parsed either, the main manifest's address is the last resort,
				// and an exception there aborts the whole request.
				email = wta.getServiceManifest(service).supportEmail;
				try {
					to = new InternetAddress(email);
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Declared service support address [{}] is not valid; using dummy one.", email, ex1);
					to = new InternetAddress(wta.getServiceManifest("main").supportEmail);
				}
			}
			// The report goes out before the user's copy, so a failing copy cannot stop the report
			// itself.
			sendFeedbackMessage(env, service, subject, message, anonymous, request, from, to);
			
			// The confirmation copy is sent only when the user wrote as themselves with a valid
			// address. It uses a no-reply sender, and its errors are swallowed so the client still
			// gets success.
			if(!anonymous && originalFrom != null) {
				try {
					from = new InternetAddress(MessageFormat.format("noreply-webtop-feedback@{0}", up.getWebTopDomain().getAuthenticationDomain().getDomain()), "WebTop Feedback");
					sendFeedbackUserReport(env, service, subject, message, request, from, originalFrom);
				} catch(Exception ex1) {}
			}
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			WebTopApp.logger.error("Error sending feedback report.", ex);
			new JsonResult(false, "Unable to send feedback report.").printTo(out);
		}
	}
	
	/**
	 * Builds and sends the user's thank-you copy. The HTML body repeats the localized service name
	 * and the escaped message, and a plain-text alternative is derived from that HTML.
	 */
	private void sendFeedbackUserReport(Environment env, String serviceId, String userSubject, String userMessage, HttpServletRequest request, InternetAddress from, InternetAddress to) throws Exception {
        WebTopApp wta = env.getWebTopApp();
		UserProfile up = env.getUserProfile();
        
		// h2c is optional here (false flag) and, when present, is expected to be a data URL whose
		// payload is attached as the screenshot.
		String h2c = ServletUtils.getStringParameter(request, "h2c", false);
		
		String serviceName = null;
		// "main" has no service-scoped resources, so its description comes from the application
		// resources; other services use lookupServiceResource.
		if (serviceId.equals("main")) {
			serviceName = wta.lookupResource(up, "service.description");				
		} else {
			serviceName = wta.lookupServiceResource(serviceId, up, "service.description");
		}
        					    
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append("<div style='width:95%;font-family:Verdana;font-size:12;'>");
		sb.append("<p><b>").append(wta.lookupResource(up, "feedback.report.thankyou")) .append("</b></p>");
		sb.append("<p><b>").append(wta.lookupResource(up, "feedback.report.service")) .append(" </b>").append(serviceName).append("<br>");
		// The message is HTML-escaped first and then CRLF or LF breaks become <br>, so user markup
		// is shown as text and line breaks survive.
		sb.append("<b>").append(wta.lookupResource(up, "feedback.report.message")) .append(" </b><br>").append(Utils.htmlescape(userMessage).replaceAll("(\\r\\n|\\n)", "<br>")).append("</p>");
		sb.append("</div>");
		sb.append("</body></html>");
		
		String html = sb.toString();
		// The text part comes from the HTML: htmlunescapesource undoes the escaping applied above
		// and HtmlToText strips the tags.
		String text = HtmlToText.convert(Utils.htmlunescapesource(html));
        // A blank subject yields "WebTop Feedback"; subject "Login" yields "WebTop Feedback -
        // Login".
        String subject = MessageFormat.format("WebTop Feedback{0}", StringUtils.isBlank(userSubject) ? "" : " - " + userSubject);
        
        WebTopDomain wtd = env.getWebTopDomain();
		
		// A new mail Session is built per call from the domain's SMTP host and port. The port is
		// turned into a string because Properties values are read as strings.
		Properties props = new Properties();
        props.put("mail.smtp.host", wtd.getSMTPHost());
        props.put("mail.smtp.port", ""+wtd.getSMTPPort());
        Session session = Session.getInstance(props, null);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(from);
        msg.setRecipients(Message.RecipientType.TO, new InternetAddress[] {to});
        msg.setSubject(subject);
        
        // The structure is mixed(alternative(text, html), optional screenshot), so mail readers
        // pick one body and show the image as an attachment.
        Multipart mmMixed = new MimeMultipart("mixed");
        MimeMultipart mmAlt = new MimeMultipart("alternative");
        
        MimeBodyPart mbp = null;
        mbp = new MimeBodyPart();
        // Both bodies are encoded as iso-8859-1, then the Content-type header is overwritten
        // without a charset parameter.
        mbp.setText(text, "iso-8859-1");
        mbp.setHeader("Content-type", "text/plain");
        mmAlt.addBodyPart(mbp);
        
        mbp = new MimeBodyPart();
        mbp.setText(html, "iso-8859-1");
        mbp.setHeader("Content-type", "text/html");
        mmAlt.addBodyPart(mbp);
        
        MimeBodyPart mbpAlt = new MimeBodyPart();
        mbpAlt.setContent(mmAlt);
        mmMixed.addBodyPart(mbpAlt);
        
        if (!StringUtils.isEmpty(h2c)) {
        	// PreencodedMimeBodyPart("base64") sends the data as already encoded, so the base64
        	// text from the client is attached without decoding and re-encoding.
        	PreencodedMimeBodyPart pmbp = new PreencodedMimeBodyPart("base64");
         
            String head="data:image/jpeg;base64,";
            // substring drops the first 23 characters, the length of "data:image/jpeg;base64,",
            // leaving only the base64 payload.
            ByteArrayDataSource bads = new ByteArrayDataSource(h2c.substring(head.length()), "image/jpeg");
            pmbp.setDataHandler(new DataHandler(bads));
            pmbp.setHeader("Content-type", "image/jpeg");
            pmbp.setDisposition("attachment");
            pmbp.setFileName("screenshot.jpg");     // XXX: read from request (to know if it's jpg or png)
            
            mmMixed.addBodyPart(pmbp);                	
        }
        
        WebTopApp.logger.debug("Sending feedback report to [{}].", to);
        
        // The content is set after all parts are added and the sent date is stamped just before
        // Transport.send, which opens its own SMTP connection for this message.
        msg.setContent(mmMixed);
        msg.setSentDate(new Date());
        
        Transport.send(msg);
        
	}
	
	/**
	 * Builds the support-facing report with service, user identity, message, client device, OS,
	 * browser, server and client times, client IP and the raw User-Agent, then sends it with the
	 * same MIME layout as the user copy.
	 */
	private void sendFeedbackMessage(Environment env, String service, String userSubject, String userMessage, boolean anonymous, HttpServletRequest request, InternetAddress from, InternetAddress to) throws Exception {
		WebTopApp wta = env.getWebTopApp();
		UserProfile up = env.getUserProfile();
		
		// The client timestamp is required, and a missing one throws before any mail is built. It
		// is printed verbatim as the client time.
		String timestamp = ServletUtils.getStringParameter(request, "timestamp", true);
		String h2c = ServletUtils.getStringParameter(request, "h2c", false);
		
		String uah = request.getHeader("User-Agent");
		// The User-Agent header is parsed by the application's user-agent lookup. Device, OS and
		// browser names and versions are all read from that result.
		ReadableUserAgent ua = wta.getUserAgentInfo(uah);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append("<div style='width:95%;font-family:Verdana;font-size:12;'>");
		sb.append("<p><b>").append("Service: ").append("</b>").append(service).append("</p>");
		// Anonymous reports omit the user name and display name but still show the domain id, for
		// example "anonymous / d1"; otherwise "user1 (User One) / d1".
		sb.append("<p><b>").append("User/Domain: ").append("</b>").append((anonymous) ? MessageFormat.format("anonymous / {0}", up.getIDDomain())
				: MessageFormat.format("{0} ({1}) / {2}", up.getUser(), up.getDisplayName(), up.getIDDomain())).append("</p>");
		sb.append("<p><b>").append("Message: ").append("</b>").append("<br>").append(Utils.htmlescape(userMessage).replaceAll("(\\r\\n|\\n)", "<br>")).append("</p>");
		sb.append("<p><b>").append("Device: ").append("</b>").append(ua.getDeviceCategory().getName()).append("</p>");
		sb.append("<p><b>").append("OS: ").append("</b>").append(MessageFormat.format("{0} (v.{1})", ua.getOperatingSystem().getName(), ua.getOperatingSystem().getVersionNumber().toVersionString())).append("</p>");
		sb.append("<p><b>").append("Navigator: ").append("</b>").append(MessageFormat.format("{0} (v.{1})", ua.getName(), ua.getVersionNumber().toVersionString())).append("</p>");
		sb.append("<p><b>").append("Server Time: ").append("</b>").append(Calendar.getInstance().getTime().toString()).append("</p>");
		sb.append("<p><b>").append("Client Time: ").append("</b>").append(timestamp).append("</p>");
		// The client IP is hidden for anonymous reports as well.
		sb.append("<p><b>").append("Client IP: ").append("</b>").append((anonymous) ? "n/a" : ServletUtils.getClientIP(request)).append("</p>");
		sb.append("<p><b>").append("User-Agent ").append("</b>").append(uah).append("</p>");
		sb.append("</div>");
		sb.append("</body></html>");
		
		String html = sb.toString();
		String text = HtmlToText.convert(Utils.htmlunescapesource(html));
		// A blank subject becomes "No subject", so the header is for example
		// "[WebTop][Feedback][mail] No subject".
		String subject = MessageFormat.format("[WebTop][Feedback][{0}] {1}", service, StringUtils.defaultIfBlank(userSubject, "No subject"));
		
		WebTopDomain wtd = env.getWebTopDomain();
		
		Properties props = new Properties();
		props.put("mail.smtp.host", wtd.getSMTPHost());
		props.put("mail.smtp.port", wtd.getSMTPPort()+"");
		Session session = Session.getInstance(props, null);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(from);
		msg.setRecipients(Message.RecipientType.TO, new InternetAddress[] {to});
		msg.setSubject(subject);
		
		Multipart mmMixed = new MimeMultipart("mixed");
		MimeMultipart mmAlt = new MimeMultipart("alternative");
		
		MimeBodyPart mbp = null;
		mbp = new MimeBodyPart();        
		mbp.setText(text, "iso-8859-1");
		mbp.setHeader("Content-type", "text/plain");
		mmAlt.addBodyPart(mbp);
		
		mbp = new MimeBodyPart();
		mbp.setText(html, "iso-8859-1");
		mbp.setHeader("Content-type", "text/html");
		mmAlt.addBodyPart(mbp);
		
		MimeBodyPart mbpAlt = new MimeBodyPart();
		mbpAlt.setContent(mmAlt);
		mmMixed.addBodyPart(mbpAlt);
		
		// Same attachment logic as in sendFeedbackUserReport: the 23-character data-URL prefix is
		// cut off and the rest is sent as preencoded base64 JPEG.
		if (!StringUtils.isEmpty(h2c)) {
			PreencodedMimeBodyPart pmbp = new PreencodedMimeBodyPart("base64");
			
			String head = "data:image/jpeg;base64,";
			ByteArrayDataSource bads = new ByteArrayDataSource(h2c.substring(head.length()), "image/jpeg");
			pmbp.setDataHandler(new DataHandler(bads));
			pmbp.setHeader("Content-type", "image/jpeg");
			pmbp.setDisposition("attachment");
			pmbp.setFileName("screenshot.jpg"); // XXX: read from request (to know if it's jpg or png)
			
			mmMixed.addBodyPart(pmbp);
		}
		
		WebTopApp.logger.debug("Sending feedback from [{}] to [{}].", from, to);
		
		msg.setContent(mmMixed);
		msg.setSentDate(new Date());
		
		Transport.send(msg);
	}
	
	/**
	 * Marks the current what's-new version as seen for "main" and for each visible service that
	 * still has one to show. The success JSON is printed in finally, so the client gets success
	 * even when an update fails; the failure is only logged.
	 */
	public void processTurnOffWhatsnew(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		ServicesManager svcsm = wta.getServicesManager();
	    
        try {
            UserProfile profile = env.getUserProfile();
            
            if(svcsm.hasToShowWhatsnew("main", profile)) svcsm.updateWhatsnewVersion("main", profile);

            ArrayList<WebTopService> services = wts.getServices();
            for(WebTopService service : services) {
                // Hidden services are skipped, and so are those with nothing pending, so
                // updateWhatsnewVersion is called only where hasToShowWhatsnew is true.
                if(service.isHidden() || !svcsm.hasToShowWhatsnew(service.getName(), profile)) continue;
                svcsm.updateWhatsnewVersion(service.getName(), profile);
            }
			
        } catch(Exception ex) {
            WebTopApp.logger.error("Error turning off what's new.", ex);
        } finally {
			new JsonResult().printTo(out);
        }
	}
	
	/**
	 * Collects what's-new HTML for visible services and then for "main", which is added last. With
	 * full=true every service is included whether or not it was already seen; otherwise only
	 * pending ones.
	 */
	public void processGetWhatsnew(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
	    ServicesManager svcsm = wta.getServicesManager();
		
		ArrayList<JsWhatsnewService> items = null;
		try {
		    boolean full = ServletUtils.getBooleanParameter(request, "full", false);
		    UserProfile profile = env.getUserProfile();
			Locale locale = profile.getLocale();
			items = new ArrayList<>();
			
			String html = null;
			ArrayList<WebTopService> services = wts.getServices();
            for(WebTopService service : services) {
				if(service.isHidden()) continue;
                if((full || svcsm.hasToShowWhatsnew(service.getName(), profile))) {
                    html = svcsm.getWhatsnew(service.getName(), profile, full);
                    // Services whose what's-new HTML is empty or null are left out, so the list
                    // may be empty even when entries were pending.
                    if(!StringUtils.isEmpty(html)) items.add(new JsWhatsnewService(service.getName(), service.getDescription(locale), html));
                }
			}
			
			if(full || svcsm.hasToShowWhatsnew("main", profile)) {
				html = svcsm.getWhatsnew("main", profile, full);
				if(!StringUtils.isEmpty(html)) items.add(new JsWhatsnewService("main", wta.lookupResource(locale, "service.description"), html));
			}
			new JsonResult(items).printTo(out);
			
        } catch(Exception ex) {
            WebTopApp.logger.error("Error collecting what's new data.", ex);
			new JsonResult(false, "Unable to send feedback report.").printTo(out);
        }
	}
	
	/**
	 * Dispatches on the crud parameter: generate starts an e-mail or authenticator-based OTP
	 * setup, enable checks the submitted code and reports whether activation succeeded, disable
	 * turns OTP off, and untrustthis / untrustothers remove trusted-device records. A crud value
	 * outside these five prints nothing.
	 */
	public void processManageOTP(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		OTPManager otpm = env.getWebTopApp().getOTPManager();
		
		try {
			final String crud = ServletUtils.getStringParameter(request, "crud", true);
			
			if(crud.equals("generate")) {
				final String deliveryMode = ServletUtils.getStringParameter(request, "delivery", true);
				if(deliveryMode.equals("email")) {
					final String email = ServletUtils.getStringParameter(request, "emailAddress", true);
					otpm.initializeEmailOTP(wts, email);

				} else if(deliveryMode.equals("googleauth")) {
					otpm.initializeGoogleAuthOTP(wts);
				}
				new JsonResult(true).printTo(out);

			} else if(crud.equals("enable")) {
				final String deliveryMode = ServletUtils.getStringParameter(request, "delivery", true);
				// The code is read as an Integer and is required, so a non-numeric value throws
				// and ends in the generic OTP error.
				final Integer code = ServletUtils.getIntParameter(request, "code", true);
				boolean enabled = otpm.enableOTP(wts, deliveryMode, code);
				new JsonResult(enabled).printTo(out);

			} else if(crud.equals("disable")) {
				otpm.disableOTP(wts);
				new JsonResult().printTo(out);
			
			} else if(crud.equals("untrustthis")) {
				// untrustthis needs the trusted-device cookie of this browser. It removes the
				// stored device and clears the cookie in the response; without a cookie it reports
				// an error.
				TrustedDeviceCookie tdc = otpm.readTrustedDeviceCookie(env.getUserProfile(), request);
				if(tdc != null) {
					otpm.removeTrustedDevice(env.getUserProfile(), tdc.deviceId);
					otpm.clearTrustedDeviceCookie(env.getUserProfile(), response);
					new JsonResult().printTo(out);
				} else {
					throw new Exception("This device is already untrusted");
				}
			
			} else if(crud.equals("untrustothers")) {
				// untrustothers keeps only the device matching this browser's cookie. With no
				// cookie, thistdc is null and every trusted device of the user is removed.
				TrustedDeviceCookie thistdc = otpm.readTrustedDeviceCookie(env.getUserProfile(), request);
				
				ArrayList<JsTrustedDevice> tds = otpm.getTrustedDevices(env.getUserProfile());
				for(JsTrustedDevice td : tds) {
					if(thistdc != null && td.deviceId.equals(thistdc.deviceId)) {
						continue;
					}
					otpm.removeTrustedDevice(env.getUserProfile(), td.deviceId);
				}
				new JsonResult().printTo(out);
			}
			
		} catch(Exception ex) {
			WebTopApp.logger.error("Error managing OTP", ex);
			new JsonResult(false, "Error during OTP activation!").printTo(out);
		}
	}
	
	/**
	 * Two-argument handler, so it runs only with nowriter=true and streams a PNG itself. The size
	 * defaults to 200. Only IOException is caught, and baos is closed quietly in finally even when
	 * generation failed and it is null.
	 */
	public void processGetGoogleAuthQRCodeImage(HttpServletRequest request, HttpServletResponse response) {
        WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		OTPManager otpm = env.getWebTopApp().getOTPManager();
        ByteArrayOutputStream baos = null;
        
        try {
            Integer size = ServletUtils.getIntParameter(request, "size", 200);
            
            baos = otpm.generateGoogleAuthOTPQRCodeImage(wts, size);
            ServletUtils.writeContent(response, baos, "image/png");
            
        } catch (IOException ex) {
            WebTopApp.logger.error("Error generating GoogleAuth QRCode", ex);
        } finally {
            IOUtils.closeQuietly(baos);
        }
	}
	
	/**
	 * Lists, for each distinct security_level in profiles, the comma-joined services of that level
	 * ordered by orderid. Example: level 2 with rows mail then calendar gives { idservice: '2',
	 * description: 'mail,calendar' }.
	 */
	public void processListServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		Connection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		try {
			
			String sout ="{\n services: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			// A second Statement is needed because running a query on stmt would close the outer
			// ResultSet still being iterated.
			stmt2 = con.createStatement();
			
			rs = stmt.executeQuery("select security_level from profiles group by security_level order by security_level");
			
			int n=0;
			while (rs.next()) {
				if (n>0) sout+=",\n";
				
				int level = rs.getInt("security_level");
				
				String services = "";
				// The level comes from an int column, so the SQL text holds only digits.
				rs2 = stmt2.executeQuery("select service from profiles where security_level="+level+" order by orderid");
				boolean xfirst = true;
				while (rs2.next()) {
					if (!xfirst) services+=",";
					services += rs2.getString("service");
					xfirst = false;
				}
				
				sout+="  { idservice: '"+level+"', description: '"+services+"'}";
				
				// Each inner ResultSet is closed before the next level re-executes stmt2. The
				// finally block closes the last one again, and closing twice is harmless.
				rs2.close();
				n++;
				
			}
			sout += "\n ],\n totalCount: "+ n +"\n}";
			
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs2!=null) try { rs2.close(); } catch (SQLException exc) {}
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt2!=null) try { stmt2.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	public void processListUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sout ="{\n users: [\n";

			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			String sqlwhere = " where user_type<>'G' ";
			// Only admin-all sessions see every domain; others are limited to the session's local
			// domain. The default clause uses the bare column because it can only be one table's
			// in this join.
			if (!wts.isAdminAll()) {
				sqlwhere = " where use.user_type<>'G' and use.iddomain='" + wtd.getLocalIDDomain() + "' ";
			}
			rs = stmt.executeQuery("select use.iddomain, use.\"login\", use.username, dom.\"domain\" from users AS use left join domains AS dom on use.iddomain=dom.iddomain "+sqlwhere+" order by use.iddomain, use.username");

			int n=0;
			while (rs.next()) {
				if (n>0) sout+=",\n";
					
				String iddomain = rs.getString("iddomain");
				String iduser = rs.getString("login");
				String description = rs.getString("username");
				String internetdomain = rs.getString("domain");
				
				// The left join leaves domain null for users whose iddomain has no domains row.
				// That value is passed to jsEscape as is.
				String fdesc = Utils.jsEscape(description) + " (" + Utils.jsEscape(iduser) + "@" + Utils.jsEscape(internetdomain) +") ["+Utils.jsEscape(iddomain)+"]";
				
				sout+="  { iduser: '"+Utils.jsEscape(iduser)+"@"+Utils.jsEscape(iddomain)+"', description: '"+fdesc+"'}";
				n++;
			}
			sout += "\n ],\n totalCount: "+ n +"\n}";
			
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	/**
	 * Splits the login parameter at the first "@": "user1@d1" gives login "user1" and iddomain
	 * "d1". A value without "@" gives ix -1, so iddomain is the whole string and substring(0,-1)
	 * throws outside the try, becoming a servlet error.
	 */
	public void processChangeUser(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		
		String login = request.getParameter("login");
		int ix = login.indexOf("@");
		String iddomain = login.substring(ix+1);
		login = login.substring(0,ix);
		
		try {
			_changeUser(wts,iddomain,login);
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, text: '"+exc.getMessage()+"'\n}");
		}
	}
	
	/**
	 * Switches the session to another principal. It is open only to administrators, and a
	 * non-admin-all administrator only for their own local domain. It is also called by
	 * saveOptions to reload the current user after a security-level change.
	 */
	private void _changeUser(WebTopSession wts,String iddomain,String login) throws Exception {
		
		if (!wts.isAdministrator()) throw new Exception("Not an Administration session");
		if (!wts.isAdminAll() && !StringUtils.equals(iddomain, wts.getEnvironment().getWebTopDomain().getLocalIDDomain())) throw new Exception("Not an Administration session for this domain");
		
		boolean done=false;
		String msg=null;
		
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();

		// The Principal is fetched from the ACL manager first; the credential and algorithm read
		// below are then set on it before wts.changeUser.
		Principal principal = wta.getAclManager().getPrincipal(login, iddomain);
		
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			CredentialAlgorithm algorithm = null;
			String credential = null;
			
			try {

				// The credentials/principals lookup is tried first. Any exception, including an
				// unknown algorithm name in valueOf, falls into the catch, which tries the legacy
				// users table.
				rs = stmt.executeQuery("select credential, algorithm from credentials, principals where credentials.idprincipal=principals.idprincipal and "+
					" principals.name='"+StringUtils.replace(login, "'", "''")+"' and principals.iddomain='"+StringUtils.replace(iddomain, "'", "''")+"'");
				if (rs.next()) {
					algorithm = CredentialAlgorithm.valueOf(rs.getString("algorithm"));
					credential = rs.getString("credential");
				}
				rs.close();
			} catch (Exception exc) {
				// The fallback only reads users.password for domains that use WebTop
				// authentication. A null passwordtype is taken as PLAIN. For LDAP domains the
				// branch is empty, so the credential stays unset.
				WebTopDomain cwtd = wta.getWebTopDomain(iddomain);
				if (cwtd.isWebTopAuth()) {
					if (rs!=null) try { rs.close(); } catch (SQLException exc2) {}
					rs = stmt.executeQuery("select password, passwordtype from users where user_type<>'G' and iddomain='"+StringUtils.replace(iddomain, "'", "''")+"' and login='"+StringUtils.replace(login, "'", "''")+"'");
					if (rs.next()) {
						String ptype = rs.getString("passwordtype");
						if (ptype==null) ptype = "PLAIN";
						algorithm = CredentialAlgorithm.valueOf(ptype);
						credential = rs.getString("password");
					}
					rs.close();
				}
				else if (cwtd.isLdap()) {
				
				}
			}
			
			
			if (rs!=null) try { rs.close(); } catch (SQLException exc2) {}
			
			// If neither source gave both values, the principal gets an empty PLAIN credential.
			// The switch still goes ahead, because wts.changeUser does not depend on finding a
			// password here.
			if (algorithm==null || credential==null) {
				credential = "";
				algorithm = CredentialAlgorithm.valueOf("PLAIN");
			}
			
			principal.setCredential(credential);
			principal.setCredentialAlgorithm(algorithm);
			// The result of getAuthenticationDomain is discarded; only the call itself happens
			// before changeUser.
			principal.getAuthenticationDomain();
			wts.changeUser(principal);
			done=true;
		} catch(Exception exc) {
			exc.printStackTrace();
			msg = exc.getMessage();
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
		
		// Errors are collected in msg and rethrown after the finally has closed the JDBC objects,
		// so callers get the message without leaking the connection.
		if (!done) throw new Exception(msg);
		
	}
	
	
	
	/**
	 * Returns the children of a tree node. Only "sharingroot" has children: one leaf per session
	 * service whose name passes isSharingNode, in getServices order. Any other node yields an
	 * empty array.
	 */
	public void processGetSharingTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		UserProfile profile = environment.getUserProfile();
		
		String sout ="[\n";
		String nodename = request.getParameter("node");
		
		if (nodename.equals("sharingroot")) {
			boolean first=true;
			for (WebTopService wtser : wts.getServices()) {
				String name = wtser.getName();
				if (isSharingNode(name)) {
					String desc = wtser.getDescription(profile.getLocale());
					
					if (!first) sout+=",\n";
					
					// The icon class is derived from the name, for example
					// "icon-small-calendar-service". The name and description are inserted without
					// jsEscape.
					sout+="{ id:'"+name+"', text:'"+desc+"', leaf:true, iconCls:'icon-small-"+name+"-service' }";
					
					first=false;
				}
			}
		}
		
		sout+="\n]\n";
		
		out.println(sout);
		
	}
	
	
	/**
	 * Lists the workgroups rows in which the current user has shared the given node's resource
	 * with others. The node must be one of the four sharing columns because it is spliced into the
	 * SQL as a column name.
	 */
	public void processListSharings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();

		String nodename = request.getParameter("node");
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sout = "{\n sharings: [\n";

			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			if (!isSharingNode(nodename)) throw new Exception("Invalid node");
			// The flag column is the node itself. Only rows with Y, A, B or R count as shared; F
			// and other values are treated as not shared.
			rs = stmt.executeQuery("select workgroups.login, users.username, workgroups.description, workgroups."+nodename+", workgroups.resource, workgroups.parameters "+
						" from workgroups, users where workgroups.login=users.login and workgroups.iddomain=users.iddomain and "+
						" workgroups.iddomain='"+wtd.getLocalIDDomain()+"' and groupname='"+profile.getUser()+"'"+
						" and "+nodename+" in ('Y','A','B','R') order by description");
			
			int n=0;
			while (rs.next()) {
				if (n>0) sout+=",\n";
					
				String toid = Utils.jsEscape(rs.getString("login"));
				String todesc = Utils.jsEscape(rs.getString("username"));
				String desc = Utils.jsEscape(rs.getString("description"));
				String res = Utils.jsEscape(rs.getString("resource"));
				String params = Utils.jsEscape(rs.getString("parameters"));
				String flag = rs.getString(nodename);
				
				// Flag meaning: Y plain, A alert, R read-only, B both. For example B gives
				// alert:true, ro:true and A gives alert:true, ro:false.
				boolean alert = (flag.equals("A") || flag.equals("B"));
				boolean readonly = (flag.equals("R") || flag.equals("B"));
				
				sout+="  { toid: '"+toid+"', todesc: '"+todesc+"', desc: '"+desc+"', res: '"+res+"', params: '"+params+"', alert:"+alert+", ro:"+readonly+"}";
				n++;
			}
			sout += "\n ],\n totalCount: "+ n +"\n}";
			
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	
	/**
	 * Lists users of the local domain the current user can still share the node with, meaning
	 * those without an active row for it. The user themselves is skipped in the loop. With
	 * groups=true, group accounts are also listed and marked " [G]".
	 */
	public void processListShareDestinations(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String nodename = request.getParameter("node");
		// An empty or invalid node returns without printing anything, so the client gets an empty
		// body instead of a result:false object.
		if (nodename == null || nodename.trim().length() == 0 || !isSharingNode(nodename)) return;
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			Boolean groups = ServletUtils.getBooleanParameter(request, "groups", false);
			
			String iddomain = wtd.getLocalIDDomain();
			String sout = "{\n sharedest: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			rs = stmt.executeQuery("select login,username,user_type from users where " + (groups ? "" : "user_type<>'G' and ") + "iddomain='"+iddomain+"' and login not in ("+
						"select login from workgroups where " +
						"iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"'"+
						" and "+nodename+" in ('Y','A','B','R') "+
						") order by username");
			
			int n=0;
			while (rs.next()) {
				// The caller's own row is filtered here rather than in SQL, so n and totalCount
				// only count the entries actually printed.
				if (rs.getString("login").equals(profile.getUser())) continue;
				if (n>0) sout+=",\n";
				
				String toid = Utils.jsEscape(rs.getString("login"));
				String todesc = Utils.jsEscape(rs.getString("username"));
				if(StringUtils.equals(RSUtils.getString(rs, "user_type"), "G")) todesc += " [G]";
				
				sout+="  { toid: '"+toid+"', todesc: '"+todesc+"' }";
				n++;
			}
			sout += "\n ],\n totalCount: "+ n +"\n}";
			
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	/**
	 * Read-modify-write of the user's "folders.checked" setting. The stored JSON is deserialized
	 * (with an empty CheckedFolders as the default), the ids are added or removed, and the result
	 * is saved back. Two concurrent callers for the same user can overwrite each other.
	 */
	private void updateCheckedFolder(WebTopApp wta, String serviceId, String domainId, String userId, List<Integer> folderIds, boolean checked) {
		String value = wta.getSettingsManager().getUserSetting(domainId, serviceId, userId, "folders.checked");
		CheckedFolders cf = (CheckedFolders)LangUtils.deserialize(value, new CheckedFolders(), CheckedFolders.class);
		if (checked) {
			cf.addAll(folderIds);
		} else {
			cf.removeAll(folderIds);
		}
		value = CheckedFolders.toJson(cf);
		wta.getSettingsManager().setUserSetting(domainId, serviceId, userId, "folders.checked", value);
	}
	
	/**
	 * Marks the sharing user's folders of a service as checked for the target. When the target is
	 * a group account, type 'G', each member except the sharer is updated instead; an unknown
	 * target changes nothing.
	 */
	private void applyChecked(WebTopApp wta, WebTopSession wts, String serviceId, String domainId, String sharingUserId, String targetUserId) throws Exception {
		Connection con = null;
		try {
			con = wta.getMainConnection();
			// The folder ids come from the service in the current session, so the service must be
			// loaded there or getServiceByName returns null and this call throws.
			List<Integer> ids = wts.getServiceByName(serviceId).getUserFolders(domainId, sharingUserId);
			
			OUser user = WebTopDb.selectUser(con, domainId, targetUserId);
			if(user != null) {
				if(user.type.equals("G")) {
					List<OGroupUser> gus = GroupsUsersDb.selectByDomainGroupLogin(con, domainId, targetUserId);
					for(OGroupUser gu : gus) {
						if(gu.userlogin.equals(sharingUserId)) continue;
						updateCheckedFolder(wta, serviceId, domainId, gu.userlogin, ids, true);
					}
				} else {
					updateCheckedFolder(wta, serviceId, domainId, targetUserId, ids, true);
				}
			}
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Mirror of applyChecked that removes the same folder ids from the target's, or each group
	 * member's, checked list.
	 */
	private void removeChecked(WebTopApp wta, WebTopSession wts, String serviceId, String domainId, String sharingUserId, String targetUserId) throws Exception {
		Connection con = null;
		try {
			con = wta.getMainConnection();
			List<Integer> ids = wts.getServiceByName(serviceId).getUserFolders(domainId, sharingUserId);
			
			OUser user = WebTopDb.selectUser(con, domainId, targetUserId);
			if(user != null) {
				if(user.type.equals("G")) {
					List<OGroupUser> gus = GroupsUsersDb.selectByDomainGroupLogin(con, domainId, targetUserId);
					for(OGroupUser gu : gus) {
						if(gu.userlogin.equals(sharingUserId)) continue;
						updateCheckedFolder(wta, serviceId, domainId, gu.userlogin, ids, false);
					}
				} else {
					updateCheckedFolder(wta, serviceId, domainId, targetUserId, ids, false);
				}
			}
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Creates or updates the current user's workgroups row for toid and sets the node column to a
	 * flag combining read-only and alert. It also notifies the mail service and updates checked
	 * folders for the folder-based services.
	 */
	public void processAddSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String nodename = request.getParameter("node");
		
		String toid = request.getParameter("toid");
		String todesc = request.getParameter("todesc");
		String sro = request.getParameter("ro");
		String salert = request.getParameter("alert");
		String resource = ServletUtils.getStringParameter(request, "resource", "");
		String parameters = ServletUtils.getStringParameter(request, "parameters", "");
		
		// ro and alert must be present; a missing one throws NullPointerException before the try
		// and becomes a servlet error.
		boolean ro = sro.equals("true");
		String alert = salert.equals("true") ? "Y" : "N";
		// Flag encoding: ro true and alert true gives B, ro only gives R, alert only gives A,
		// neither gives Y. These are the same values processListSharings decodes.
		String value = ro ? (alert.equals("Y") ? "B" : "R") : (alert.equals("Y") ? "A" : "Y");
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String iddomain = wtd.getLocalIDDomain();
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			if (!isSharingNode(nodename)) throw new Exception("Invalid node");
			// This first connection only checks whether a row already exists. It is closed before
			// the service call so no connection is held while the mail service runs.
			rs = stmt.executeQuery("select * from workgroups where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"'"+
								" and login='"+StringUtils.replace(toid, "'", "''")+"'");
			boolean present = rs.next();
			rs.close();
			stmt.close();
			con.close();
			
			try {
				// For mail, the service is told about the sharing before the table is written. If
				// the later SQL fails, that service-side change stays in place.
				if (nodename.equals("mail")) {
					WebTopService serv = wts.getServiceByName(nodename);
					if (serv!=null) {
						OWorkgroup wg = new OWorkgroup(iddomain,profile.getUser(),toid);
						wg.mail = nodename.equals("mail")?value:"F";
						wg.resource = resource;
						wg.parameters = parameters;
						serv.addSharing(wg);
					}
				}
				
				con = wta.getMainConnection();
				stmt = con.createStatement();
				
				// The update path sets only the node's column, so flags for other nodes on the
				// same row are kept. The insert path sets the other three columns to F.
				if (present) {
					String sql = "update workgroups set "+nodename+"='"+value+"', description='"+Utils.getSQLString(todesc)+"'"+
						", resource='"+Utils.getSQLString(resource)+"', parameters='"+Utils.getSQLString(parameters)+"',allert='"+Utils.getSQLString(alert)+"' "+
						" where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"'"+
						" and login='"+StringUtils.replace(toid, "'", "''")+"'";
					
					stmt.executeUpdate(sql);
				}
				else {
					String sql = "insert into workgroups (iddomain,groupname,description,login,contacts,calendar,tasks,mail,resource,parameters,allert) values ('" +
								iddomain +"',"+
								"'" + profile.getUser() + "'," +
								"'" + Utils.getSQLString(todesc) + "'," +
								"'" + StringUtils.replace(toid, "'", "''") + "'," +
								"'" + (nodename.equals("contacts")?value:"F") + "'," +
								"'" + (nodename.equals("calendar")?value:"F") + "'," +
								"'" + (nodename.equals("tasks")?value:"F") + "'," +
								"'" + (nodename.equals("mail")?value:"F") + "'," +
								"'" + Utils.getSQLString(resource) + "'," +
								"'" + Utils.getSQLString(parameters) + "'," +
								"'" + Utils.getSQLString(alert) + "'" + ")";
								
					stmt.executeUpdate(sql);
				}
				// Checked-folder propagation applies only to contacts, calendar and tasks; mail
				// sharing has no folders here.
				if(nodename.equals("contacts") || nodename.equals("calendar") || nodename.equals("tasks")) applyChecked(wta, wts, nodename, iddomain, profile.getUser(), toid);
				
			} catch(Exception ex) {
				// rollback is tried on the second connection; its errors are ignored and the
				// original failure is rethrown with a generic message.
				try { con.rollback(); } catch (SQLException exc2) {}
				throw new Exception("An error occurred while applying sharing configuration.", ex);
			}
			
			out.println("{\nresult: true\n}");
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	
	/**
	 * Clears the node flag on the user's row for toid. When all four flags are F afterwards, the
	 * row is deleted instead.
	 */
	public void processDelSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String nodename = request.getParameter("node");
		
		String toid = request.getParameter("toid");
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String iddomain = wtd.getLocalIDDomain();
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			rs = stmt.executeQuery("select * from workgroups where iddomain='"+iddomain+"'"+
						" and groupname='"+profile.getUser()+"'"+
						" and login='"+StringUtils.replace(toid, "'", "''")+"'");
			
			// The result of next() is not checked; when no row matches, the getString calls throw,
			// and the handler reports result false.
			rs.next();
			String contacts = rs.getString("contacts");
			String calendar = rs.getString("calendar");
			String tasks = rs.getString("tasks");
			String mail = rs.getString("mail");
			String resource = rs.getString("resource");
			rs.close();

			if (nodename.equals("contacts")) {
				contacts="F";
			}
			else if (nodename.equals("calendar")) {
				calendar="F";
			}
			else if (nodename.equals("tasks")) {
				tasks="F";
			}
			else if (nodename.equals("mail")) {
				mail="F";
			}
			
			// Example: a row with contacts Y and the rest F, removing contacts, leaves all F and
			// deletes the row. If calendar were A the row would stay with only contacts set to F.
			if (contacts.equals("F") && calendar.equals("F") && tasks.equals("F") && mail.equals("F")) {
				stmt.executeUpdate("delete from workgroups where iddomain='"+iddomain+"'" +
							" and groupname='"+profile.getUser()+"'"+
							" and login='"+StringUtils.replace(toid, "'", "''")+"'");
			}
			else {
				// The node is validated only on the update path, where it becomes a column name.
				// On the delete path no column is named, so an invalid node still deletes a row
				// whose flags are all already F.
				if (!isSharingNode(nodename)) throw new Exception("Invalid node");
				stmt.executeUpdate("update workgroups set "+nodename+"='F' where" +
							" iddomain='"+iddomain+"'" +
							" and groupname='"+profile.getUser()+"'"+
							" and login='"+StringUtils.replace(toid, "'", "''")+"'");
			}
			
					
			if (nodename.equals("mail")) {
				WebTopService serv = wts.getServiceByName(nodename);
				if (serv!=null) {
					OWorkgroup wg = new OWorkgroup(iddomain,profile.getUser(),toid);
					// The mail service gets the row's previous mail flag and resource, read before
					// the change, so it can tell what to remove.
					wg.mail = mail;
					wg.resource = resource;
					serv.removeSharing(wg);
				}
			}
			
			if(nodename.equals("contacts") || nodename.equals("calendar") || nodename.equals("tasks")) removeChecked(wta, wts, nodename, iddomain, profile.getUser(), toid);
			
			out.println("{\nresult: true\n}");
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (rs!=null) try { rs.close(); } catch (SQLException exc) {}
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	
	/**
	 * Renames the description of the user's sharing row for toid; flags are left unchanged. No row
	 * matching still reports success.
	 */
	public void processUpdateSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String toid = request.getParameter("toid");
		String newdesc = request.getParameter("newdesc");
		
		Connection con = null;
		Statement stmt = null;
		
		try {
			
			String iddomain = wtd.getLocalIDDomain();
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			stmt.executeUpdate("update workgroups set description='"+Utils.getSQLString(newdesc)+"' where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"'"+
						" and login='"+StringUtils.replace(toid, "'", "''")+"'");
			
			out.println("{\nresult: true\n}");
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if (stmt!=null) try { stmt.close(); } catch (SQLException exc) {}
			if (con!=null) try { con.close(); } catch (SQLException exc) {}
		}
	}
	
	
	/**
	 * Groups request parameters by the prefix before the first "-" and saves each group. "general"
	 * is handled here and other prefixes by the service with that name. Example: general-theme=x
	 * gives group general, key theme.
	 */
	public void processSaveOptions(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		
		HashMap<String,Hashtable> smaps = new HashMap<String,Hashtable>();
		
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String[] pvalues = request.getParameterValues(name);
			
			// Parameter names are in the form <service>-<param>
			int ix = name.indexOf("-");
			// ix <= 0 skips both names without a dash (ix -1) and names that start with one, such
			// as "-x" (ix 0), so neither ever reaches a service.
			if (ix<=0) continue;
			
			String sname = name.substring(0,ix);
			String pname = name.substring(ix+1);
			
			Hashtable params = smaps.get(sname);
			if (params == null) {
				params = new Hashtable();
				smaps.put(sname,params);
			}
			
			// A single value is stored as a String and a repeated one as String[]. Consumers that
			// cast to String, such as saveOptions, expect the single-valued form.
			if (pvalues.length==1) params.put(pname, pvalues[0]);
			else params.put(pname, pvalues);
		}
			
		
		for (String sname : smaps.keySet()) {
			Hashtable params = smaps.get(sname);
			if (sname.equals("general")) {
				saveOptions(environment,params);
			}
			else {
				WebTopService wtservice = wts.getServiceByName(sname);
				// A prefix with no matching session service yields null and throws
				// NullPointerException, which processRequest turns into a servlet error after
				// earlier groups may already have been saved.
				wtservice.saveOptions(params);
			}
		}
		
		out.println("{\nresult: true\n}");
	}
	
	/**
	 * Applies the "general" options: display name, theme, color, language, admin-only fields,
	 * personal info, sync settings. The users and usersettings tables are updated and then either
	 * the in-memory profile or, after a security-level change, the whole session is refreshed
	 * through _changeUser.
	 */
	void saveOptions(Environment environment, Hashtable params) {
		
		boolean doChangeUser = false;
		
		WebTopSession wts = environment.getWebTopSession();
		UserProfile profile = environment.getUserProfile();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		SettingsManager sm = wta.getSettingsManager();
		
		String displayname = (String)params.get("displayname");
		String theme = (String)params.get("theme");
		String color = (String)params.get("color");
		String language = (String)params.get("language");
		String sisadmin = null;
		// prodataEditable is null when the key is absent, so later code can tell "not sent" apart
		// from false.
		Boolean prodataEditable = params.containsKey("prodata.editable") ? LangUtils.value((String)params.get("prodata.editable"), false) : null;
		String sseclevel = null;
		String susertype = null;
		// isadmin, services (the security level) and usertype are read only for administrators, so
		// values sent by other users are ignored.
		if (wts.isAdministrator()) {
			sisadmin = (String)params.get("isadmin");
			sseclevel = (String)params.get("services");
			susertype = (String)params.get("usertype");
		}
		
		ProfilePersonalInfo ppi = null;
		// ppi is fetched lazily on the first prodata.* key present and then modified in place.
		// When no such key is sent, ppi stays null and personal info is left alone.
		if(params.containsKey("prodata.title")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.title = (String)params.get("prodata.title"); }
		if(params.containsKey("prodata.firstName")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.firstName = (String)params.get("prodata.firstName"); }
		if(params.containsKey("prodata.lastName")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.lastName = (String)params.get("prodata.lastName"); }
		if(params.containsKey("prodata.company")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.company = (String)params.get("prodata.company"); }
		if(params.containsKey("prodata.function")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.function = (String)params.get("prodata.function"); }
		if(params.containsKey("prodata.workEmail")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.workEmail = (String)params.get("prodata.workEmail"); }
		if(params.containsKey("prodata.workMobile")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.workMobile = (String)params.get("prodata.workMobile"); }
		if(params.containsKey("prodata.workTelephone")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.workTelephone = (String)params.get("prodata.workTelephone"); }
		if(params.containsKey("prodata.workFax")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.workFax = (String)params.get("prodata.workFax"); }
		if(params.containsKey("prodata.custom1")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.custom1 = (String)params.get("prodata.custom1"); }
		if(params.containsKey("prodata.custom2")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.custom2 = (String)params.get("prodata.custom2"); }
		if(params.containsKey("prodata.custom3")) { if(ppi == null) ppi = profile.getPersonalInfo(); ppi.custom3 = (String)params.get("prodata.custom3"); }
		
		String ssyncEnabled = (String)params.get("syncenabled");
		String syncPassword = (String)params.get("syncpassword");
		String syncAlertEnabled = (String)params.get("syncalertenabled");
		String syncAlertTol = (String)params.get("syncalerttol");
		
		Locale locale = null;
		
		String iddomain = wtd.getLocalIDDomain();
		
		// The display name is written to users and principals, each failure ignored separately.
		// The profile is updated even if both statements failed, as long as the connection opened.
		if (displayname!=null) {
			String desc = Utils.getSQLString(displayname);
			String sql1 = "update users set username='"+desc+"' where iddomain='"+iddomain+"' and login='"+profile.getUser()+"'";
			String sql2 = "update principals set description='"+desc+"' where idprincipal='"+profile.getIdPrincipal()+"'";
			
			Connection con = null;
			Statement stmt = null;
			
			try {
				con = wta.getMainConnection();
				stmt = con.createStatement();
				
				try  {
					stmt.executeUpdate(sql1);
				} catch (SQLException exc) {
				
				}
				
				try {
					stmt.executeUpdate(sql2);
				} catch (SQLException exc) {
				
				}
				
				profile.setDisplayName(displayname);
			} catch (SQLException exc) {
				exc.printStackTrace();
			} finally {
				if (stmt!=null) try  { stmt.close(); } catch(Exception exc) {}
				if (con!=null) try  { con.close(); } catch(Exception exc) {}
			}
		}
		
		SQLBuffer sb1 = new SQLBuffer(SQLBuffer.Type.UPDATE,"users");
		SQLBuffer sb2 = new SQLBuffer(SQLBuffer.Type.UPDATE,"usersettings");
		
		// SQLBuffer collects fields into an UPDATE. users and usersettings receive the same theme,
		// color and language values, but only users gets the admin and sync fields.
		if (theme!=null) { sb1.addStringField("theme", theme); sb2.addStringField("theme", theme); }
		if (color!=null) { sb1.addStringField("color", color); sb2.addStringField("color", color); }
		if (language!=null) {
			// The country is the language code upper-cased, so "it" gives locale it_IT and "en"
			// gives en_EN.
			String country = language.toUpperCase();
			locale = new Locale(language,country);
			sb1.addStringField("language", language);
			sb2.addStringField("language", language);
			sb1.addStringField("country", country);
			sb2.addStringField("country", country);
		}
		
		if (sseclevel!=null) {
			sb1.addStringField("security_level", sseclevel);
			// A security-level change cannot be applied to the live profile field by field, so the
			// session is reloaded through _changeUser at the end.
			doChangeUser=true;
		}
		
		if (sisadmin!=null) sb1.addStringField("isadmin", sisadmin.equals("true")?"Y":"N");
		
		// Prodata saving (boolean value)
		if(prodataEditable != null && (wts.isAdminAll() || wts.isAdministrator())) {
			sm.setUserSetting(profile, "main", "profiledata.editable", prodataEditable);
		}
		
		if (susertype!=null) sb1.addStringField("user_type", susertype);
		
		// Prodata saving (text value)
		if(ppi != null) {
			// Personal info is applied when the caller is an administrator, or when either the
			// system-level or the user-level profiledata.editable setting is true. Each setting
			// defaults to false when unset.
			boolean sysProfiledataEditable = LangUtils.value(sm.getServiceSettingByPriority(profile.getIDDomain(), "main", "profiledata.editable"), false);
			boolean userProfiledataEditable = LangUtils.value(sm.getUserSetting(profile, "main", "profiledata.editable"), false);
			
			if(wts.isAdminAll() || wts.isAdministrator() || sysProfiledataEditable || userProfiledataEditable) {
				// Provided data is used only if current user is an admin-all or admin or if editing has been granted on "prodata" settings...
				profile.setPersonalInfo(ppi);
			}
		}
		
		if (ssyncEnabled!=null) sb1.addStringField("syncenabled", ssyncEnabled.equals("true")?"Y":"N");
		if (syncPassword!=null) sb1.addStringField("syncpassword", syncPassword);
		
		// The sync alert settings go to the settings manager right away, not through the users
		// table, so they are saved even if the later SQL fails.
		if (syncAlertEnabled!=null) sm.setUserSetting(profile, "main", "devices.sync.alert.enabled", syncAlertEnabled);
		if (syncAlertTol!=null) sm.setUserSetting(profile, "main", "devices.sync.alert.tolerance", syncAlertTol);
		
		String sql1 = null;
		String sql2 = null;
		
		// The WHERE clause is set only when fields exist, so no update runs when nothing applies
		// to that table.
		if (sb1.hasFields()) {
			sb1.setWhere("iddomain='"+iddomain+"' and login='"+profile.getUser()+"'");
			sql1 = sb1.getSQL();
		}
		
		if (sb2.hasFields()) {
			sb2.setWhere("idprincipal="+profile.getIdPrincipal());
			sql2 = sb2.getSQL();
		}
		
		Connection con = null;
		Statement stmt = null;
		
		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			// A failure updating users is rethrown and aborts the rest (usersettings, sync
			// account, profile refresh) as a RuntimeException. A failure on usersettings is
			// ignored.
			if (sql1!=null) {
				try {
					stmt.executeUpdate(sql1);
				} catch (SQLException exc) {
					throw exc;
				
				}
			}
			
			if (sql2!=null) {
				try {
					stmt.executeUpdate(sql2);
				} catch (SQLException exc) {
				
				}
			}
			
			// The sync account is touched only when the sync flag or password was sent, and it
			// runs after the local tables are updated.
			if (ssyncEnabled!=null || syncPassword!=null) {
				updateFunambol(wtd, profile, ssyncEnabled, syncPassword);
			}
			
			// Without a security-level change only the changed profile fields are copied into
			// memory; with one, _changeUser rebuilds the profile and these assignments are not
			// needed.
			if (!doChangeUser) {
		
				if (theme!=null) profile.setTheme(theme);
				if (color!=null) profile.setColor(color);
				if (locale!=null) profile.setLocale(locale);
				if (ssyncEnabled!=null) profile.setSyncEnabled(ssyncEnabled.equals("true"));
				if (syncPassword!=null) profile.setSyncPassword(syncPassword);
				
			}
			else {
				_changeUser(wts,iddomain, profile.getUser());
			}
			
			
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new RuntimeException(exc);
		} finally {
			if (stmt!=null) try { stmt.close(); } catch (Exception exc) {}
			if (con!=null) try { con.close(); } catch (Exception exc) {}
		}
	}
	
	
	/**
	 * Keeps the sync server's user table in step with the sync options. It enables or creates the
	 * account when sync is on or a password is sent, and deletes the user and role rows otherwise.
	 * Errors are only printed.
	 */
	private void updateFunambol(WebTopDomain wtd, UserProfile profile, String ssyncEnabled, String syncPassword) {
		
		Connection scon = null;
		Statement sstmt = null;
		ResultSet srs = null;
		
		try {
			
			scon = wtd.getSyncConnection();
			
			String iddomain = wtd.getLocalIDDomain();
			sstmt = scon.createStatement();
			
			String login = profile.getUser();
			// Sending a password alone counts as enabling. For example syncenabled=false with a
			// password still creates or updates the account.
			boolean enabled = (ssyncEnabled!=null && ssyncEnabled.equals("true"));
			if (!enabled && syncPassword!=null) enabled=true;
			if (enabled) {						
				// The sync username is login@iddomain; the same key is used by every statement in
				// this method.
				srs = sstmt.executeQuery("select * from fnbl_user where username='"+login+"@"+iddomain+"'");
				boolean active = srs.next();
				srs.close();
				// An existing account is only updated when a new password was sent, encrypted with
				// FunambolEncryptionTool.
				if (active) {
					if (syncPassword!=null) {
						String encPassword = FunambolEncryptionTool.encrypt(syncPassword);
						sstmt.executeUpdate("update fnbl_user set password='"+encPassword+"' where username='"+login+"@"+iddomain+"'");
					}
				}
				else {
					// A new account without a password is created with the encryption of an empty
					// string.
					if (syncPassword==null) syncPassword="";
					String encPassword = FunambolEncryptionTool.encrypt(syncPassword);
					String fname="";
					String lname="";
					String desc = profile.getDisplayName();
					// The display name is split at the first space: "First Last Name" gives fname
					// "First" and lname "Last Name". A name with no leading word break puts the
					// whole name in both fields.
					int ix = desc.indexOf(" ");
					if (ix>0) {
						fname = desc.substring(0,ix).trim();
						lname = desc.substring(ix+1).trim();
					}
					else {
						fname = desc;
						lname = desc;
					}
					fname = Utils.getSQLString(fname);
					lname = Utils.getSQLString(lname);
					sstmt.executeUpdate("insert into fnbl_user values ('"+login+"@"+iddomain+"','"+encPassword+"','"+profile.getEmailAddress()+"','"+fname+"','"+lname+"')");
					sstmt.executeUpdate("insert into fnbl_user_role values ('"+login+"@"+iddomain+"','sync_user')");
				}
			}	
			else {
				sstmt.executeUpdate("delete from fnbl_user where username='"+login+"@"+iddomain+"'");
				sstmt.executeUpdate("delete from fnbl_user_role where username='"+login+"@"+iddomain+"'");
			}
		} catch (Exception sexc) {
			sexc.printStackTrace();
		} finally {
			if (srs!=null) try { srs.close(); } catch (SQLException exc) {}
			if (sstmt!=null) try { sstmt.close(); } catch (SQLException exc) {}
			if (scon!=null) try { scon.close(); } catch (SQLException exc) {}
		}
	}
	
	
	/**
	 * Writer-less handler that streams the add-on binary as an attachment named webtop.exe. The
	 * content type and disposition are set after getOutputStream but before any bytes are copied.
	 * Errors are only printed, which can leave a partial download.
	 */
	public void processGetWebtopNotifier(HttpServletRequest request, HttpServletResponse response) {
		AddOns addons = new AddOns();
		
		try {
			String filename="webtop.exe";
			OutputStream out = response.getOutputStream();
			InputStream in = addons.getWebTopNotifier();
			
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition","attachment; filename=\""+filename+"\"");
			
			com.evvivio.webtop.util.IOUtils.fastStreamCopy(in,out);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs the sync tool's lastsync command and returns one JSON object per device line:
	 * device_id, user and last_sync. The sync administrator sees all devices; other users see only
	 * lines whose user equals their profile e-mail.
	 */
	public void processGetDeviceList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	        
		Connection scon = null;
		Statement sstmt = null;
		ResultSet srs = null;
		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		JsonArray array = new JsonArray();
		JsonObject sout = new JsonObject();
		
		boolean success=false;
		
		try {
			// The admin check is done once, before the command runs, and is applied to each output
			// line.
			boolean admin = isSyncAdmin(environment);
			
			Shell shell = getShell(wta);
			
			if (shell!=null) {
				String base_command = getBaseCommand(wta);
				String command = base_command + "lastsync";
				
				ArrayList<String> list = shell.execute(command);
				
				// Skips the header lines and the last line of the command output
				int line=0;
				for (String l : list) {
					if (++line < 6 || line >= list.size()) continue;
					// At most three tokens are taken, so a last_sync value containing spaces stays
					// whole in tokens[2].
					String[] tokens = StringUtils.split(l, " ", 3);
					if (!admin && !StringUtils.equals(tokens[1], environment.getUserProfile().getEmailAddress())) continue;
					
					JsonObject jo = new JsonObject();
					jo.addProperty("device_id", tokens[0]);
					jo.addProperty("user", tokens[1]);
					jo.addProperty("last_sync", tokens[2]);
					array.add(jo);
				}
			}
			
			// success and devices are added only when no exception occurred; on failure the
			// printed object is empty, "{}".
			success=true;
			sout.addProperty("success", success);
			sout.add("devices", array);
			
		} catch (Exception sexc) {
			sexc.printStackTrace();
		} finally {
			if (srs!=null) try { srs.close(); } catch (SQLException exc) {}
			if (sstmt!=null) try { sstmt.close(); } catch (SQLException exc) {}
			if (scon!=null) try { scon.close(); } catch (SQLException exc) {}
		}
		
		out.println(sout);
	}
	
	

	/**
	 * Chooses a remote or local Shell from the main settings. With sync.isssh "true" it connects
	 * to sync.host with the user and password settings and the port, which defaults to 22 when
	 * empty. A non-numeric port throws NumberFormatException. Any other value gives a local Shell.
	 */
	public static Shell getShell(WebTopApp wta) throws Exception {
		Shell shell=null;
		
		String isssh = wta.getMainSetting("sync.isssh");
		if (isssh!=null && isssh.equals("true")) {
			String host = wta.getMainSetting("sync.host");
			String user = wta.getMainSetting("sync.userhost");
			String password = wta.getMainSetting("sync.pswhost");
			String port = wta.getMainSetting("sync.porthost");
			if (port==null || port.equals("")) port="22";
			int p = Integer.parseInt(port);
			shell = new Shell(host,p,user,password,null);
		}
		else {
			shell = new Shell();
		}
		return shell;
	}

	
	/**
	 * Concatenates the PHP path, "php ", the tool path and the script name with "-a ". The
	 * settings are expected to end with a path separator, since none is inserted.
	 */
	public static String getBaseCommand(WebTopApp wta) {
		String php_path = wta.getMainSetting("sync.phppath");
		String zpush_path = wta.getMainSetting("sync.zpushpath");
		String r="" + php_path + "php " + zpush_path + "z-push-admin.php -a ";
		
		return r;
	}

	/**
	 * Same as getShell but reads the sync settings of the given domain rather than the main
	 * settings.
	 */
	public Shell getShell2(WebTopApp wta, String iddomain) throws Exception {
		Shell shell=null;
		
		String isssh = wta.getDomainSetting(iddomain, "sync", "isssh");
		if (isssh!=null && isssh.equals("true")) {
			String host = wta.getDomainSetting(iddomain, "sync", "host");
			String user = wta.getDomainSetting(iddomain, "sync", "userhost");
			String password = wta.getDomainSetting(iddomain, "sync", "pswhost");
			String port = wta.getDomainSetting(iddomain, "sync", "porthost");
			if (port==null || port.equals("")) port="22";
			int p = Integer.parseInt(port);
			shell = new Shell(host,p,user,password,null);
		}
		else {
			shell = new Shell();
		}
		return shell;
	}
	
	/**
	 * Domain-scoped version of getBaseCommand, reading the paths of the current user's domain.
	 */
	public String getBaseCommand2(Environment environment, WebTopApp wta) {
		String php_path = wta.getDomainSetting(environment.getUserProfile().getIDDomain(), "sync", "phppath");
		String zpush_path = wta.getDomainSetting(environment.getUserProfile().getIDDomain(), "sync", "zpushpath");
		String r="" + php_path + "php " + zpush_path + "z-push-admin.php -a ";
		
		return r;
	}


	/**
	 * Removes a sync device. Non-admin users may act only on entries whose user equals their own
	 * profile e-mail; otherwise the exception skips the command and an empty "{}" is printed.
	 */
	public void processRemoveDevice(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	        
		Connection scon = null;
		Statement sstmt = null;
		ResultSet srs = null;
		
		String device = request.getParameter("device");
		String user = request.getParameter("user");
		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		JsonObject sout = new JsonObject();
		
		boolean success=false;
		
		try {
			Shell shell = getShell(wta);
			
			if (shell!=null) {
				String base_command = getBaseCommand(wta);
				if (!isSyncAdmin(environment) && !StringUtils.equals(user, environment.getUserProfile().getEmailAddress())) throw new Exception("Device not owned by current user");
				// Both device and user are single-quoted with shellQuote before joining the
				// command line.
				String command = base_command + "remove -d " + shellQuote(device) + " -u " + shellQuote(user);
				
				shell.execute(command);
			}			
			success=true;
			sout.addProperty("success", success);
			
		} catch (Exception sexc) {
			sexc.printStackTrace();
		} finally {
			if (srs!=null) try { srs.close(); } catch (SQLException exc) {}
			if (sstmt!=null) try { sstmt.close(); } catch (SQLException exc) {}
			if (scon!=null) try { scon.close(); } catch (SQLException exc) {}
		}
		
		out.println(sout);
	}
	
	/**
	 * Returns the sync tool's "list" output for one device and user, joined with CRLF, under the
	 * same ownership rule as processRemoveDevice. If the shell is null, info is an empty string
	 * with success true.
	 */
	public void processDetailInfo(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	        
		Connection scon = null;
		Statement sstmt = null;
		ResultSet srs = null;
		
		String device = request.getParameter("device");
		String user = request.getParameter("user");
		
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		JsonObject sout = new JsonObject();
		
		boolean success=false;
		
		try {
			Shell shell = getShell(wta);

			String line="";
			
			if (shell!=null) {
				String base_command = getBaseCommand(wta);
				if (!isSyncAdmin(environment) && !StringUtils.equals(user, environment.getUserProfile().getEmailAddress())) throw new Exception("Device not owned by current user");
				String command = base_command + "list -d " + shellQuote(device) + " -u " + shellQuote(user);
				
				ArrayList<String> list = shell.execute(command);
				
				for (String l : list) {
					line+=l + "\r\n";
				}
			}			
			success=true;
			sout.addProperty("success", success);
			sout.addProperty("info", line);
			
		} catch (Exception sexc) {
			sexc.printStackTrace();
		} finally {
			if (srs!=null) try { srs.close(); } catch (SQLException exc) {}
			if (sstmt!=null) try { sstmt.close(); } catch (SQLException exc) {}
			if (scon!=null) try { scon.close(); } catch (SQLException exc) {}
		}
		
		out.println(sout);
	}
	
	/** The administrator of all domains, who sees and handles every user's sync devices. */
	private static boolean isSyncAdmin(Environment environment) {
		// Matches only the login "admin" with an empty or null domain id; an "admin" user of a
		// named domain is not a sync administrator.
		return environment.getUserProfile().getUser().equals("admin") && StringUtils.isEmpty(environment.getUserProfile().getIDDomain());
	}
	
	/**
	 * The node name is concatenated into SQL as a column name, so each sharing handler checks it
	 * against these four names first. The check is case-sensitive and rejects null.
	 */
	private static boolean isSharingNode(String nodename) {
		return "contacts".equals(nodename) || "calendar".equals(nodename) || "tasks".equals(nodename) || "mail".equals(nodename);
	}
	
	/**
	 * POSIX single-quote escaping: each ' becomes '\'' and the whole value is wrapped in quotes.
	 * Example: a'b becomes 'a'\''b'. null is treated as an empty string, giving ''.
	 */
	private static String shellQuote(String value) {
		if (value == null) value = "";
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Saves the tool panel width as the user's main viewport.tool.width setting. A missing or
	 * non-numeric width is reported as a JSON error, not a servlet error.
	 */
	public void processSetToolComponentWidth(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	    WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
        try {
		    Integer width = ServletUtils.getIntParameter(request, "width", true);
            wta.getSettingsManager().setUserSetting(env.getUserProfile(), "main", "viewport.tool.width", width);
		    new JsonResult().printTo(out);
        } catch(Exception ex) {
            WebTopApp.logger.error("Error executing action SetToolComponentWidth", ex);
		    new JsonResult(false, "Unable to save Tool width").printTo(out);
        }
	}
}
