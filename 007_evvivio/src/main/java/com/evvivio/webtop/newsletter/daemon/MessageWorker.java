/*
 * Turns one incoming newsletter message into personalised copies, one for each contact reached
 * through the message's recipient addresses. getRecipientsData reads each address as a list
 * reference, "<id>@list..." or "<id>[.<filterId>]@sqllist...", and expands it from the database
 * into a map from email to OItem field data. run then copies the message once per entry, addresses
 * the copy to that email, fills template keys in the subject and in every text part, optionally
 * injects an analytics script into HTML parts, sends the copy and sleeps between sends. Outcomes
 * gather in three StringBuilders, and SendWarningMessage mails them as a report to
 * reportRecipient.
 */
package com.evvivio.webtop.newsletter.daemon;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.webtop.newsletter.bol.ODsList;
import com.evvivio.webtop.newsletter.bol.ODsListFilter;
import com.evvivio.webtop.newsletter.bol.OExclusion;
import com.evvivio.webtop.newsletter.bol.OItem;
import com.evvivio.webtop.newsletter.bol.OListContact;
import com.evvivio.webtop.newsletter.dal.DsListsDb;
import com.evvivio.webtop.newsletter.dal.DsListsFiltersDb;
import com.evvivio.webtop.newsletter.dal.ExclusionsDb;
import com.evvivio.webtop.newsletter.dal.ListsContactsDb;
import com.evvivio.webtop.util.IOUtils;
import com.evvivio.webtop.util.TextTemplate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.apache.commons.lang3.StringUtils;

public class MessageWorker implements Runnable {
	
	public static final String EMAIL_TEMPLATE_KEY = "EMAIL";
	public static final String FIRSTNAME_TEMPLATE_KEY = "FIRSTNAME";
	public static final String LASTNAME_TEMPLATE_KEY = "LASTNAME";
	public static final String COMPANY_TEMPLATE_KEY = "COMPANY";
	public static final String ADDRESS_TEMPLATE_KEY = "ADDRESS";
	public static final String CITY_TEMPLATE_KEY = "CITY";
	public static final String STATE_TEMPLATE_KEY = "STATE";
	public static final String COUNTRY_TEMPLATE_KEY = "COUNTRY";
	public static final String TELEPHONE_TEMPLATE_KEY = "TELEPHONE";
	public static final String FAX_TEMPLATE_KEY = "FAX";
	public static final String MOBILE_TEMPLATE_KEY = "MOBILE";
	public static final String WEBSITE_TEMPLATE_KEY = "WEBSITE";
	public static final String ACTIVITY_TEMPLATE_KEY = "ACTIVITY";
	public static final String SECTOR_TEMPLATE_KEY = "SECTOR";
	public static final String AGE_TEMPLATE_KEY = "AGE";
	public static final String CUSTOM_1_TEMPLATE_KEY = "CUSTOM_1";
	public static final String CUSTOM_2_TEMPLATE_KEY = "CUSTOM_2";
	public static final String CUSTOM_3_TEMPLATE_KEY = "CUSTOM_3";
	public static final String CUSTOM_4_TEMPLATE_KEY = "CUSTOM_4";
	public static final String CUSTOM_5_TEMPLATE_KEY = "CUSTOM_5";
	public static final String CUSTOM_6_TEMPLATE_KEY = "CUSTOM_6";
	public static final String CUSTOM_7_TEMPLATE_KEY = "CUSTOM_7";
	public static final String CUSTOM_8_TEMPLATE_KEY = "CUSTOM_8";
	public static final String CUSTOM_9_TEMPLATE_KEY = "CUSTOM_9";
	public static final String CUSTOM_10_TEMPLATE_KEY = "CUSTOM_10";
	public static final String PASSWORD_TEMPLATE_KEY = "PASSWORD";
	
