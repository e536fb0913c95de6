package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.webtop.bol.OServiceSetting;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.dal.ServiceSettingsDb;
import com.evvivio.webtop.setting.SettingsManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second login factor (OTP). A user turns it on by choosing a delivery:
 * - "email": a random 6-digit code is mailed to the user's OTP address at each login;
 * - "googleauth": the code comes from an authenticator app (TOTP, RFC 6238: HMAC-SHA1, 30 s
 *   steps, 6 digits, through the googleauth library) sharing a Base32 secret, handed over as a
 *   QR code.
 * The user's choice lives in user settings of "main" (otp.delivery, otp.email, otp.secret). A
 * device that passed the check may be trusted: it gets a cookie naming a device id, and the
 * device is kept as a JsTrustedDevice JSON value in the user setting otp.trusteddevice.[id].
 * Addresses listed in the domain setting main.otp.trustedaddresses (IPs or CIDR ranges,
 * separated by commas or spaces) skip the check.
 */
public class OTPManager {
	static final Logger logger = LoggerFactory.getLogger(OTPManager.class);
	
	public static final String DELIVERY_EMAIL = "email";
	public static final String DELIVERY_GOOGLEAUTH = "googleauth";
	static final String SERVICE_ID = "main";
	static final String OTP_DELIVERY = "otp.delivery";
	static final String OTP_EMAIL = "otp.email";
	static final String OTP_SECRET = "otp.secret";
	static final String OTP_TRUSTEDDEVICE = "otp.trusteddevice.";
	static final String OTP_TRUSTEDADDRESSES = "otp.trustedaddresses";
	// Session properties: the login code mailed to the user, and the setup in progress.
	static final String PROP_CODE = "OTPCODE";
	static final String PROP_SETUP = "OTPSETUP";
	static final String ISSUER = "WebTop";
	static final int TRUSTED_COOKIE_MAXAGE = 365*24*3600;
	
	private static final SecureRandom random = new SecureRandom();
	private static final GoogleAuthenticator googleAuth = new GoogleAuthenticator();
	
	/**
	 * A delivery being set up: the code or the secret the user must confirm before it is saved.
	 */
	static class OTPSetup {
		String delivery;
		String emailAddress;
		Integer code;
		String secret;
	}
	
	private WebTopApp wta;
	
	public OTPManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	public boolean isEnabled(UserProfile profile) {
		return !StringUtils.isEmpty(getDeliveryMode(profile));
	}
	
	public String getDeliveryMode(UserProfile profile) {
		return sm().getUserSetting(profile, SERVICE_ID, OTP_DELIVERY);
	}
	
	public String getEmailAddress(UserProfile profile) {
		return sm().getUserSetting(profile, SERVICE_ID, OTP_EMAIL);
	}
	
	/**
	 * True when ip is one of the domain's trusted addresses.
	 */
	public boolean isTrusted(UserProfile profile, String ip) {
		String list = sm().getServiceSettingByPriority(profile.getIDDomain(), SERVICE_ID, OTP_TRUSTEDADDRESSES);
		if(StringUtils.isBlank(list) || ip == null) return false;
		for(String entry : StringUtils.split(list, ", \t;")) {
			try {
				if(addressMatches(entry, ip)) return true;
			} catch(Exception ex) {
				logger.warn("Invalid trusted address [{}]", entry);
			}
		}
		return false;
	}
	
	/**
	 * Before the login check: with email delivery a new code is mailed to the user.
	 */
	public void beforeCodeCheck(WebTopSession wts) {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		if(DELIVERY_EMAIL.equals(getDeliveryMode(profile))) {
			Integer code = generateCode();
			wts.setProperty(PROP_CODE, code);
			sendCode(profile, getEmailAddress(profile), code);
		}
	}
	
	/**
	 * Checks the code the user gave at login.
	 */
	public boolean checkCode(WebTopSession wts, Integer code) {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		String delivery = getDeliveryMode(profile);
		if(DELIVERY_EMAIL.equals(delivery)) {
			boolean valid = (code != null) && code.equals(wts.getProperty(PROP_CODE));
			if(valid) wts.clearProperty(PROP_CODE);
			return valid;
		} else if(DELIVERY_GOOGLEAUTH.equals(delivery)) {
			return checkTOTP(sm().getUserSetting(profile, SERVICE_ID, OTP_SECRET), code);
		}
		return false;
	}
	
