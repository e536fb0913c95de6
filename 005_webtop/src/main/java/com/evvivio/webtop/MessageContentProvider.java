package com.evvivio.webtop;

import java.io.InputStream;

import javax.mail.Address;

/**
 * Content of a message to be sent: either a whole message (source, e.g. an eml stream) or its
 * parts (recipients, subject, html body and attachments).
 */
public abstract class MessageContentProvider {
	
	public InputStream source = null;
	public int priority = 3;
	public boolean receipt = false;
	public String subject = null;
	public Address[] tos = null;
	public Address[] ccs = null;
	public String html = null;
	public String[] attachmentNames = null;
	public InputStream[] attachments = null;
	public String[] contentTypes = null;
}
