/*
 * Runs the SMTP side of a mail bridge: the server library asks the factory for one Handler per
 * incoming conversation, and the Handler relays each accepted message through an outbound Relay
 * picked by the sender's address. The sender is stored first, and each recipient then runs accept,
 * which opens a JavaMail Session and Transport kept on the Handler for the conversation. data then
 * sends through that Transport, and the Transport is closed after each send and again in done. A
 * sender named pecbridge-manager is not relayed; its recipients carry a command and argument,
 * split at the first dot, that refresh relay credentials.
 */
package com.evvivio.pecbridge;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.TooMuchDataException;

public class PBMessageHandlerFactory implements MessageHandlerFactory {

    private static Logger logger = LoggerFactory
            .getLogger("com.evvivio.pecbridge.PBMessageHandlerFactory");

	private Configuration config;
	
    public PBMessageHandlerFactory(Configuration config) {
    	this.config=config;
    }
	
    @Override
    public MessageHandler create(MessageContext ctx) {
    	return new Handler(ctx);
    }
    
    /**
     * Collects the accepted recipients of one message in arrival order; it is created with the
     * first recipient, so it is never empty.
     */
    static class Delivery {
    	ArrayList<String> recipients=new ArrayList<>();
       	public String[] getRecipients() {
    		String[] recs=new String[recipients.size()];
    		return recipients.toArray(recs);
       	}
    	public Delivery(String recipient) {
    		recipients.add(recipient);
    	}
    	public void addRecipient(String recipient) {
    		recipients.add(recipient);
    	}
    }    
    class Handler implements MessageHandler {
        MessageContext ctx;
    	String from;
    	Delivery delivery=null;
    	Session session=null;
    	Transport transport=null;
        public Handler(MessageContext ctx) {
            this.ctx = ctx;
        }
        
        @Override
        public void from(String from) throws RejectException {
        	this.from=from;
        }

        @Override
        public void recipient(String recipient) throws RejectException {
            // A refused recipient drops every recipient accepted so far, and the 553 below rejects
            // this one.
            if (accept(from, recipient, ctx) ) {
            	if (delivery==null) delivery=new Delivery(recipient);
            	else delivery.addRecipient(recipient);
            } else {
            	delivery=null;
            }

            if (delivery==null) {
           		throw new RejectException(553, "<" + recipient + "> address unknown.");
            }
        }

        @Override
        public void data(InputStream data) throws RejectException, TooMuchDataException, IOException {
        	// Any code other than 200 is returned to the client as the SMTP reply: either the
        	// relay's own code from SMTPSendFailedException or the default 554.
        	int returnCode=deliver(from,delivery.getRecipients(),data);

    		if (returnCode != 200) {
        		throw new RejectException(returnCode, "Unable to deliver message");
    		}

        }

        @Override
        public void done() {
        	if (transport!=null) {
        		try {transport.close();} catch (MessagingException e) {}
        		transport=null;
        	}
        }

