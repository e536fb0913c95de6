package com.evvivio.webtop.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

/** The service "tracking" on the seeded lookups: the combos, and a request from its creation to its deletion. */
class TrackingServiceTest {

	static String call(Client c, String action, String... params) throws Exception {
		HttpResponse<String> r = c.call("tracking", action, params);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	@Test
	void lookups() throws Exception {
		Client admin = TestSupport.login("admin@demo", "admin");
		assertTrue(call(admin, "FillTree").contains("\"text\":\"New request\""));
		assertTrue(call(admin, "GetRequest_by").contains("{id:'user',value :'Demo User'}"));
		String search = call(admin, "SearchRequest_by", "query", "Demo");
		assertTrue(search.contains("'user'") && !search.contains("'admin'") && !search.contains("Tutti"), search);
		String assign = call(admin, "GetAssign_to", "find", "x");
		assertTrue(assign.contains("Tutti") && assign.contains("{id:'support',value :'Support'}") && !assign.contains("'user'"), assign);
		assertTrue(call(admin, "SearchAssign_to", "query", "Supp").contains("'support'"));
		assertTrue(call(admin, "GetCategory_id").contains("{id:'SW',value :'Software'}"));
		assertTrue(call(admin, "GetClass_id").contains("{id:'1',value :'Fault'}"));
		assertTrue(call(admin, "GetCustomer_id").contains("{\"id\":\"C1\",\"value\":\"Rossi Srl\"}"));
		assertTrue(call(admin, "SearchCustomer_id", "query", "Rossi").contains("\"C1\""));
		assertTrue(call(admin, "GetStatistic_id", "parent_id", "C1").contains("{\"id\":\"S1\",\"value\":\"Rossi Srl - Milano\"}"));
		assertTrue(call(admin, "GetSeverity").contains("{id:'C',value :'Alta'}"));
		assertTrue(call(admin, "GetStatus").contains("{id:'P',value :'In Lavorazione'}"));
		assertTrue(call(admin, "GetDefault").contains("{default_category_id:'SW',default_class_id:'1',default_severity:'N'}"));
	}

	static long mails(String requestId) throws Exception {
		return Arrays.stream(TestSupport.mail().getReceivedMessages()).filter(m -> {
			try { return m.getSubject().endsWith("(N\u00b0 " + requestId + ")"); } catch (Exception e) { return false; }
		}).count();
	}

	static String tracks(Client c, String requestBy) throws Exception {
		return call(c, "GetTracks", "request_by", requestBy, "assign_to", "0", "category_id", "0", "class_id", "0",
				"severity", "0", "customer_id", "0", "status", "0", "keyword", "printer");
	}

	/** The assignee asked for mails and events: one mail when the request is made, none when it is opened again; one reminder. */
	@Test
	void request() throws Exception {
		Client support = TestSupport.login("support@demo", "support");
		assertEquals(200, support.call("main", "SaveOptions", "tracking-tracking.notify.email", "true", "tracking-tracking.notify.event", "true").statusCode());
		assertTrue(call(support, "GetSettings").contains("\"tracking.notify.email\":\"true\""));

		Client admin = TestSupport.login("admin@demo", "admin");
		String[] fields = {"request_by", "user", "assign_to", "support", "category_id", "SW", "release", "1.0", "class_id", "1",
				"severity", "C", "customer_id", "C1", "statistic_id", "S1", "environment", "office", "description", "Printer down",
				"fulldescription", "No pages come out", "simulation", "", "suggestion", ""};
		Matcher m = Pattern.compile("request_id:(\\d+)").matcher(call(admin, "AddTracking", fields));
		assertTrue(m.find());
		String id = m.group(1);
		assertEquals(1, mails(id));
		MimeMessage mail = Arrays.stream(TestSupport.mail().getReceivedMessages()).filter(x -> {
			try { return x.getSubject().endsWith("(N\u00b0 " + id + ")"); } catch (Exception e) { return false; }
		}).findFirst().get();
		assertEquals("support@example.com", mail.getAllRecipients()[0].toString());
		String events = support.post("ServerEvents", "csrf", support.token).body();
		assertTrue(events.contains("\"name\":\"reminder\""), events);
		assertFalse(support.post("ServerEvents", "csrf", support.token).body().contains("reminder"), "reminded once");
		assertTrue(((String)mail.getContent()).contains("Descrizione completa: No pages come out"));

		assertTrue(tracks(admin, "0").contains("{request_id:'" + id + "'"));
		String edit = call(admin, "EditRequest", "request_id", id);
		assertTrue(edit.contains("assign_to:'support'") && edit.contains("status:'O'"), edit);
		assertEquals(1, mails(id));

		String[] update = Arrays.copyOf(fields, fields.length + 6);
		System.arraycopy(new String[] {"request_id", id, "status", "P", "resolution", "toner"}, 0, update, fields.length, 6);
		assertTrue(call(admin, "UpdateTracking", update).contains("status:'P'"));
		assertTrue(tracks(admin, "user").contains("status:'In Lavorazione'"));
		assertFalse(tracks(admin, "admin").contains("{request_id:'" + id + "'"), "not public: only its requester's search shows it");

		assertTrue(call(admin, "CloseTracking", "request_id", id).contains("status:'C'"));
		assertTrue(tracks(admin, "user").contains("status:'Chiuso'"));
		call(admin, "DeleteTracking", "request_id", id);
		assertFalse(tracks(admin, "0").contains("{request_id:'" + id + "'"));
	}
}