	/**
	 * Starts setting up email delivery to the given address: a code is mailed there, which the
	 * user confirms through enableOTP.
	 */
	public void initializeEmailOTP(WebTopSession wts, String emailAddress) {
		OTPSetup setup = new OTPSetup();
		setup.delivery = DELIVERY_EMAIL;
		setup.emailAddress = emailAddress;
		setup.code = generateCode();
		wts.setProperty(PROP_SETUP, setup);
		sendCode(wts.getEnvironment().getUserProfile(), emailAddress, setup.code);
	}
	
	/**
	 * Starts setting up authenticator delivery: a new secret, shown by
	 * generateGoogleAuthOTPQRCodeImage, which the user confirms through enableOTP.
	 */
	public void initializeGoogleAuthOTP(WebTopSession wts) {
		OTPSetup setup = new OTPSetup();
		setup.delivery = DELIVERY_GOOGLEAUTH;
		setup.secret = googleAuth.createCredentials().getKey();
		wts.setProperty(PROP_SETUP, setup);
	}
	
	/**
	 * The QR code (PNG) of the authenticator secret being set up.
	 */
	public ByteArrayOutputStream generateGoogleAuthOTPQRCodeImage(WebTopSession wts, Integer size) throws IOException {
		OTPSetup setup = (OTPSetup)wts.getProperty(PROP_SETUP);
		UserProfile profile = wts.getEnvironment().getUserProfile();
		String account = profile.getUser() + "@" + profile.getWebTopDomain().getAuthenticationDomain().getDomain();
		String uri = GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(ISSUER, account, new GoogleAuthenticatorKey.Builder(setup.secret).build());
		try {
			BitMatrix matrix = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, size, size);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "PNG", baos);
			return baos;
		} catch(WriterException ex) {
			throw new IOException(ex);
		}
	}
	
	/**
	 * Saves the delivery being set up if the code confirms it.
	 */
	public boolean enableOTP(WebTopSession wts, String delivery, Integer code) {
		OTPSetup setup = (OTPSetup)wts.getProperty(PROP_SETUP);
		if((setup == null) || !setup.delivery.equals(delivery)) return false;
		
		UserProfile profile = wts.getEnvironment().getUserProfile();
		if(DELIVERY_EMAIL.equals(delivery)) {
			if((code == null) || !code.equals(setup.code)) return false;
			sm().setUserSetting(profile, SERVICE_ID, OTP_EMAIL, setup.emailAddress);
		} else if(DELIVERY_GOOGLEAUTH.equals(delivery)) {
			if(!checkTOTP(setup.secret, code)) return false;
			sm().setUserSetting(profile, SERVICE_ID, OTP_SECRET, setup.secret);
		} else {
			return false;
		}
		sm().setUserSetting(profile, SERVICE_ID, OTP_DELIVERY, delivery);
		wts.clearProperty(PROP_SETUP);
		return true;
	}
	
	/**
	 * Removes every OTP setting of the user, trusted devices included.
	 */
	public void disableOTP(WebTopSession wts) throws Exception {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		Connection con = null;
		try {
			con = wta.getMainConnection();
			ServiceSettingsDb.deleteByDomainServiceLoginKeyLike(con, profile.getIDDomain(), SERVICE_ID, profile.getUser(), "otp.%");
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	public ArrayList<JsTrustedDevice> getTrustedDevices(UserProfile profile) throws Exception {
		Connection con = null;
		try {
			con = wta.getMainConnection();
			return JsTrustedDevice.asList(ServiceSettingsDb.selectByDomainServiceLoginKeyLike(con, profile.getIDDomain(), SERVICE_ID, profile.getUser(), OTP_TRUSTEDDEVICE + "%"));
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Null when the user has no such trusted device.
	 */
	public JsTrustedDevice getTrustedDevice(UserProfile profile, String deviceId) {
		return JsTrustedDevice.fromJson(sm().getUserSetting(profile, SERVICE_ID, OTP_TRUSTEDDEVICE + deviceId));
	}
	
	public boolean isThisDeviceTrusted(UserProfile profile, TrustedDeviceCookie cookie) {
		JsTrustedDevice td = getTrustedDevice(profile, cookie.deviceId);
		return (td != null) && StringUtils.equals(td.account, cookie.account);
	}
	
	/**
	 * Records the requesting device as trusted by the user; the caller writes its cookie.
	 */
	public JsTrustedDevice trustThisDevice(UserProfile profile, HttpServletRequest request) {
		JsTrustedDevice td = new JsTrustedDevice(UUID.randomUUID().toString().replace("-", ""), getAccount(profile), System.currentTimeMillis(), request.getHeader("User-Agent"));
		Connection con = null;
		try {
			con = wta.getMainConnection();
			OServiceSetting item = new OServiceSetting(profile.getIDDomain(), SERVICE_ID, profile.getUser(), OTP_TRUSTEDDEVICE + td.deviceId);
			item.value = JsonResult.gson.toJson(td);
			ServiceSettingsDb.insert(con, item);
		} catch(Exception ex) {
			logger.error("Error saving trusted device [{}]", td.deviceId, ex);
		} finally {
			DbUtils.closeQuietly(con);
		}
		return td;
	}
	
	public void removeTrustedDevice(UserProfile profile, String deviceId) throws Exception {
		Connection con = null;
		try {
			con = wta.getMainConnection();
			ServiceSettingsDb.deleteByDomainServiceLoginKey(con, profile.getIDDomain(), SERVICE_ID, profile.getUser(), OTP_TRUSTEDDEVICE + deviceId);
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * The user's trusted-device cookie, or null when the request has none (or an unreadable one).
	 */
	public TrustedDeviceCookie readTrustedDeviceCookie(UserProfile profile, HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if(cookies == null) return null;
		String name = getCookieName(profile);
		for(Cookie cookie : cookies) {
			if(!cookie.getName().equals(name)) continue;
			try {
				String json = new String(Base64.getUrlDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8);
				return JsonResult.gson.fromJson(json, TrustedDeviceCookie.class);
			} catch(Exception ex) {
				logger.warn("Unreadable trusted device cookie", ex);
			}
		}
		return null;
	}
	
	public void writeTrustedDeviceCookie(UserProfile profile, HttpServletResponse response, TrustedDeviceCookie tdc) {
		String json = JsonResult.gson.toJson(tdc);
		Cookie cookie = new Cookie(getCookieName(profile), Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
		cookie.setMaxAge(TRUSTED_COOKIE_MAXAGE);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
	
	public void clearTrustedDeviceCookie(UserProfile profile, HttpServletResponse response) {
		Cookie cookie = new Cookie(getCookieName(profile), "");
		cookie.setMaxAge(0);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
	
	private SettingsManager sm() {
		return wta.getSettingsManager();
	}
	
	private String getAccount(UserProfile profile) {
		return profile.getUser() + "@" + profile.getIDDomain();
	}
	
	/**
	 * One cookie per account, so users sharing a browser keep their own.
	 */
	private String getCookieName(UserProfile profile) {
		return "TD" + DigestUtils.md5Hex(getAccount(profile));
	}
	
	private Integer generateCode() {
		return random.nextInt(1000000);
	}
	
	private void sendCode(UserProfile profile, String emailAddress, Integer code) {
		try {
			String from = MessageFormat.format("noreply-webtop-otp@{0}", profile.getWebTopDomain().getAuthenticationDomain().getDomain());
			String subject = LangUtils.value(wta.lookupResource(profile, "otp.email.subject"), "WebTop security code");
			String text = MessageFormat.format(LangUtils.value(wta.lookupResource(profile, "otp.email.text"), "Your WebTop security code is: {0}"), String.format("%06d", code));
			wta.sendTextMessage(from, emailAddress, subject, text);
		} catch(Exception ex) {
			logger.error("Error sending OTP code to [{}]", emailAddress, ex);
		}
	}
	
	/**
	 * Accepts the code of the current 30 s step or of the one before or after it (clock drift).
	 */
	static boolean checkTOTP(String secret, Integer code) {
		if((secret == null) || (code == null)) return false;
		try {
			return googleAuth.authorize(secret, code);
		} catch(Exception ex) {
			logger.error("Error checking TOTP code", ex);
		}
		return false;
	}
	
	/**
	 * entry is an address, or a range as address/prefix length.
	 */
	static boolean addressMatches(String entry, String ip) throws Exception {
		String[] tokens = StringUtils.split(entry, "/", 2);
		byte[] network = InetAddress.getByName(tokens[0]).getAddress();
		byte[] address = InetAddress.getByName(ip).getAddress();
		if(network.length != address.length) return false;
		int bits = (tokens.length > 1) ? Integer.parseInt(tokens[1]) : network.length * 8;
		for(int i = 0; i < network.length; i++) {
			int n = Math.min(8, Math.max(0, bits - i * 8));
			int mask = (0xff << (8 - n)) & 0xff;
			if((network[i] & mask) != (address[i] & mask)) return false;
		}
		return true;
	}
}