        /**
         * Returns true when a relay session is ready, false on an unparsable sender, and throws
         * RejectException for authentication failures or any other error. Because deliver closes
         * the transport, a later message in the same conversation reconnects on the isConnected
         * check.
         */
        public boolean accept(String from, String recipient, MessageContext ctx) throws RejectException {
        	boolean retval=false;
        	try {
        		logger.info("accept from='"+from+"' to='"+recipient+"'");
        		if (from.equals("pecbridge-manager")) {
        			// For example, password-changed.42 gives command password-changed with
        			// argument 42. A dot at position 0, or no dot at all, falls through to normal
        			// relay lookup.
        			int ix=recipient.indexOf(".");
        			if (ix > 0) {
        				String cmd=recipient.substring(0,ix);
        				String arg=recipient.substring(ix+1);
        				runManagerCommand(cmd,arg);
        				return true;
        			}
        		}
        		InternetAddress address = new InternetAddress(from);

        		Relay relay=config.lookupRelay(address);
				try {
					// Back-off window: with a resume delay of 60000 ms and a failure 30000 ms ago,
					// a non-default relay in error is refused at once without connecting; after
					// 90000 ms it is tried again.
					long errorDelay=System.currentTimeMillis()-relay.authStateErrorMillis;
	        		if (!relay.defaultRelay &&
	        				relay.authState.equals(Relay.AUTH_STATE_ERROR) &&
	        				errorDelay < config.getResumeFromErrorDelay()) {
	        			throw new RejectException(535, "Autenticazione PEC "+from+" fallita ripetutamente, verificare credenziali.");
	        		} else if (relay.defaultRelay && relay.auth) {
						// A default relay with auth reuses the credentials the client gave in SMTP
						// AUTH, and uses the relay's stored ones when the client did not
						// authenticate.
						PBPlainAuthenticationHandlerFactory.Handler handler=(PBPlainAuthenticationHandlerFactory.Handler)ctx.getAuthenticationHandler();
						if (handler==null) session=relay.getSession();
						else session=relay.getSession(handler.getUsername(),handler.getPassword());
	        		} else {
	    				session=relay.getSession();
	        		}
    				if (transport==null || !transport.isConnected()) transport=relay.connect(session);
					// Persists only on a change of state, so repeated recipients do not rewrite
					// the stored state.
					if (!relay.authState.equals(Relay.AUTH_STATE_OK)) relay.updateDBAuthState(Relay.AUTH_STATE_OK);
					relay.authState=Relay.AUTH_STATE_OK;
					retval=true;
				} catch (AuthenticationFailedException e) {
					// update error state on DB
					if (!relay.authState.equals(Relay.AUTH_STATE_ERROR)) relay.updateDBAuthState(Relay.AUTH_STATE_ERROR);
					relay.authState=Relay.AUTH_STATE_ERROR;
					// Stamping the failure time starts the back-off window checked above.
					relay.authStateErrorMillis=System.currentTimeMillis();
					logger.error("authentication error", e);
					throw new RejectException(535, "Autenticazione PEC "+from+" fallita, verificare credenziali.");
	        	}
			} catch (AddressException e) {
				logger.error("address error",e);
			} catch (RejectException e) {
				throw e;
			} catch (Exception e) {
				logger.error("general error",e);
				throw new RejectException(e.getMessage());
			}

        	return retval;
        }

        /**
         * Returns 200 at once for manager messages, since accept already ran their command.
         */
        public int deliver(String from, String[] recipients, InputStream data) {
        	if (from.equals("pecbridge-manager")) {
        		return 200;
        	}
        	int returnCode=554;
        	Relay relay=null;
			try {
				InternetAddress address = new InternetAddress(from);
				relay=config.lookupRelay(address);
				logger.info("deliver from='"+from+"' to='"+recipients[0]+"' relay "+relay.host);
				InternetAddress tos[]=new InternetAddress[recipients.length];
				for (int i=0;i<recipients.length;i++) {
					tos[i]=new InternetAddress(recipients[i]);
				}
       			MimeMessage msg = null;
       			String save=config.getSave();
				try {
					// session comes from the preceding accept call; the message is parsed from the
					// raw SMTP data.
					msg = relay.createMessage(session, data);
					if (save != null) {
						try {
						    msg.saveChanges();
						    String id=msg.getMessageID();
						    // For example, an id of <abc@host> becomes abc@host. Replacing both
						    // slash kinds stops the id from adding directories to the .eml path.
						    if (id.startsWith("<"))
						        id=id.substring(1,id.length()-1);
						    id=id.replaceAll("\\\\", "_");
						    id=id.replaceAll("/", "_");
						    String filename=save+"/"+id+".eml";
						    try (FileOutputStream fos = new FileOutputStream(filename)) {
								msg.writeTo(fos);
						    }
						} catch (Exception e) { // do not let mail drops
							logger.error("could not save message in "+save,e);
						}
					}
					transport.sendMessage(msg, tos);
					returnCode=200;
				} catch (MessagingException exc) {
					if (exc instanceof SMTPSendFailedException) {
						returnCode=((SMTPSendFailedException)exc).getReturnCode();
					}
					logger.error("MessagingException : {}", exc.getClass().getName(), exc);
				}
			} catch (AddressException e) {
				logger.error("address error",e);
			} catch (Throwable e) {
				// any other failure is reported through the return code
			} finally {
				// The transport is closed after every message, whatever the outcome.
				try {transport.close();} catch (MessagingException e) {}
			}
        	return returnCode;
        }

        public void runManagerCommand (String cmd, String arg) {
        	logger.info("received command from pecbridge-manager: "+cmd);
        	if (cmd.equals("password-changed")) {
        		// pecbridge-manager.password-changed.<profileid>
        		logger.info("password changed for profile: "+arg);
        		Mailbox mb=config.getMalilbox(arg);
        		// Marking the mailbox unknown before refreshing lets the next accept retry it
        		// instead of waiting out the error back-off.
        		if (mb!=null) mb.authState=Relay.AUTH_STATE_UNKNOWN;
        		config.refreshRelays();
        	}
        }

    }

}
