package com.evvivio.webtop.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvivio.TestSupport;
import com.evvivio.webtop.WebTopApp;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.mail.Message;
import org.junit.jupiter.api.Test;

/** The background part of tasks, as the program started it: the warning and expiry mails of the workflow requests, once each. */
class TasksServiceGeneralTest {

	static Object sql(String sql, Object... args) throws Exception {
		try (Connection con = TestSupport.dataSource().getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
			if (!st.execute()) return st.getUpdateCount();
			try (ResultSet rs = st.getResultSet()) { rs.next(); return rs.getObject(1); }
		}
	}

	/** The recipients of each mail (one per delivery) whose subject and body are these. */
	static List<String> mails(String subject, String text) throws Exception {
		return Arrays.stream(TestSupport.mail().getReceivedMessages()).filter(m -> {
			try { return m.getSubject().equals(subject) && ((String)m.getContent()).contains(text); } catch (Exception e) { return false; }
		}).map(m -> {
			try { return m.getHeader("To", ","); } catch (Exception e) { return null; }
		}).collect(Collectors.toList());
	}

	@Test
	void workflowMails() throws Exception {
		TestSupport.webApp();
		Field f = WebTopApp.class.getDeclaredField("generals");
		f.setAccessible(true);
		TasksServiceGeneral general = (TasksServiceGeneral)((List<?>)f.get(WebTopApp.getInstance())).stream()
				.filter(g -> g instanceof TasksServiceGeneral).findFirst().get();

		// the whole day is working time of both users
		for (String login : new String[] {"admin", "user"}) {
			sql("INSERT INTO service_settings (iddomain, service, login, idsetting, value) VALUES ('demo', 'calendar', ?, 'hourstartworkday', '0:00') ON CONFLICT DO NOTHING", login);
			sql("INSERT INTO service_settings (iddomain, service, login, idsetting, value) VALUES ('demo', 'calendar', ?, 'hourendworkday', '23:59') ON CONFLICT DO NOTHING", login);
		}
		sql("DELETE FROM mail_workflow_requests WHERE id IN (8101, 8102)");
		String request = "INSERT INTO mail_workflow_requests (id, iddomain, login, subject, request_from, answer, date_delivery) VALUES (?, 'demo', 'admin', ?, 'user', 'C', ?)";
		sql(request, 8101, "Quarterly report", LocalDate.now().plusDays(1).atTime(12, 0));
		sql(request, 8102, "Budget", LocalDate.now().minusDays(1).atTime(12, 0));

		general.workflowtask.execute(null);
		general.workflowtask.execute(null);
		List<String> warning = mails("Workflow request about to expire", "The request \"Quarterly report\" expires in 1 days.");
		assertEquals(List.of("Administrator <admin@example.com>"), warning);
		List<String> expired = mails("Workflow request expired", "The request \"Budget\" has expired.");
		assertEquals(List.of("Administrator <admin@example.com>, Demo User <user@example.com>"), expired.subList(0, 1));
		assertEquals(2, expired.size(), "one delivery to each");
		assertEquals(true, sql("SELECT pre_allerted AND NOT allerted FROM mail_workflow_requests WHERE id = 8101"));
		assertEquals(true, sql("SELECT allerted FROM mail_workflow_requests WHERE id = 8102"));
	}
}
