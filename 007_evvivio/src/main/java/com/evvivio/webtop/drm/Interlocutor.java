/*
 * Holds a contact's id, name and group as package-visible fields, set through a package-private
 * constructor.
 */
package com.evvivio.webtop.drm;

public class Interlocutor {

    String contact_id;
    String contact;
    String group;

    Interlocutor(String contact_id, String contact, String group) {
        this.contact_id = contact_id;
        this.contact = contact;
        this.group = group;
    }

}
