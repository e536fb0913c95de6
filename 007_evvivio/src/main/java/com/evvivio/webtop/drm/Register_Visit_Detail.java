/*
 * Holds one registered visit as nine strings that the package-private constructor copies in
 * without any check or conversion of dates or hours. The fields have package access, so classes in
 * this package read them directly, and there are no getters.
 */
package com.evvivio.webtop.drm;

/**
 * La classe Register_Visit_Detail è utilizzata per memorizzare le 
 * informazioni relative ad una visita registrata
 */
public class Register_Visit_Detail {
			
			String visit_id;
			String badge;
			String date;
			String h_from;
			String h_to;
			String name_visitor;
			String company_visitor;
			String internal_contact;
			String note;
		
    Register_Visit_Detail(String visit_id, String badge, String date, String h_from, String h_to, String name_visitor, String company_visitor, String internal_contact, String note) {
					this.visit_id=visit_id;
					this.badge=badge;
					this.date=date;
					this.h_from=h_from;
					this.h_to=h_to;
					this.name_visitor=name_visitor;
					this.company_visitor=company_visitor;
					this.internal_contact=internal_contact;
					this.note=note;
				
		}


}
