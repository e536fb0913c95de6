package com.evvivio.webtop.mail;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;

import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The mail service of a session (service "mail"), as the other services use it: sendMsg sends a
 * SimpleMessage through the SMTP server of the user's domain (WebTopDomain.getSMTPHost and
 * getSMTPPort: the domain's mail.smtp settings, else the main ones).
 */
public class MailService extends WebTopService {
	
	public static final Logger logger = WebTopService.getLogger(MailService.class);
	
	private Environment environment = null;
	
	@Override
	public void initialize(Environment env) {
		this.environment = env;
	}
	
	@Override
	public void cleanup() {
	}
	
	@Override
	public void updateServerEvents() {
	}
	
	/**
	 * Sends the message from the given address. The third argument is not used (every caller
	 * passes null). A message that can't be sent is logged.
	 */
	public void sendMsg(String from, SimpleMessage msg, Object unused) {
		try {
			WebTopDomain wtd = environment.getWebTopDomain();
			MimeMessage mmsg = new MimeMessage(WebTopApp.createMailSession(wtd.getSMTPHost(), wtd.getSMTPPort()));
			mmsg.setFrom(new InternetAddress(from));
			mmsg.setRecipients(Message.RecipientType.TO, (msg.toAddresses != null) ? msg.toAddresses : InternetAddress.parse(msg.to));
			mmsg.setSubject(msg.subject, "UTF-8");
			mmsg.setSentDate(new Date());
			
			String type = StringUtils.defaultIfEmpty(msg.mime, "text/plain") + "; charset=UTF-8";
			MimeBodyPart content = new MimeBodyPart();
			content.setContent(msg.html, type);
			MimeMultipart body = null;
			if (msg.text != null) {
				body = new MimeMultipart("alternative");
				MimeBodyPart text = new MimeBodyPart();
				text.setText(msg.text, "UTF-8");
				body.addBodyPart(text);
				body.addBodyPart(content);
			}
			if (msg.attachments != null && msg.attachments.length > 0) {
				MimeMultipart mixed = new MimeMultipart("mixed");
				if (body != null) {
					content = new MimeBodyPart();
					content.setContent(body);
				}
				mixed.addBodyPart(content);
				for (Part part : msg.attachments) mixed.addBodyPart((BodyPart)part);
				body = mixed;
			}
			if (body != null) mmsg.setContent(body);
			else mmsg.setContent(msg.html, type);
			Transport.send(mmsg);
		} catch (Exception ex) {
			logger.error("Unable to send message [{}]", msg.subject, ex);
		}
	}
}
