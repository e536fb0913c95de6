/*
 * Connects to an IMAP store on the local host with a fixed login, then prints the default folder
 * name, the personal and per-user namespaces, the hierarchy separator and the top-level folders
 * under the default folder. Everything runs in one pass through main, and the store stays
 * connected until the final listing, since each folder query goes through it.
 */
package com.evvivio.security;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public class TestImap {
	
	public static void main(String[] args) throws Exception {
		// System.getProperties returns the live JVM properties, so the put below changes them for
		// the whole process.
		java.util.Properties props = System.getProperties();
		props.put("mail.smtp.host", "localhost");
		Session session = Session.getDefaultInstance(props, null);
		session.setDebug(false);
		Store store = session.getStore("imap");
		store.connect("localhost", "jsmith", "password");
		// Get personal namespace(s)
		Folder defaultFolder = store.getDefaultFolder();
		Folder[] personalNS = store.getPersonalNamespaces();
		Folder[] sharedNS = store.getUserNamespaces("jsmith");
		char separator=defaultFolder.getSeparator();
		System.out.println("defaultFolder: "+defaultFolder.getName());
		System.out.println("personalNS:");
		for (int i=0;i<personalNS.length;i++) {
			Folder f=personalNS[i];
			System.out.println("	"+f.getName());
		}
		System.out.println("sharedNS:");
		for (int i=0;i<sharedNS.length;i++) {
			Folder f=sharedNS[i];
			System.out.println("	"+f.getName());
		}
		System.out.println("separator: "+separator);
		
		// list() returns only the direct children of the default folder, not the whole tree.
		Folder[] folders=defaultFolder.list();
		System.out.println("defaultFolder.list():");
		for (int i=0;i<folders.length;i++) {
			Folder f=folders[i];
			System.out.println("	"+f.getName());
		}
		
		
		store.close();
	}
}
