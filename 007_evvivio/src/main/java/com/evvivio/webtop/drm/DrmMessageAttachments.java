/*
 * Builds a message description by filling the inherited MessageContentProvider fields from the
 * constructor arguments: priority, receipt flag, subject, To and Cc addresses, body text and three
 * attachment arrays. Every argument is stored by reference without checks, so the caller's arrays
 * and streams are shared.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.MessageContentProvider;

import java.io.InputStream;

import javax.mail.Address;

public class DrmMessageAttachments extends MessageContentProvider {
	
	 public DrmMessageAttachments(int priority, boolean receipt, String subject,
		        Address[] tos, Address[] ccs, String html, String[] attachmentNames,
		        InputStream[] attachments, String[] contentTypes) {
		        super.priority    = priority;
		        super.receipt     = receipt;
		        super.subject     = subject;
		        super.tos       = tos;
		        super.ccs      = ccs;
		        super.html      = html;
		        super.attachmentNames = attachmentNames;
		        super.attachments = attachments;
		        super.contentTypes = contentTypes;
		        super.attachmentNames = attachmentNames;
		        super.attachments = attachments;
		        super.contentTypes = contentTypes;   
	 }
}
