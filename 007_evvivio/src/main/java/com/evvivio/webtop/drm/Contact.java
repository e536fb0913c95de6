/*
 * Builds lists of Contact records either from a JSON array sent by a client or from the
 * interlocutor rows of a visit stored in the database. Both paths replace the contact text with
 * the user's email when User.getUser finds a non-empty one. The database path also asks
 * CalendarManage whether an invitation mail is flagged, but only when the "integrate_calendar"
 * setting for "V" equals "true"; otherwise every invitation is false.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Contact {
    String contact_id;
    String contact;
    boolean invitation = false;
    boolean newormodify = false;

    /**
     * Package-private, so instances are created only by code in this package, such as the two list
     * builders below.
     */
    Contact(String contact_id, String contact, boolean invitation, boolean newormodify) {
        this.contact_id = contact_id;
        this.contact = contact;
        this.invitation = invitation;
        this.newormodify = newormodify;
    }

   

    
    //getDataInterlocutor ricava i dettagli del contatto partendo da una stringa di testo con struttura json
    // la funzione return la lista di tutti i contatti proveniente dalla stringa json
    public static ArrayList<Contact> getDataInterlocutor(String json, Environment env) {
        ArrayList<Contact> listInterlocutor = new ArrayList<Contact>();

        //converte la stringa utilizzando la libreria Gson
        JsonArray interlocutorlist = (JsonArray) new JsonParser().parse(json);
        // Each element is cast to JsonObject with no check, so an element that is not an object
        // throws ClassCastException; this method has no catch, so the exception reaches the
        // caller.
        Iterator iterator = interlocutorlist.iterator();

        while (iterator.hasNext()) {
            Object element = (JsonElement) iterator.next();
            JsonObject jItemi = (JsonObject) element;
            JsonElement jsoncontact_id = jItemi.get("contact_id");
            // A missing key makes get return null and the getAs call throw NullPointerException,
            // so every entry with a non-empty id must carry all four keys.
            String contact_id = jsoncontact_id.getAsString();
            // Entries with an empty id are skipped before the other keys are read, so they need
            // not carry contact, invitation or newormodify.
            if (contact_id.equals("")) {continue;}
            JsonElement jsoncontact = jItemi.get("contact");
            String contact = jsoncontact.getAsString();
            JsonElement jsoninvitation = jItemi.get("invitation");
            boolean invitation = jsoninvitation.getAsBoolean();
            JsonElement jsonnewormodify = jItemi.get("newormodify");
            boolean newormodify = jsonnewormodify.getAsBoolean();
            
            System.out.println("contact_id=" + contact_id + " contact=" + contact + " newormodify=" + newormodify);
            
              //--- verifica se esiste la mail
             User u = User.getUser(contact_id, env);
              if (u!=null && u.email!=null && !u.email.equals("")) {
                  contact=u.email;
              }
            Contact c = new Contact(contact_id, contact, invitation, newormodify);
            System.out.println("invitation=" + invitation);
            listInterlocutor.add(c);
        }
        return listInterlocutor;
    }
//getInterlocutorVisit ricava i dettagli del contatto partendo da una visita
    // il parametro actions_id serve per recuperare solo i contatti di un'azione,
    // ad ex se la riga del parametro actions_id contiene '2000', si ricavano solo i contatti che hanno associato actions_id=2000
    // altrimenti se non viene passato o viene passato vuoto ''  o impostato a '-1'  si ricavano solo i contatti che non hanno associato nessuna azione
    public static ArrayList<Contact> getInterlocutorVisit(String visit_id, String actions_id, Environment env) {
        ArrayList<Contact> listInterlocutor = new ArrayList<Contact>();

        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rset = null;
        String integrate_calendar=IntegrationSettings.getIntegrationSettings("V","integrate_calendar",env);
        try {
          
            con = env.getWebTopDomain().getConnection();

            // For null, "" or "-1" only unlinked rows (actions_id = -1) are selected and one
            // parameter is bound; for "2000" the second branch adds a placeholder bound to 2000.
            boolean filterAction = !(actions_id==null || actions_id.equals("") || actions_id.equals("-1"));
            String andactions_id="";
            if (!filterAction) {
                andactions_id=" and drm_report_visit_interlocutor.actions_id = -1";
            }
            else {
                 // This branch alone adds the second placeholder, so it must stay in step with the
                 // conditional bind below.
                 andactions_id=" and drm_report_visit_interlocutor.actions_id <> -1  and drm_report_visit_interlocutor.actions_id = ?";
            }
            
            // Contacts with a null status are kept explicitly, since a plain != 'D' test would
            // drop them.
            String query = "SELECT drm_report_visit_interlocutor.IDCONTACT,firstname,lastname "
                    + "FROM drm_report_visit_interlocutor,contacts "
                    + "WHERE drm_report_visit_interlocutor.visit_id=?"
                    + andactions_id + " and (contacts.status is null or contacts.status!='D')  and drm_report_visit_interlocutor.idcontact=contacts.idcontact";
            System.out.println("interlocutor="+query);
            stmt = con.prepareStatement(query);
            // A non-numeric visit_id or actions_id throws NumberFormatException, caught below, so
            // the method returns an empty list.
            stmt.setLong(1, Long.parseLong(visit_id));
            if (filterAction) {
                stmt.setLong(2, Long.parseLong(actions_id));
            }
            rset = stmt.executeQuery();
            while (rset.next()) {

                String contact = rset.getString("firstname") + " " + rset.getString("lastname");
                String contact_id = rset.getString("idcontact");
                boolean invitate=false;
                if (integrate_calendar!=null && integrate_calendar.equals("true")) {
                    // The event is looked up once per row with the raw actions_id, which may still
                    // be null, "" or "-1".
                    String event_id= CalendarManage.getEventId(visit_id, actions_id, env);
                  //--- verifica se esiste la mail
                  User u = User.getUser(contact_id, env);
                  if (u!=null && u.email!=null && !u.email.equals("")) {
                      contact=u.email;
                  }
                    
                  // The flag is matched against the email when one was found, otherwise against
                  // "firstname lastname".
                  invitate= CalendarManage.getMailFlag(event_id, contact, env);
                  
                }

                // Rows read from storage are never marked as new or modified.
                Contact ct = new Contact(contact_id, contact, invitate, false);

                listInterlocutor.add(ct);

            }

        } 
        catch (Exception ex) {
            // The exception is printed and swallowed, so the caller gets the rows collected before
            // the failure and cannot tell a partial list from a complete one.
            ex.printStackTrace();
        } 
        finally {

            // Resources are closed in reverse order of opening, each in its own try so that one
            // failed close does not skip the rest.
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                }
            }

        }

        return listInterlocutor;
    }
}
