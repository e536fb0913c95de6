package com.evvivio.webtop.mail;

import javax.mail.Address;
import javax.mail.Part;

/**
 * A message to send through MailService.sendMsg: subject, recipients (an address list as text or
 * addresses), the body (html with its plain-text alternative) and attached parts.
 */
public class SimpleMessage {
	
	int id;
	String subject = null;
	String to = null;
	Address[] toAddresses = null;
	String html = null;
	String text = null;
	String mime = null;
	Part[] attachments = null;
	
	public SimpleMessage(int id) {
		this.id = id;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * The recipients as text: one address or a comma-separated list.
	 */
	public void setTo(String to) {
		this.to = to;
		this.toAddresses = null;
	}
	
	public void setTo(Address[] to) {
		this.toAddresses = to;
		this.to = null;
	}
	
	/**
	 * The body: content of the given mime type (e.g. "text/html") and its plain-text alternative
	 * (none when null).
	 */
	public void setContent(String html, String text, String mime) {
		this.html = html;
		this.text = text;
		this.mime = mime;
	}
	
	public void setAttachments(Part[] attachments) {
		this.attachments = attachments;
	}
}
