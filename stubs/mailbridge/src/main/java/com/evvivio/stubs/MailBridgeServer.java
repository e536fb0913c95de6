/*
 * Stand-in for the WebTop core REST API "MailBridge" that the PEC bridge calls (see below).
 */
package com.evvivio.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the WebTop core REST API "MailBridge" that the PEC bridge calls through
 * com.evvivio.webtop.core.cli when its configuration has <webtop-api basePath bearer iddomain>.
 * It answers the client's three calls from the WebTop DB tables config.pecbridge_fetchers and
 * config.pecbridge_relays (rows of the domain in context, enabled), on loopback, Bearer token checked:
 *   GET  /mailbridge/fetchers?domainId=   GET /mailbridge/relays?domainId=
 *   POST /mailbridge/relays/authstate?profileId=&matcher=&authState=
 * Run: java -cp 'target/webtop/WEB-INF/classes:target/webtop/WEB-INF/lib/*' com.evvivio.stubs.MailBridgeServer
 *      PORT JDBC_URL USER PASSWORD BEARER
 */
public class MailBridgeServer {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
	}

	public static HttpServer start(int port, String url, String user, String password, String bearer) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mailbridge/", exchange -> {
			int status = 200;
			String body = "";
			try (Connection con = DriverManager.getConnection(url, user, password)) {
				Map<String, String> q = query(exchange);
				String path = exchange.getRequestURI().getPath();
				if (!("Bearer " + bearer).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
				} else if (path.equals("/mailbridge/fetchers")) {
					body = list(con, "SELECT * FROM config.pecbridge_fetchers WHERE context = ? AND enabled ORDER BY forward_address", q.get("domainId"));
				} else if (path.equals("/mailbridge/relays")) {
					body = list(con, "SELECT * FROM config.pecbridge_relays WHERE context = ? AND enabled ORDER BY matcher", q.get("domainId"));
				} else if (path.equals("/mailbridge/relays/authstate") && exchange.getRequestMethod().equals("POST")) {
					PreparedStatement stmt = con.prepareStatement("UPDATE config.pecbridge_relays SET auth_state = ? WHERE webtop_profile_id = ? AND matcher = COALESCE(?, matcher)");
					stmt.setString(1, q.get("authState"));
					stmt.setString(2, q.get("profileId"));
					stmt.setString(3, q.get("matcher"));
					stmt.executeUpdate();
					status = 204;
				} else {
					status = 404;
				}
			} catch (Exception exc) {
				status = 500;
				body = String.valueOf(exc);
			}
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, (status == 204 || out.length == 0) ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int ix = pair.indexOf('=');
				q.put(pair.substring(0, ix), URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/**
	 * The rows as a JSON array of objects, columns named in camel case (forward_address gives
	 * forwardAddress).
	 */
	private static String list(Connection con, String sql, String context) throws Exception {
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, context);
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String[] words = md.getColumnName(i).split("_");
				StringBuilder name = new StringBuilder(words[0]);
				for (int j = 1; j < words.length; j++) name.append(Character.toUpperCase(words[j].charAt(0))).append(words[j].substring(1));
				row.put(name.toString(), rs.getObject(i));
			}
			rows.add(row);
		}
		return new Gson().toJson(rows);
	}
}
