/*
 * Renders the web desktop start page for an authenticated user on both GET and POST.
 * processRequest sets up logging context from the principal and blocks logins during maintenance.
 * It then binds the session environment and calls checkOTP, whose result code selects one of four
 * outcomes: the filled start.html template, the OTP entry page, the OTP retry page, or logout and
 * redirect. checkOTP keeps an "OTP" session property that counts failed codes across requests, so
 * what a request shows depends on earlier requests in the same session. The two OTP page builders
 * fill the same otpPassword.html template and differ only in the message variable.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.commons.LangUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.MainLocaleKey;
import com.evvivio.webtop.OTPManager;
import com.evvivio.webtop.ServiceManifest;
import com.evvivio.webtop.Settings;
import com.evvivio.webtop.TrustedDeviceCookie;
import com.evvivio.webtop.UrlService;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.WebTopTheme;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentFamily;
import net.sf.uadetector.UserAgentType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@SuppressWarnings({ "unused", "serial" })
public class Start extends HttpServlet {

	// Outcome of checkOTP, paired with the trusted device found or created for this request, or
	// null; processRequest branches on result and, on success, puts trustedDevice details into the
	// page.
	class OTPCheckResult {
		// 1 = success, 0 = failure, -1 = OTP code required, -2 = wrong OTP code
		public int result=1;
		public JsTrustedDevice trustedDevice=null;
		public OTPCheckResult(int result, JsTrustedDevice trustedDevice) {
			this.result=result;
			this.trustedDevice=trustedDevice;
		}
	}

	/**
	 * Processes requests for both HTTP
	 * <code>GET</code> and
	 * <code>POST</code> methods.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		WebTopApp wta=WebTopApp.getInstance(request);

		// The page carries the session security token and profile data, so it is marked private
		// and not cacheable.
		response.setHeader("Cache-Control", "private, no-cache");
		// Stays empty when the OTP result is 0, since that branch only logs out and redirects.
		String sout="";

		getServletContext();

		try {

			// Paired with clearDC in the finally block, so the context set here and by the
			// setSessionDC calls does not outlive this request.
			WebTopApp.initDC(wta.getAppName());
			WebTopApp.logger.trace("Processing request: Start [{}]", ServletsHelper.getSessionID(request));
			// Requires an authenticated request; the principal's name is read here and again in
			// the maintenance check.
			Principal principal=request.getUserPrincipal();
			WebTopApp.setSessionDC(principal.getName());
			WebTopSession wts=WebTopSession.getInstance(request);
			SettingsManager sm=wta.getSettingsManager();
			request.getLocale();
			// --- check for maintenance
			boolean maintenance=LangUtils.value(sm.getServiceSetting("main", "maintenance"), false);
			// With maintenance on, only principal names starting with "admin" pass; the exception
			// is caught below, which logs out and forwards to Login with loginFailure set to
			// maintenance.
			if(maintenance&&!StringUtils.startsWith(principal.getName(), "admin")) throw new UnsupportedOperationException();
			// --- set current environment in WTSession
			wts.checkEnvironment(request);
			WebTopApp.setSessionDC(wts);
			
			WebTopApp.logger.debug("wts="+wts);

			WebTopApp.logger.debug("env="+wts.getEnvironment());
			
			UserProfile profile=wts.getEnvironment().getUserProfile();
			WebTopDomain wtd=wts.getEnvironment().getWebTopDomain();

			OTPCheckResult ocr=checkOTP(wts.getEnvironment(), request, response);

			if(ocr.result==1) {
				// check if a webtopid cookie must be set
				Cookie wtcookie=null;
				Cookie cookies[]=request.getCookies();

				// If several cookies are named webtopid, the loop keeps the last one.
				if(cookies!=null) for(Cookie cookie : cookies) {
					if(cookie.getName().equals("webtopid")) wtcookie=cookie;
				}

				// A new id is requested when the cookie is missing or its value is not a
				// non-negative integer; toInt gives -1 for unparsable text, so "abc" is treated
				// like a missing cookie.
				if(wtcookie==null||NumberUtils.toInt(wtcookie.getValue(), -1)<0) 
				{
					// search for a webtopid
					int wtid=wts.getNextWebTopID();

					wtcookie=new Cookie("webtopid",""+wtid);
					// Ten years in seconds: 10*365*24*3600 = 315,360,000, which fits in an int.
					wtcookie.setMaxAge(10*365*24*3600);
					// A negative id is kept in the unsent cookie object, so parseInt below still
					// succeeds and the session gets that negative id.
					if(wtid>=0) { // only sets the cookie if a webtopid is available
						response.addCookie(wtcookie);
					}
				}
				// The value is either the existing cookie, already checked to be at least 0, or
				// the string form of wtid, so it always parses.
				int webtopid=Integer.parseInt(wtcookie.getValue());
				wts.setWebTopID(webtopid);

				//-----------------------------------------------------------------------------------------
				// Start the html page.
				//-----------------------------------------------------------------------------------------

				OTPManager otpm=wta.getOTPManager();

				String lang=profile.getLanguage();
				String country=profile.getCountry();
				String theme=profile.getTheme();
				String color=profile.getColor();
				String docmgtFolder=profile.getDocumentManagementFolder();
				String sync=wtd.getSyncProvider();
				// Fax is offered only when the domain has an SMTP host and a positive port and the
				// profile itself has fax.
				boolean hasfax=wtd.getFaxSMTPHost()!=null&&wtd.getFaxSMTPPort()>0;
				if(hasfax) hasfax=profile.hasFax();
				boolean isNewsletter=profile.isNewslwetter();
				boolean syncEnabled=profile.isSyncEnabled();
				String syncPassword=profile.getSyncPassword();
				String syncPassFake="";
				// One "x" per password character: "abc1" becomes "xxxx"; only this mask reaches
				// the template.
				if(syncPassword!=null) for(int i=0; i<syncPassword.length(); i++) syncPassFake+="x";

				if(theme==null) theme="win";

				WebTopTheme wttheme=wta.getTheme(theme);
				// Unset or unknown themes fall back to "win".
				if(wttheme==null) {
					theme="win";
					wttheme=wta.getTheme(theme);
				}

				ReadableUserAgent ua=wts.getEnvironment().getReadableUserAgent();

				// Without a saved colour, Internet Explorer gets blue and every other browser
				// family gets gray.
				if(color==null) color=ua.getFamily().equals(UserAgentFamily.IE)?"blue":"gray";
				// profile data could be modified if enabled for the domain or for the user
				boolean prodataEditable=LangUtils.value(sm.getServiceSettingByPriority(profile.getIDDomain(), "main", "profiledata.editable"), false);
				// The domain-level setting is read first and the user setting only when that is
				// false, so enabling either one makes profile data editable.
				if(!prodataEditable) prodataEditable=LangUtils.value(sm.getUserSetting(profile, "main", "profiledata.editable"), false);

				// identities could be modified by the user if specified in the domain
				// or it is an administrator
				boolean identEditable=LangUtils.value(sm.getServiceSettingByPriority(profile.getIDDomain(), "mail", "identities.editable"), false);
				// Same either-or rule: the domain setting, or administrator rights held by the
				// session or the profile.
				if(!identEditable) identEditable=wts.isAdministrator()||profile.isAdministrator();
					
    			// show button for password change dialog
				boolean passButton=LangUtils.value(sm.getServiceSettingByPriority(profile.getIDDomain(), "main", "passwordbutton.show"), true);

				String toolWidth=sm.getUserSetting(profile, "main", "viewport.tool.width");

				boolean syncAlertEnabled = LangUtils.value(sm.getUserSetting(profile, "main", "devices.sync.alert.enabled"), false);
				// Defaults to a tolerance of 7 when the user has no setting.
				int syncAlertTol = LangUtils.value(sm.getUserSetting(profile, "main", "devices.sync.alert.tolerance"), 7);
				
				// Resolved relative to this class's package.
				InputStream is=this.getClass().getResourceAsStream("start.html");
				TextTemplate tt=new TextTemplate(is);

				ServletsHelper.fillPageVars(tt, wta);

				// MainService exposed info
				tt.setVar("securityToken", wts.getSecurityToken());
				tt.setVar("maintenance", String.valueOf(maintenance));
				tt.setVar("piwik", wtd.getPiwikScript());
				tt.setVar("color", color);
				tt.setVar("theme", theme);
				tt.setVar("lang", lang);
				tt.setVar("toolwidth", toolWidth);
				tt.setVar("maxservicebuttons", ""+wttheme.getMaxServiceButtons());
				tt.setVar("country", country);
				tt.setVar("liddomain", wtd.getLocalIDDomain());
				tt.setVar("loginusername", wts.getLoginUsername());
				tt.setVar("logindomain", wts.getLoginDomain());
				tt.setVar("iduser", profile.getUser());
				tt.setVar("username", profile.getUser());
				tt.setVar("displayname", Utils.jsEscape(profile.getDisplayName()));
				tt.setVar("htmldisplayname", Utils.htmlescape(profile.getDisplayName()));
				tt.setVar("docmgt", profile.hasDocumentManagement()?"true":"false");
				tt.setVar("docmgt2", profile.hasStructuredArchiving()?"true":"false");
				// Values such as these reach the page as JavaScript literals, either quoted or
				// null: folder Docs becomes 'Docs', and no folder becomes null.
				tt.setVar("docmgtfolder",docmgtFolder!=null?"'"+docmgtFolder+"'":"null");
				tt.setVar("docmgtwt",wts.getServiceSetting("mail", "docmgtwt", "false"));
				tt.setVar("isadmin", wts.isAdministrator()?"true":"false");
				tt.setVar("pisadmin", profile.isAdministrator()?"true":"false");
				tt.setVar("isnew", profile.isNew()?"true":"false");
				// the optpass var shows the button for password change: always for admin users,
				// otherwise only for webtop Auth or LDAP domains when the setting allows it.
    			tt.setVar("optpass", ""+ ((wts.isAdminAll())||((wtd.isWebTopAuth()||wtd.isWebTopLdap())&(passButton))));
				tt.setVar("usertype", profile.getUserType());
				tt.setVar("securitylevel", ""+profile.getSecurityLevel());
				tt.setVar("sync", sync!=null?"'"+sync+"'":"null");
				tt.setVar("syncenabled", syncEnabled?"true":"false");
				tt.setVar("syncpassword", syncPassFake);
				tt.setVar("hasfax", hasfax?"true":"false");
				tt.setVar("newsletter", isNewsletter?"true":"false");

				// OTP exposed info
				tt.setVar("otpEnabled", String.valueOf(otpm.isEnabled(profile)));
				tt.setVar("otpDelivery", LangUtils.value(otpm.getDeliveryMode(profile),""));
				tt.setVar("otpEmailAddress", LangUtils.value(otpm.getEmailAddress(profile),""));
				tt.setVar("otpIsTrusted", String.valueOf(ocr.trustedDevice!=null));
				tt.setVar("otpTrustedOn", (ocr.trustedDevice!=null)?ocr.trustedDevice.getISOTimestamp():"");

				tt.setVar("identEditable", String.valueOf(identEditable));
				tt.setVar("prodataEditable", String.valueOf(prodataEditable));

				// writes the json of the personal data
				tt.setVar("prodata",JsonResult.gson.toJson(profile.getPersonalInfo()));

				// adds the property whatsnew to the StartPage start expression
				boolean whatsnewEnabled=Settings.getWhatsnewEnabled(sm, profile.getIDDomain());
				// True only when the domain enables whatsnew and the profile's own flag is set.
				tt.setVar("whatsnew", whatsnewEnabled?String.valueOf(profile.getShowWhatsnew()):String.valueOf(false));

				tt.setVar("syncalertenabled", String.valueOf(syncAlertEnabled));
				tt.setVar("syncalerttol", String.valueOf(syncAlertTol));

				// add the properties 'existAddons' and 'addonsUrl'
				String addonsUrl=wta.getAddonsUrl(profile.getIDDomain());
				// Three cases: null means no add-ons; an empty string means add-ons exist but the
				// URL literal is null; otherwise the URL is quoted.
				if(addonsUrl==null) {
					tt.setVar("existAddons", "false");
					tt.setVar("addonsUrl", "null");
				}
				else {
					tt.setVar("existAddons", "true");
					if(addonsUrl.length()==0) tt.setVar("addonsUrl", "null");
					else tt.setVar("addonsUrl", "'"+addonsUrl+"'");
				}

				// prepare fax cover settings for email client
				if(hasfax) {
					String faxcover=wtd.getFaxCover();
					// "auto", in any letter case, yields an empty cover list; otherwise the named
					// cover, or "none", plus the domain's cover list.
					if(faxcover!=null&&faxcover.equalsIgnoreCase("auto")) {
						tt.setVar("faxcovers", "");
						tt.setVar("faxcover", "auto");
					}
					else {
						tt.setVar("faxcover", faxcover!=null?faxcover:"none");
						WebTopDomain.FaxCover[] covers=wtd.getFaxCovers();
						if(covers==null||covers.length==0) tt.setVar("faxcovers", "");
						else {
							StringBuffer sb=new StringBuffer();
							boolean first=true;
							for(WebTopDomain.FaxCover fc:covers) {
								if(!first) sb.append(",");
								// Each cover becomes a ['name','description'] pair, comma-joined,
								// so two covers give ['a','A'],['b','B'].
								sb.append("['"+Utils.jsEscape(fc.getName())+"','"+Utils.jsEscape(fc.getDescription())+"']");
								first=false;
							}
							tt.setVar("faxcovers", sb.toString());
						}
					}
					String ft=wtd.getFaxFileTypes();
					if(ft==null) ft="";
					// A trailing comma is always added: "pdf,tif" becomes "pdf,tif,", and no types
					// gives ",".
					tt.setVar("faxfiletypes", ft+",");
				}
				else {
					// Without fax, all three fax variables are still set, to empty strings.
					tt.setVar("faxcover", "");
					tt.setVar("faxcovers", "");
					tt.setVar("faxfiletypes", "");
				}

				// preparation of user services

				ServiceManifest smanifest=null;
				// For each service that is ok and not hidden, the s*, url and class variables are
				// set anew and then the Services block is parsed once for that service.
				ArrayList<WebTopService> services=wts.getServices();
				if(services.size()>0) {
					for(WebTopService service : services) {
						if(service.isOk()&&!service.isHidden()) {
							smanifest=wta.getServiceManifest(service.getName());
							String name=service.getName();
							String desc=service.getDescription(profile.getLocale());
							String jsclass=service.getJSClassName();
							String jspackage=service.getJSPackage();
							tt.setVar("sname", name);
							tt.setVar("sdesc", desc);
							tt.setVar("svers", smanifest.getVersion().toString());
							tt.setVar("sbuild", LangUtils.value(smanifest.getBuildDate(),""));
							tt.setVar("scomp", LangUtils.value(smanifest.getCompany(),""));
							// URL services have no JavaScript class; when isAuth holds, the domain
							// id, login and password are added as query parameters to the quoted
							// URL.
							if(service instanceof UrlService) {
								UrlService us=(UrlService)service;
								tt.setVar("sclass", "null");
								tt.setVar("spackage", "null");
								String url=us.getUrl();
								if(us.isAuth()) {
									url+="?iddomain="+profile.getIDDomain()
											+"&login="+profile.getUser()
											+"&password="+profile.getPrincipal().getPassword();
								}
								tt.setVar("url", "'"+url+"'");
							}
							else {
								tt.setVar("sclass", "'"+jsclass+"'");
								tt.setVar("spackage", "'"+jspackage+"'");
								tt.setVar("url", "null");
							}
							tt.parse("Services", true);
							WebTopApp.logger.debug("prepared service "+name);
						}
					}
				}
				else tt.setVar("Services", "");

				boolean extdebug=false;
				boolean wtdebug=false;
				Properties props=System.getProperties();
				// Only the presence of these system properties matters; their values are ignored.
				if(props.containsKey("com.evvivio.webtop.extdebug")) extdebug=true;
				if(props.containsKey("com.evvivio.webtop.wtdebug")) wtdebug=true;

				if(extdebug) tt.setVar("extdebug", "-debug");
				else tt.setVar("extdebug", "");

				if(wtdebug) tt.setVar("wtdebug", "WT.enableDebug();");
				else tt.setVar("wtdebug", "");

				// Mobile browsers get ToFade cleared; for other browsers it is not set here.
				if(ua.getType().equals(UserAgentType.MOBILE_BROWSER)) {
					tt.setVar("ToFade", "");
				}

				sout=tt.parseTetmplate();
			}
			else
			if(ocr.result==-1) 
				sout=getOtpPasswordPage(wts);
			else
			if(ocr.result==0) {
				// Result 0 follows the third wrong code; the user is logged out and redirected.
				Subject currentSubject=SecurityUtils.getSubject();
				currentSubject.logout();
				ServletUtils.redirectRequest(request, response);
			}
			else
			if(ocr.result==-2)
				sout=getOtpWrongPasswordPage(wts);

			// The content type is set before the writer is obtained, so it applies to the body
			// written next.
			ServletUtils.setHtmlContentType(response);
			PrintWriter out=response.getWriter();
			out.print(sout);
			out.close();

		}
		catch(UnsupportedOperationException ex) {
			// Reached only through the maintenance check above: the subject is logged out and the
			// request is forwarded to Login.
			Subject currentSubject=SecurityUtils.getSubject();
			currentSubject.logout();
			request.setAttribute("loginFailure", "maintenance");
			ServletUtils.forwardRequest(request, response, "Login");
			return;
		}
		finally {
			// Runs on every exit, including the maintenance forward and any exception.
			WebTopApp.clearDC();
		}
	}

	// First OTP prompt: the same template as the retry page, with an empty message.
	private String getOtpPasswordPage(WebTopSession wts) {
		WebTopApp wta=wts.getEnvironment().getWebTopApp();
		UserProfile profile=wts.getEnvironment().getUserProfile();

		InputStream is=this.getClass().getResourceAsStream("otpPassword.html");
		TextTemplate tt=new TextTemplate(is);

		ServletsHelper.fillPageVars(tt, wta);
		ServletsHelper.fillSystemInfoVars(tt, wta);

		String deliveryMode=wta.getOTPManager().getDeliveryMode(profile);
		tt.setVar("delivery", StringUtils.defaultString(deliveryMode));
		// The resource key is built from the delivery mode: mode "sms" gives "otp.sms.info", and a
		// null mode is formatted as "otp.null.info".
		tt.setVar("info", StringUtils.defaultString(wta.lookupResource(profile, MessageFormat.format("otp.{0}.info", deliveryMode))));
		tt.setVar("codevisible", "visible");
		tt.setVar("okvisible", "visible");
		tt.setVar("oklabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.ok.lbl")));
		// The trust-this-device option is shown only when the domain allows device trust.
		tt.setVar("trustvisible", Settings.getOTPDeviceTrustEnabled(wta.getSettingsManager(), profile.getIDDomain())?"visible":"hidden");
		tt.setVar("trustlabel", StringUtils.defaultString(wta.lookupResource(profile,"otp.trust.lbl")));
		tt.setVar("message", "");

		return(tt.parseTetmplate());
	}

	// Shown after a wrong code; it differs from the first prompt only by the login-failure
	// message.
	private String getOtpWrongPasswordPage(WebTopSession wts) {
		WebTopApp wta=wts.getEnvironment().getWebTopApp();
		UserProfile profile=wts.getEnvironment().getUserProfile();
		
		InputStream is=this.getClass().getResourceAsStream("otpPassword.html");
		TextTemplate tt=new TextTemplate(is);
		
		ServletsHelper.fillPageVars(tt, wta);
		ServletsHelper.fillSystemInfoVars(tt, wta);
		
		String deliveryMode=wta.getOTPManager().getDeliveryMode(profile);
		tt.setVar("delivery", StringUtils.defaultString(deliveryMode));
		tt.setVar("info", StringUtils.defaultString(wta.lookupResource(profile, MessageFormat.format("otp.{0}.info", deliveryMode))));
		tt.setVar("codevisible", "visible");
		tt.setVar("okvisible", "visible");
		tt.setVar("oklabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.ok.lbl")));
		tt.setVar("trustvisible", Settings.getOTPDeviceTrustEnabled(wta.getSettingsManager(), profile.getIDDomain())?"visible":"hidden");
		tt.setVar("trustlabel", StringUtils.defaultString(wta.lookupResource(profile,"otp.trust.lbl")));
		tt.setVar("message", StringUtils.defaultString(wta.lookupResource(profile, MainLocaleKey.LOGIN_ERROR_FAILURE)));

		return(tt.parseTetmplate());
	}

	// Decides whether this request must pass a one-time code, using the session's "OTP" property
	// to count attempts between requests; the returned device is set whenever a valid trust cookie
	// came in or trust was just granted.
	private OTPCheckResult checkOTP(Environment env, HttpServletRequest request, HttpServletResponse response) {
		SettingsManager sm=env.getWebTopApp().getSettingsManager();
		WebTopSession wts=env.getWebTopSession();
		UserProfile profile=env.getUserProfile();
		String domainId=profile.getIDDomain();
		
		OTPManager otpm=env.getWebTopApp().getOTPManager();

		JsTrustedDevice td=null;
		// The trusted device is looked up before the session check, so the page can show trust
		// details even on sessions that skip OTP.
		TrustedDeviceCookie cookie=otpm.readTrustedDeviceCookie(profile, request);
		if((cookie!=null) && otpm.isThisDeviceTrusted(profile, cookie))
			td=otpm.getTrustedDevice(profile, cookie.deviceId);

		// Only a new session is checked; later requests in the same session pass at once.
		if(!wts.isNew())
			return(new OTPCheckResult(1, td));

		String remoteIP=ServletUtils.getClientIP(request);
		WebTopApp.logger.debug("Checking OTP from remote address {}", remoteIP);

		boolean enabled=Settings.getOTPEnabled(sm, domainId);

		// OTP applies only when it is enabled for the domain and for this profile, and the session
		// is not admin-all.
		if(enabled && !env.getWebTopSession().isAdminAll() && otpm.isEnabled(profile)) {

			if(otpm.isTrusted(profile, remoteIP)) {
				WebTopApp.logger.debug("OTP check skipped: request comes from a trusted address.");
				return(new OTPCheckResult(1, td));
			}
			
			if(td!=null) {
				WebTopApp.logger.debug("OTP check skipped: request comes from a trusted device [{}]", td.deviceId);
				return(new OTPCheckResult(1, td));
			}

			// Neither the address nor the device is trusted, so any stale trust cookie is removed
			// before prompting.
			otpm.clearTrustedDeviceCookie(profile, response);

			boolean valid=false;
			int times=0;

			// On the first request the counter is created at 0 and the caller shows the code entry
			// page.
			if(!wts.hasProperty("OTP")) {
				otpm.beforeCodeCheck(wts);
				wts.setProperty("OTP", 0);
				return(new OTPCheckResult(-1, td));
			}
			else {
				// Counting trace: the first wrong code gives 1 and the second gives 2, both
				// returning -2; the third gives 3 and returns 0.
				times=(Integer)wts.getProperty("OTP");
				times+=1;

				// The code defaults to 0 when the parameter is absent.
				Integer userCode=ServletUtils.getIntParameter(request, "code", 0);
				valid=otpm.checkCode(wts, userCode);

				if(valid) {
					Boolean trust=ServletUtils.getBooleanParameter(request, "trust", false);
					// A trust request is ignored unless the domain allows device trust.
					if(trust && !Settings.getOTPDeviceTrustEnabled(sm, domainId)) trust=false;
					if(trust) {
						td=otpm.trustThisDevice(profile, request);
						otpm.writeTrustedDeviceCookie(profile, response, new TrustedDeviceCookie(td));
					}
					// Cleared on success, so the count does not carry over.
					wts.clearProperty("OTP");
					return(new OTPCheckResult(1, td));
				}
				else {
					if(times>=3) return(new OTPCheckResult(0, td));					
					else wts.setProperty("OTP", times);
					return(new OTPCheckResult(-2, td));
				}
			}
		}

		// The three logged values are the conditions tested above, so the log shows which one
		// skipped the check.
		WebTopApp.logger.debug("OTP check skipped [{}, {}, {}]", enabled, env.getWebTopSession().isAdminAll(), otpm.isEnabled(profile));
		return(new OTPCheckResult(1, td));
	}

	// <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">

	/**
	 * Handles the HTTP
	 * <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// GET and POST share processRequest, so the OTP code and trust flag can come from either
		// method.
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}// </editor-fold>
}
