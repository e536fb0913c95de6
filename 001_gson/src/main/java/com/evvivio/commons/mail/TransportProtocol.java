package com.evvivio.commons.mail;

import java.util.Properties;

/**
 * An SMTP transport with its security mode. Its JavaMail properties are named after the
 * protocol ("mail.smtp.*" or "mail.smtps.*"), which is also the name to pass to
 * Session.getTransport.
 */
public enum TransportProtocol {
	SMTP("smtp", false, false),
	SMTP_SSL("smtp", true, false),
	SMTP_STARTTLS("smtp", false, true),
	SMTPS("smtps", true, false);
	
	private final String protocol;
	private final boolean ssl;
	private final boolean starttls;
	
	private TransportProtocol(String protocol, boolean ssl, boolean starttls) {
		this.protocol = protocol;
		this.ssl = ssl;
		this.starttls = starttls;
	}
	
	/**
	 * protocol is "smtp" or "smtps" (any case); null for anything else. smtps always uses SSL;
	 * with smtp, ssl wins over starttls.
	 */
	public static TransportProtocol parse(String protocol, boolean ssl, boolean starttls) {
		if("smtps".equalsIgnoreCase(protocol)) return SMTPS;
		if("smtp".equalsIgnoreCase(protocol)) {
			if(ssl) return SMTP_SSL;
			if(starttls) return SMTP_STARTTLS;
			return SMTP;
		}
		return null;
	}
	
	/**
	 * "mail.smtp.host" for name "host".
	 */
	public String getPropertyName(String name) {
		return "mail." + protocol + "." + name;
	}
	
	/**
	 * Sets the security properties of this mode. STARTTLS is also made required, so that a
	 * server not offering it fails instead of going on in clear text.
	 */
	public void applyProperties(Properties props) {
		if(ssl) props.setProperty(getPropertyName("ssl.enable"), "true");
		if(starttls) {
			props.setProperty(getPropertyName("starttls.enable"), "true");
			props.setProperty(getPropertyName("starttls.required"), "true");
		}
	}
}
