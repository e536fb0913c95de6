package com.evvivio.pecbridge;

import java.io.FileInputStream;

import org.subethamail.smtp.server.SMTPServer;

/**
 * The PEC bridge daemon: java com.evvivio.pecbridge.Main [--debug] <config.xml>. Relays the mail
 * its SMTP server receives and forwards the configured mailboxes every fetch delay.
 */
public class Main implements Runnable {

	public static boolean debug = false;

	private Configuration config;
	private SMTPServer smtpServer;
	private Thread fetcher;

	public static void main(String[] args) throws Exception {
		String conffile = args[0];
		if (args[0].equals("--debug")) {
			debug = true;
			conffile = args[1];
		}

		Configuration config = new Configuration();
		FileInputStream fin = new FileInputStream(conffile);
		config.load(fin);
		fin.close();

		new Main(config).start();
	}

	public Main(Configuration config) {
		this.config = config;
	}

	public void start() {
		config.refreshRelays();
		smtpServer = new SMTPServer(new PBMessageHandlerFactory(config), new PBPlainAuthenticationHandlerFactory());
		smtpServer.setPort(config.getListenPort());
		smtpServer.start();
		fetcher = new Thread(this, "pecbridge-fetcher");
		fetcher.start();
	}

	public void stop() {
		fetcher.interrupt();
		smtpServer.stop();
	}

	public void run() {
		try {
			for(;;) {
				for (Mailbox mb : config.getMailboxes()) {
					mb.fetch();
				}
				Thread.sleep(config.getDelay() * 1000);
			}
		} catch (InterruptedException exc) {
		}
	}
}
