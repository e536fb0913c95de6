package com.evvivio;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.DataSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The one helper of the tests: the test database (system properties webtop.url, webtop.user,
 * webtop.password, as the program reads them), GreenMail on loopback (SMTP 3025, POP3 3110, IMAP 3143,
 * the ports the seed gives the domain), and the web application itself on an embedded Jetty, started
 * once per test run from src/main/webapp, with a client that logs in like a browser.
 */
public final class TestSupport {

	private static GreenMail greenMail;
	private static String baseUrl;

	private TestSupport() {}

	public static DataSource dataSource() {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(System.getProperty("webtop.url"));
		ds.setUser(System.getProperty("webtop.user"));
		ds.setPassword(System.getProperty("webtop.password"));
		return ds;
	}

	public static synchronized GreenMail mail() {
		if (greenMail == null) {
			greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)
			});
			greenMail.start();
		}
		return greenMail;
	}

	/** Starts the web application (which creates the schema on an empty database); returns its base URL. */
	public static synchronized String webApp() throws Exception {
		if (baseUrl == null) {
			mail();
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/webtop");
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
			if (ctx.getUnavailableException() != null) throw new IllegalStateException(ctx.getUnavailableException());
			baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/webtop/";
		}
		return baseUrl;
	}

	public static Client login(String username, String password) throws Exception {
		Client c = new Client();
		c.page = c.post("Login", "username", username, "password", password).body();
		Matcher m = Pattern.compile("securityToken\\W+([\\w-]+)").matcher(c.page);
		if (m.find()) c.token = m.group(1);
		return c;
	}

	/** A browser: its own cookies, redirects followed. */
	public static class Client {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		/** The page shown after login (the desktop page when the login succeeded). */
		public String page;
		public String token;

		public HttpResponse<String> get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(webApp() + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> post(String path, String... params) throws Exception {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
			return http.send(HttpRequest.newBuilder(URI.create(webApp() + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** ServiceRequest with the session's security token. */
		public HttpResponse<String> call(String service, String action, String... params) throws Exception {
			String[] all = new String[params.length + 6];
			all[0] = "service"; all[1] = service; all[2] = "action"; all[3] = action; all[4] = "csrf"; all[5] = token;
			System.arraycopy(params, 0, all, 6, params.length);
			return post("ServiceRequest", all);
		}

		/** ServiceRequest with a multipart/form-data body holding one file; the other parameters go in the query string. */
		public HttpResponse<String> upload(String service, String action, String fileName, byte[] content, String... params) throws Exception {
			StringBuilder q = new StringBuilder("ServiceRequest?service=" + service + "&action=" + action + "&csrf=" + token);
			for (int i = 0; i < params.length; i += 2) {
				q.append('&').append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
			return upload(q.toString(), fileName, content);
		}

		/** A POST of a multipart/form-data body holding one file to the path (with its query string). */
		public HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
			String boundary = "----TestSupport" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return http.send(HttpRequest.newBuilder(URI.create(webApp() + path))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
