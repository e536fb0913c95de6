package com.evvivio.pecbridge;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.pecbridge.bol.OPecBridgeFetcher;
import com.evvivio.pecbridge.dal.PecBridgeFetchersDb;
import com.evvivio.webtop.core.cli.api.MailBridgeFetchersApi;
import com.evvivio.webtop.core.cli.model.Fetcher;
import com.sun.mail.pop3.POP3Folder;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A POP3/IMAP mailbox whose messages are forwarded to forward through the default relay, then
 * deleted if delete is set (otherwise remembered, so that each is forwarded once). A failed login
 * sets the auth state ER, stored in the WebTop DB when the mailbox comes from there and noticed to
 * adminForward; the mailbox is then left alone until its state is reset (password changed).
 */
public class Mailbox {
	String host;
	int port = 110;
	String protocol = "pop3";
	String username;
	String password;
	String forward;
	String adminForward;
	String fromAddress;
	boolean delete = true;
	String webtopProfileId;
	String authState = Relay.AUTH_STATE_UNKNOWN;

	private Relay relay = null;
	private DataSource ds = null;
	private HashSet<String> forwarded = new HashSet<>();
	private Logger logger = LoggerFactory.getLogger("com.evvivio.pecbridge.Mailbox");

	public Mailbox() {
	}

	// by DataSource
	public Mailbox(DataSource ds, Relay defaultRelay, OPecBridgeFetcher fetcher, String adminMail, String fromAddress) {
		this.ds = ds;
		copyFromFetcher(fetcher);
		this.adminForward = adminMail;
		this.fromAddress = fromAddress;
		initialize(defaultRelay);
	}

	// by mailbridge fetchers api
	public Mailbox(MailBridgeFetchersApi mbfapi, Relay defaultRelay, Fetcher fetcher, String adminMail, String fromAddress) {
		copyFromFetcher(fetcher);
		this.adminForward = adminMail;
		this.fromAddress = fromAddress;
		initialize(defaultRelay);
	}

	public void copyFromFetcher(OPecBridgeFetcher fetcher) {
		host = fetcher.host;
		port = fetcher.port;
		protocol = fetcher.protocol;
		username = fetcher.username;
		password = fetcher.password;
		forward = fetcher.forwardAddress;
		delete = !Boolean.FALSE.equals(fetcher.deleteOnForward);
		webtopProfileId = fetcher.webtopProfileId;
	}

	public void copyFromFetcher(Fetcher fetcher) {
		host = fetcher.getHost();
		port = fetcher.getPort();
		protocol = fetcher.getProtocol();
		username = fetcher.getUsername();
		password = fetcher.getPassword();
		forward = fetcher.getForwardAddress();
		delete = !Boolean.FALSE.equals(fetcher.isDeleteOnForward());
		webtopProfileId = fetcher.getWebtopProfileId();
	}

	/**
	 * Sets the relay the messages leave through.
	 */
	public void initialize(Relay defaultRelay) {
		this.relay = defaultRelay;
	}

	/**
	 * Forwards the INBOX once; called every fetch delay.
	 */
	public void fetch() {
		if (Relay.AUTH_STATE_ERROR.equals(authState)) return;
		Store store = null;
		try {
			Session session = Session.getInstance(new Properties(System.getProperties()));
			session.setDebug(Main.debug);
			store = session.getStore(protocol);
			store.connect(host, port, username, password);
			setAuthState(Relay.AUTH_STATE_OK);
			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_WRITE);
			Message[] messages = folder.getMessages();
			Transport transport = null;
			try {
				for (Message msg : messages) {
					String uid = (folder instanceof UIDFolder) ? String.valueOf(((UIDFolder)folder).getUID(msg)) : ((POP3Folder)folder).getUID(msg);
					if (forwarded.contains(uid)) continue;
					if (transport == null) transport = relay.connect(relay.getSession());
					logger.info("forwarding message " + uid + " of " + username + "@" + host + " to " + forward);
					transport.sendMessage(new MimeMessage((MimeMessage)msg), new Address[] { new InternetAddress(forward) });
					if (delete) msg.setFlag(Flags.Flag.DELETED, true);
					else forwarded.add(uid);
				}
			} finally {
				if (transport != null) transport.close();
				folder.close(true);
			}
		} catch (AuthenticationFailedException exc) {
			logger.error("authentication error on mailbox " + username + "@" + host, exc);
			setAuthState(Relay.AUTH_STATE_ERROR);
			notifyAdmin("Autenticazione PEC " + username + "@" + host + " fallita, verificare credenziali.");
		} catch (Exception exc) {
			logger.error("cannot fetch mailbox " + username + "@" + host, exc);
		} finally {
			try { if (store != null) store.close(); } catch (Exception exc) { }
		}
	}

	private void setAuthState(String state) {
		if (state.equals(authState)) return;
		authState = state;
		if (ds == null) return;
		Connection con = null;
		try {
			con = ds.getConnection();
			PecBridgeFetchersDb.updateAuthState(con, webtopProfileId, state);
		} catch (Exception exc) {
			logger.error("Webtop DB Error", exc);
		} finally {
			DbUtils.closeQuietly(con);
		}
	}

	private void notifyAdmin(String text) {
		if (adminForward == null) return;
		try {
			Session session = relay.getSession();
			MimeMessage msg = relay.createMessage(session);
			msg.setFrom(new InternetAddress(fromAddress));
			msg.setRecipients(Message.RecipientType.TO, adminForward);
			msg.setSubject(text);
			msg.setText(text);
			msg.saveChanges();
			Transport transport = relay.connect(session);
			try {
				transport.sendMessage(msg, msg.getAllRecipients());
			} finally {
				transport.close();
			}
		} catch (Exception exc) {
			logger.error("cannot send notice to " + adminForward, exc);
		}
	}
}
