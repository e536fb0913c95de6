package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe che contiene una serie di metodi per la generazione del 
 * messaggio di posta per le Richieste di Ferie/Permessi e per 
 * la Richieste di Ferie/Permessi approvata.
 */

public class MessageHoliday {
	/**
	 * Shared by every static method below and set only by the constructor. A MessageHoliday must
	 * be created before any message is built, and each new instance replaces the environment for
	 * all callers.
	 */
	static Environment env;
	
	public MessageHoliday(Environment env) {
		MessageHoliday.env = env;
	}
      
   /**
     * Metodo statico che restituisce il corpo HTML del messaggio di posta 
     * per una richiesta di Ferie/Permessi/Straordinari.
     * @param  type Tipo richiesta ("P" permesso, "E" straordinario, altrimenti ferie)
     * @param  responsible Testo mostrato sotto l'oggetto
     * @param  datefrom Data dal
     * @param  dateto Data al
     * @param  hfrom Ora dal
     * @param  hto Ora al
     * @param  request_cancel "R" per una richiesta di annullamento
     * @param  note Note della richiesta
     * @return Ritorna il corpo HTML del messaggio di posta
     */
	public static String createMessageMailHoliday(String type,String responsible,String datefrom,String dateto,String hfrom,String hto,String request_cancel,String note) {
		// These stay empty for holidays, so the date cells show the date followed by a space. For
		// "P" and "E" they hold the hours instead.
		String html_datefrom="";
		String html_dateto="";

		// This is the default label. Any type other than "P" or "E", including null, is treated as
		// a holiday request.
		String typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.holidays");
		if (type!=null && type.equals("P")) {
			typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.permit");
			html_datefrom=hfrom;
			html_dateto=hto;
		} else if (type!=null && type.equals("E")) {
			typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.extra");
			html_datefrom=hfrom;
			html_dateto=hto;
		}		

		String cancel="";
		// Only the exact value "R" marks a cancellation here. The outcome message uses "C"
		// instead.
		if (request_cancel!=null && !request_cancel.equals("") && request_cancel.equals("R")) {
			cancel=lookupResource(env.getUserProfile().getLocale(),"drm.cancel")+" ";
		}
		
		// Example: for a cancelled permit the heading is the "drm.request" text, a space, the
		// "drm.cancel" text, a space, then the "drm.permit" text.
		String subject=lookupResource(env.getUserProfile().getLocale(),"drm.request")+" "+cancel+typeRequest;

		String htmlmail="<html><BODY>";
		htmlmail+="<DIV style='width:95%;'>";
		htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
			htmlmail+="<TR><TD>";
			htmlmail+="<DIV style='padding:2px'>";
			   htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";
			   htmlmail+="<BR></DIV><H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+subject+"</H3>";
			// Values supplied by the caller pass through escapeHtml. A null value stays null and
			// is concatenated as the text "null".
			htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;color:#222;white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+escapeHtml(responsible)+"</DIV>";
			htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.from")+"</I></DIV></TD>";
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(datefrom)+" "+escapeHtml(html_datefrom)+"</TD></TR>";
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.to")+"</I></DIV></TD>";
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(dateto)+" "+escapeHtml(html_dateto)+"</TD></TR>";
			
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.note")+"</I></DIV></TD>";
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(note)+"</TD></TR>";
			
				htmlmail+="</TD></TR></TABLE></DIV>";
				htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>";
				htmlmail+="<P>"+lookupResource(env.getUserProfile().getLocale(),"drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(env.getUserProfile().getLocale(),"drm.webtopdrm")+"</A></P>";
				htmlmail+="</TD></TR>";
			htmlmail+="</TABLE></DIV></BODY></html>";
		return htmlmail;

	}

	/**
	 * Replaces the five HTML-significant characters so caller text cannot open tags or end the
	 * single-quoted attributes used in this markup. Example: "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". Null input returns null, not an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		// The capacity is only a starting size. Each escaped character grows the output, for
		// example "&" becomes five characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

   /**
     * Metodo statico che restituisce il corpo HTML del messaggio di posta per  
     * l'esito di una richiesta di Ferie/Permessi/Straordinari.
     * @param  type Tipo richiesta ("P" permesso, "E" straordinario, altrimenti ferie)
     * @param  mailUser Utente della richiesta
     * @param  datefrom Data dal
     * @param  dateto Data al
     * @param  hfrom Ora dal
     * @param  hto Ora al
     * @param  approved Approvato o meno
     * @param  request_cancel "C" per una richiesta di annullamento
     * @param  note Note della richiesta
     * @return Ritorna il corpo HTML del messaggio di posta
     */
	public static String createMessageMailApprovedHoliday(String type,String mailUser,String datefrom,String dateto,String hfrom,String hto,String approved,String request_cancel,String note) {
		// Type handling is the same as in createMessageMailHoliday: "P" and "E" add the hours, and
		// anything else is a holiday.
		String html_datefrom="";
		String html_dateto="";
		String typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.holidays");
		if (type!=null && type.equals("P")) {
			typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.permit");
			html_datefrom=hfrom;
			html_dateto=hto;
		} else if (type!=null && type.equals("E")) {
			typeRequest=lookupResource(env.getUserProfile().getLocale(),"drm.extra");
			html_datefrom=hfrom;
			html_dateto=hto;
		}		
		String approved_desc=lookupResource(env.getUserProfile().getLocale(),"drm.notapproved");
		String color="red";
		// The green approved line appears only when approved is exactly "true". Otherwise the red
		// not-approved line is shown.
		if (approved!=null && approved.equals("true")) {
			approved_desc=lookupResource(env.getUserProfile().getLocale(),"drm.approved"); 
			color="green";
		}
		
		String cancel="";
		// Only "C" adds the cancel word to the heading here, unlike "R" in the request message.
		if (request_cancel!=null && !request_cancel.equals("") && request_cancel.equals("C")) {
			cancel=lookupResource(env.getUserProfile().getLocale(),"drm.cancel")+" ";
		}
		
		String subject=lookupResource(env.getUserProfile().getLocale(),"drm.request")+" "+cancel+typeRequest;
		
		String htmlmail="<html><BODY>";
		htmlmail+="<DIV style='width:95%;'>";
		htmlmail+="<TABLE cellspacing='0' cellpadding='8' border='0' summary='' style='width:100%;font-family:Arial,Sans-serif;border:1px Solid #ccc;border-width:1px 2px 2px 1px;background-color:#fff;'>";
			htmlmail+="<TR><TD>";
			htmlmail+="<DIV style='padding:2px'>";
			   htmlmail+="<DIV style='float:right;font-weight:bold;font-size:13px'> ";
			   htmlmail+="<BR></DIV><H3 style='padding:0 0 6px 0;margin:0;font-family:Arial,Sans-serif;font-size:16px;font-weight:bold;color:#222'>"+subject+"</H3>";
			// approved_desc comes from the resource bundle and color is one of two literals, so
			// neither passes through escapeHtml.
			htmlmail+="<DIV style='padding-bottom:15px;font-size:13px;font-weight:bold;color:"+color+";white-space:pre-wrap!important;white-space:-moz-pre-wrap!important;white-space:-pre-wrap!important;white-space:-o-pre-wrap!important;white-space:pre;word-wrap:break-word'>"+approved_desc+"</DIV>";
			htmlmail+="<TABLE cellpadding='0' cellspacing='0' border='0' summary='Dettagli'>";
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.from")+"</I></DIV></TD>";		
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(datefrom)+" "+escapeHtml(html_datefrom)+"</TD></TR>";
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.to")+"</I></DIV></TD>";		
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(dateto)+" "+escapeHtml(html_dateto)+"</TD></TR>";
			
			htmlmail+="<TR><TD style='padding:0 1em 10px 0;font-family:Arial,Sans-serif;font-size:13px;color:#888;white-space:nowrap' valign='top'>";
			htmlmail+="<DIV><I style='font-style:normal'>"+lookupResource(env.getUserProfile().getLocale(),"drm.note")+"</I></DIV></TD>";
			htmlmail+="<TD style='padding-bottom:10px;font-family:Arial,Sans-serif;font-size:13px;color:#222' valign='top'>"+escapeHtml(note)+"</TD></TR>";
			
				htmlmail+="</TD></TR></TABLE></DIV>";
				htmlmail+="<TR><TD style='background-color:#f6f6f6;color:#888;border-top:1px Solid #ccc;font-family:Arial,Sans-serif;font-size:11px'>";
				htmlmail+="<P>"+lookupResource(env.getUserProfile().getLocale(),"drm.workflowfrom")+" <A href='https://www.vendor.example' target='_new' style='text-decoration:none'>"+lookupResource(env.getUserProfile().getLocale(),"drm.webtopdrm")+"</A></P>";
				htmlmail+="</TD></TR>";
			htmlmail+="</TABLE></DIV></BODY></html>";
		return htmlmail;
	}

	
	/**
     * Ritorna la traduzione di un termine dal resource bundle com/evvivio/webtop/drm/locale
     * @param locale una istanza di Locale
     * @param key la chiave della stringa da tradurre
     */
    public static String lookupResource(Locale locale, String key) {
		// This is returned when the bundle or the key is missing, so the mail still renders. For
		// example, key "drm.permit" shows as "[...drm.permit...]".
		String value = "[..."+key+"...]";
			try {
			     // getBundle falls back from the given locale to the default locale and then to
			     // the base bundle before it throws MissingResourceException.
			     ResourceBundle rb = ResourceBundle.getBundle("com/evvivio/webtop/drm/locale",locale);
				 value = rb.getString(key);
			} catch(MissingResourceException exc) {
				// The exception is only printed. Callers can tell a placeholder from a translation
				// only by its brackets.
				exc.printStackTrace();
			}
		return value;
	}
}