	/**
	 * Keys copied from an OItem into each template; PASSWORD is left out because
	 * replaceTemplateKeywords sets it separately, and only when a generator is configured and the
	 * text contains it.
	 */
	public static final String[] TEMPLATE_KEYS = {
		EMAIL_TEMPLATE_KEY,
		FIRSTNAME_TEMPLATE_KEY,
		LASTNAME_TEMPLATE_KEY,
		COMPANY_TEMPLATE_KEY,
		ADDRESS_TEMPLATE_KEY,
		CITY_TEMPLATE_KEY,
		STATE_TEMPLATE_KEY,
		COUNTRY_TEMPLATE_KEY,
		TELEPHONE_TEMPLATE_KEY,
		FAX_TEMPLATE_KEY,
		MOBILE_TEMPLATE_KEY,
		WEBSITE_TEMPLATE_KEY,
		ACTIVITY_TEMPLATE_KEY,
		SECTOR_TEMPLATE_KEY,
		AGE_TEMPLATE_KEY,
		CUSTOM_1_TEMPLATE_KEY,
		CUSTOM_2_TEMPLATE_KEY,
		CUSTOM_3_TEMPLATE_KEY,
		CUSTOM_4_TEMPLATE_KEY,
		CUSTOM_5_TEMPLATE_KEY,
		CUSTOM_6_TEMPLATE_KEY,
		CUSTOM_7_TEMPLATE_KEY,
		CUSTOM_8_TEMPLATE_KEY,
		CUSTOM_9_TEMPLATE_KEY,
		CUSTOM_10_TEMPLATE_KEY
	};
	
	/**
	 * MessageFormat pattern: {0} is the base URL without scheme, {1} the site id and {2} the
	 * recipient address; doubled quotes yield one quote and quoted braces yield literal braces, so
	 * the JavaScript blocks survive formatting.
	 */
	public static final String PIWIK_SCRIPT = "" +
		"<script type=\"text/javascript\">" + 
		"var pkBaseURL = ((\"https:\" == document.location.protocol) ? \"https://{0}\" : \"http://{0}\");" +
		"document.write(unescape(\"%3Cscript src=''\" + pkBaseURL + \"piwik.js'' type=''text/javascript''%3E%3C/script%3E\"));" +
		"</script><script type=\"text/javascript\">" +
		"try '{'var piwikTracker = Piwik.getTracker(pkBaseURL + \"piwik.php\", {1});" +
		"piwikTracker.trackPageView();" +
		"piwikTracker.enableLinkTracking();" +
		"piwikTracker.setCustomVariable(1,\"recipient\", \"{2}\", scope = \"page\");" +
		"'}' catch( err ) '{}'" +
		"</script>";
	
	String name;
	Configuration config;
	Session session;
	MimeMessage message;
	/**
	 * Pause in milliseconds between two real sends, read once from the configuration when the
	 * worker is built.
	 */
	long frequency;
	Address reportRecipient;
	
	public MessageWorker(String name, Configuration config, Session session, MimeMessage message, Address reportRecipient) {
		this.name=name;
		this.config=config;
		this.session=session;
		this.message=message;
		this.frequency=config.getFrequency();
		this.reportRecipient=reportRecipient;
	}

	@Override
	public void run() {
		
		// Becomes true only if the whole recipient loop ends without escaping to the outer catch;
		// it chooses between the OK/WARNING subjects and the ERRORE subject.
		boolean finished=false;
		//prepare result objects
		HashMap<String, OItem> recipientsData=null;
		// oklist holds addresses that got past the send step, errlist holds malformed addresses,
		// and sblog holds free-text warnings from lookup and from other send failures.
		StringBuilder oklist=new StringBuilder();
		StringBuilder errlist=new StringBuilder();
		StringBuilder sblog=new StringBuilder();
		
		int count=0;
		
		try {
			//find recipient list
			if (Main.debug) System.out.println("Querying for recipient's data...");
			// A failing list address does not throw here; it is only logged to sblog, so an empty
			// map alongside warnings is a normal result.
			recipientsData=getRecipientsData(message.getAllRecipients(), sblog);
			int total=recipientsData.size();
			if (Main.debug) System.out.println(MessageFormat.format("Found {0} recipients", total));
			
			
			boolean test=false;
			String[] headers = null;
			
			headers =message.getHeader("X-Newsletter-Test");
			
			// Test mode needs exactly one X-Newsletter-Test header whose value is "true"; it skips
			// both the send and the throttling sleep, yet recipients still land in oklist.
			if (headers!=null && headers.length ==1&& headers[0].equals("true"))
				test=true;
				
				
			if (test) System.out.println("Message test mode active: will not send any email to selected recipients.");
			
			Date date=null;
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
			
			// HashMap iteration order is undefined, so copies are not sent in list order.
			for (String email: recipientsData.keySet()) {
				count++;
				
				// The date is read again on each pass only to label the debug line.
				date=message.getReceivedDate();
				if (date==null) date=message.getSentDate();
				
				if (Main.debug) System.out.println(MessageFormat.format("[{0}] Started working on message for ''{1}'' [{2} of {3}]", (date==null) ? "" : sdf.format(date), email, count, total));
				
				try {
					
					OItem item=recipientsData.get(email);
					
					// A malformed address throws AddressException here, and that path reports the
					// email in errlist instead of sblog.
					InternetAddress ia=new InternetAddress(email);
					
					// Clone the original message
					MimeMessage xmsg = new MimeMessage(message);
					//clear recipients
					xmsg.setRecipients(Message.RecipientType.TO, (Address[])null);
					xmsg.setRecipients(Message.RecipientType.CC, (Address[])null);
					xmsg.setRecipients(Message.RecipientType.BCC, (Address[])null);
					
					//build the message custom subject for the item
					String newSubject=replaceTemplateKeywords(xmsg.getSubject(), item);
					// The subject gets the same substitution as the body; a message without a
					// subject makes replaceTemplateKeywords fail, and that recipient falls into
					// the generic catch below.
					xmsg.setSubject(newSubject);
					
					//set recipient
					xmsg.setRecipient(Message.RecipientType.TO, ia);
						
					String script=null;
					
					try {
						// Null when no analytics header is present or its service is not "piwik";
						// incomplete Piwik headers throw, and the copy is still sent without a
						// script.
						script=buildAnalyticsScript(xmsg);
					}
					catch(Exception ex) {
						//analytics is optional: a misconfiguration is only reported in debug mode
						if (Main.debug) System.out.println(ex.getMessage());
					}
						
					//rebuild the message content by replacing template keys with item data
					rebuildMessageParts(xmsg, item, script);
						
					//finally send the message
					if (Main.debug) System.out.println(MessageFormat.format("Sending message to ''{0}''", email));
					// The global Main.test switch also suppresses the real send, but the address
					// is still counted in oklist.
					if (!Main.test && test==false) Transport.send(xmsg);
						
					oklist.append(email+"\n");
					
					if (!test) {
						//sleep for a while, throttling messages
						Thread.currentThread();
						// An interruption here reaches the generic catch after the address is
						// already in oklist, so it only adds a log line, and the loop goes on.
						Thread.sleep(frequency);
					}

				} catch(AddressException ex)	{
					ex.printStackTrace();
					errlist.append(email+"\n");
					if (Main.debug) System.out.println(ex.getMessage());
				}
				catch(Exception ex)	{
					// Failures other than a bad address, such as a password generator error or a
					// transport error, are only logged; if they happen before the oklist append,
					// the email appears in neither report list.
					ex.printStackTrace();
					if (Main.debug) System.out.println(ex.getMessage());
					sblog.append(MessageFormat.format("Errore di spedizione a ''{0}'': {1}", email, ex.getMessage()));
				}
				
			}
			
			finished=true;
			
		}
		catch(Exception ex) {
			// Reached, for example, when the message has no recipients, because the loop in
			// getRecipientsData then fails outside its own per-address catch.
			sblog.append(MessageFormat.format("Errore durante l''elaborazione: {0}\n", ex.getMessage()));
		}
		
		// Each of the two report sections is written every time, with "nessuno" when it is empty.
		StringBuilder rlog=new StringBuilder();
		if (errlist.length()>0) {
			rlog.append(MessageFormat.format("\n\nDestinatari con errore: \n{0}", errlist.toString()));
		}
		else {
			rlog.append("\n\nDestinatari con errore: nessuno");
		}
		
		if (oklist.length()>0) {
			rlog.append(MessageFormat.format("\n\nDestinatari OK: \n{0}", oklist.toString()));
		}
		else {
			rlog.append("\n\nDestinatari OK: nessuno");
		}
		
		InternetAddress sender=null;
		try {
			sender=new InternetAddress("newsletter.daemon@mailer.example");
		}
		catch(Exception exx) {
			
		}
		
		// Subjects: OK when the loop finished with an empty log, WARNING when it finished with log
		// lines, and ERRORE when it was cut short.
		if (finished) {
			//finished successfully, send report
			if (sblog.length()>0) {
				SendWarningMessage(sender, 
					MessageFormat.format("Newsletter ''{0}'': WARNING", name), 
					sblog.toString() + rlog.toString());
			}
			else {
				SendWarningMessage(sender, 
					MessageFormat.format("Newsletter ''{0}'': OK", name), 
					rlog.toString());
			}	
		}
		else {
			//it was aborted by an error, send report
			SendWarningMessage(sender, 
					MessageFormat.format("Newsletter ''{0}'': ERRORE", name),
					sblog.toString() + rlog.toString());
		}
		
	}
	
	private HashMap<String, OItem> getRecipientsData(Address[] recipients, StringBuilder sbLog) {
		
		HashMap<String, OItem> data=new HashMap<String, OItem>();
		Connection con=null;
		
		for (Address address: recipients) {
			try {

				// A non-InternetAddress, an address without "@" or a non-numeric id throws, and
				// the catch below logs that address as ignored.
				String mailAddress=((InternetAddress)address).getAddress();
				String[] tokens=mailAddress.split("@");
				
				if (Main.debug) System.out.println(MessageFormat.format("Getting data for list ''{0}''...", mailAddress));
				
				// Only one connection is open at a time; the previous one is closed before the
				// next is opened, and the last one is closed after the loop.
				DbUtils.closeQuietly(con);
				con=config.getWtDataSource().getConnection();
				
				if (tokens[1].startsWith("list")) {
					
					int listId=Integer.parseInt(tokens[0]);
					
					ArrayList<OListContact> contacts=ListsContactsDb.selectByList(con, listId);
					
					for (OListContact contact: contacts) {
						// For plain contact lists the first occurrence of an email wins.
						if (!data.containsKey(contact.email)) {
							data.put(contact.email, convertToItem(contact));
						}
					}
				}
				
				//listId[.filterId]@sqllist...
				else if (tokens[1].startsWith("sqllist")) {
					
					String[] tokens2=StringUtils.split(tokens[0], ".");
					int listId=Integer.parseInt(tokens2[0]);
					ODsList dsList=DsListsDb.select(con, listId);
					
					ODsListFilter dsListFilter=null;
					String listKey=null;
					if (tokens2.length>1) {
						int filterId=Integer.parseInt(tokens2[1]);
						// The filter is loaded only when the local part has a second token;
						// otherwise null is passed on to queryDataSource.
						dsListFilter=DsListsFiltersDb.select(con, filterId);
						listKey=OExclusion.buildKey(dsList);
					}
					else {
						listKey=OExclusion.buildKey(dsList);
					}
					
					String email=null;
					HashSet<String> exclusions=ExclusionsDb.selectByKey(con, listKey);
					ArrayList<OItem> items=DsListsDb.queryDataSource(dsList, dsListFilter, exclusions);
					for(OItem item: items) {
						
						// Data-source items carry "@excluded" and "@email" meta fields; excluded
						// rows and empty emails are skipped, and a later row with the same email
						// replaces any earlier entry.
						if ((Boolean)item.get("@excluded")) continue;
						
						email=(String)item.get("@email");
						if (!StringUtils.isEmpty(email)) data.put(email, item);
					}
					
				}
				else {
					// Any other domain contributes no recipients and only adds a warning.
					sbLog.append(MessageFormat.format("Ignorato l''indirizzo ''{0}'': il dominio non è fra quelli consentiti.\n", mailAddress.toString()));
				}
			}
			catch(Exception ex) {
				if (Main.debug) ex.printStackTrace();
				sbLog.append(MessageFormat.format("Ignorato l''indirizzo ''{0}'': {1}\n", address.toString(), ex.getMessage()));
			}
		}
		DbUtils.closeQuietly(con);
		return data;
	}
	
	/**
	 * Returns a script only when X-Newsletter-AnalyticsService appears exactly once with the value
	 * "piwik"; BaseUrl and SiteId must then each appear exactly once, or it throws. The recipient
	 * is the first address of the copy, which run has just reduced to the single TO address.
	 */
	private String buildAnalyticsScript(MimeMessage msg) throws Exception {
		String baseUrl=null;
		String siteId=null;
		String recipient=null;
		String[] headers=null;
		String script=null;
			
		headers=msg.getHeader("X-Newsletter-AnalyticsService");
		if (headers!=null && headers.length==1) {
				
			//we can try for piwik service
			if (headers[0].equals("piwik")) {
					
				headers=msg.getHeader("X-Newsletter-Piwik-BaseUrl");
				if (headers!=null && headers.length==1) {
					baseUrl=headers[0];
				}
				else throw new Exception( "Unable to configure Piwik service; parameter BaseUrl not found." );
				
				headers=msg.getHeader("X-Newsletter-Piwik-SiteId");
				if (headers!=null && headers.length==1) {
					siteId=headers[0];
				}
				else throw new Exception("Unable to configure Piwik service; parameter SiteId not found." );
					
				recipient=((InternetAddress)msg.getAllRecipients()[0]).getAddress();
					
				return MessageFormat.format(PIWIK_SCRIPT, baseUrl, siteId, recipient);
			}
				
		}
		else return null;
		
		return null;
	}
	
	private String replaceTemplateKeywords(String text, OItem recipientData) {
		// Encodes the text with the platform default charset so the subject goes through the same
		// stream path as the body parts.
		InputStream is=new ByteArrayInputStream(text.getBytes());
		return replaceTemplateKeywords(is, recipientData);
	}
	
	/**
	 * Reads the whole stream as the template; if reading fails, the template stays null and the
	 * method returns null.
	 */
	private String replaceTemplateKeywords(InputStream is, OItem recipientData) {
		
		String template=null;
		String result=null;
		
		try {
			template=IOUtils.readStream(is);
		}
		catch(IOException exc) {
			exc.printStackTrace();
		}

		if (template!=null) {
			
			boolean password=false;
			String passwordGenerator=config.getPasswordGenerator();
			// The generator runs once for each call whose text contains the literal "{PASSWORD}",
			// so the subject and each body part that contain it trigger separate runs.
			if (passwordGenerator != null && StringUtils.contains(template, "{PASSWORD}")) password=true;
			
			TextTemplate tt=new TextTemplate();
			tt.setTemplate(template);
			
			for (String key: TEMPLATE_KEYS) {
				// Keys missing from the item are not set at all, while keys present with a null
				// value are set to an empty string.
				if (recipientData.containsKey(key)) {
					Object value=recipientData.get(key);
					if (value!=null)
						tt.setVar(key, value.toString());
					else
						tt.setVar(key, "");
				}
			}
			
			if (password) {
				
				try {
				
					ArrayList<String> cmd=new ArrayList<String>();
					// The command is the generator string split on whitespace, followed by one
					// argument for each configured field name, looked up upper-cased in the item.
					// Example: generator "gen -x" with fields "email,custom_1" runs [gen, -x,
					// EMAIL value, CUSTOM_1 value].
					for (String part: StringUtils.split(passwordGenerator)) cmd.add(part);
					
					String[] tokens=StringUtils.split(config.getSqlFieldsToArguments(), ",");
					
					String value;
					for(String token: tokens) {
						value=(String)recipientData.get(token.toUpperCase());
						if (value!=null)  cmd.add(value);
						else throw new Exception("Error building args for password generator: no value for field " + token);
					}
					
					Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
					BufferedReader br=new BufferedReader(new InputStreamReader(proc.getInputStream()));
					try {
						// Only the first line of the process's standard output is used as the
						// password.
						String pass=br.readLine();
						if (pass==null) throw new Exception("Password generator returned no output");
						
						tt.setVar(PASSWORD_TEMPLATE_KEY, pass);
					}
					finally {
						// Streams are closed and the process destroyed whether or not reading the
						// password succeeded.
						br.close();
						proc.getOutputStream().close();
						proc.getErrorStream().close();
						proc.destroy();
					}
				}
				catch(Exception exc) {
					exc.printStackTrace();
					// Rethrown unchecked so this recipient's copy is abandoned; run logs it in its
					// per-recipient catch.
					throw new RuntimeException(exc.getMessage(), exc);
				}
				
				
			}
			
			result=tt.parseTetmplate();
		}

		return result;
	}
	
	/**
	 * Places the script before the first "</head>"; failing that, it wraps it in a head before the
	 * first "</html>"; failing that, it appends a whole html/head block. quoteReplacement keeps
	 * "$" and "\" in the script literal for replaceFirst.
	 */
	private String injectTrackingScript(String html, String script) {
		String ihtml = html.toString();
		if (html.indexOf("</head>") != -1) 
			ihtml = ihtml.replaceFirst("</head>", Matcher.quoteReplacement(MessageFormat.format("{0}</head>", script)));
		else if (html.indexOf("</html>") != -1) 
			ihtml = ihtml.replaceFirst("</html>", Matcher.quoteReplacement(MessageFormat.format("<head>{0}</head></html>", script)));
		else
			ihtml = ihtml + MessageFormat.format("<html><head>{0}</head></html>", script);
		
		return ihtml; 
	}

	private void rebuildMessageParts(MimePart part, OItem recipientData, String script) throws MessagingException, IOException	{
		
		if (part.isMimeType("text/*")) {
			
			String content=null;
			
			try {
				if (part instanceof MimeMessage) 
					content=replaceTemplateKeywords(((MimeMessage)part).getInputStream(), recipientData);
				else if (part instanceof MimeBodyPart)
					content=replaceTemplateKeywords(((MimeBodyPart)part).getInputStream(), recipientData);
					
				if (script !=null && part.isMimeType("text/html"))
					content=injectTrackingScript(content, script);
				
				// The part's existing content type is reused, so its charset parameter is kept.
				part.setContent(content, part.getContentType());
			}
			//if the decoded content cannot be processed, fall back to the raw stream
			catch(Exception ex) {
				if (part instanceof MimeMessage) 
					content=replaceTemplateKeywords(((MimeMessage)part).getRawInputStream(), recipientData);
				else if (part instanceof MimeBodyPart)
					content=replaceTemplateKeywords(((MimeBodyPart)part).getRawInputStream(), recipientData);
					
				if (script != null && part.isMimeType("text/html"))
					content=injectTrackingScript(content, script);
				
				part.setContent(content, part.getContentType());
			}
			
		} else if (part.isMimeType("multipart/*")) {
			// Every body part is visited, so each HTML alternative gets the same script.
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				rebuildMessageParts ((MimePart) mp.getBodyPart (i), recipientData, script);
		}
	}
	
	/**
	 * Copies each contact column under its template key; PASSWORD is never set here.
	 */
	private OItem convertToItem(OListContact contact) {
		
		OItem item=new OItem();
		
		item.put(EMAIL_TEMPLATE_KEY, contact.email);
		item.put(FIRSTNAME_TEMPLATE_KEY, contact.firstname);
		item.put(LASTNAME_TEMPLATE_KEY, contact.lastname);
		item.put(COMPANY_TEMPLATE_KEY, contact.company);
		item.put(ADDRESS_TEMPLATE_KEY, contact.address);
		item.put(CITY_TEMPLATE_KEY, contact.city);
		item.put(STATE_TEMPLATE_KEY, contact.state);
		item.put(COUNTRY_TEMPLATE_KEY, contact.country);
		item.put(TELEPHONE_TEMPLATE_KEY, contact.telephone);
		item.put(FAX_TEMPLATE_KEY, contact.fax);
		item.put(MOBILE_TEMPLATE_KEY, contact.mobile);
		item.put(WEBSITE_TEMPLATE_KEY, contact.website);
		item.put(ACTIVITY_TEMPLATE_KEY, contact.activity);
		item.put(SECTOR_TEMPLATE_KEY, contact.sector);
		item.put(AGE_TEMPLATE_KEY, contact.age);
		item.put(CUSTOM_1_TEMPLATE_KEY, contact.custom1);
		item.put(CUSTOM_2_TEMPLATE_KEY, contact.custom2);
		item.put(CUSTOM_3_TEMPLATE_KEY, contact.custom3);
		item.put(CUSTOM_4_TEMPLATE_KEY, contact.custom4);
		item.put(CUSTOM_5_TEMPLATE_KEY, contact.custom5);
		item.put(CUSTOM_6_TEMPLATE_KEY, contact.custom6);
		item.put(CUSTOM_7_TEMPLATE_KEY, contact.custom7);
		item.put(CUSTOM_8_TEMPLATE_KEY, contact.custom8);
		item.put(CUSTOM_9_TEMPLATE_KEY, contact.custom9);
		item.put(CUSTOM_10_TEMPLATE_KEY, contact.custom10);
		
		return item;
	}
	
	/**
	 * Builds a plain-text report on the worker's session, addressed to reportRecipient, with the
	 * admin in CC only when both admin email and name are configured. A bad admin address just
	 * drops the CC, and any other failure is printed and swallowed, so reporting never throws out
	 * of run.
	 */
	private void SendWarningMessage(Address sender, String subject, String message) {
		
		try {
			
			MimeMessage msg=new MimeMessage(session);
			
			msg.setFrom(sender);
			
			msg.setRecipient(Message.RecipientType.TO, reportRecipient);
			if (config.getAdminEmail()!=null && config.getAdminName()!=null) {
				try {
					msg.setRecipient(Message.RecipientType.CC, new InternetAddress(config.getAdminEmail(), config.getAdminName()));
				}
				catch(Exception ex) {
					//do nothing for errors
				}
			}
			
				
			msg.setSubject(subject);
			
			msg.setText(message);
			
			Transport.send(msg);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			if (Main.debug) {
				System.out.println(MessageFormat.format("Error sending warn email to ''{0}''", sender.toString()));
				System.out.println(MessageFormat.format("Subject: {0}", subject));
				System.out.println(MessageFormat.format("Message: {0}", message));
			}
		}
	}
	

}
