/*
 * Stand-in for the HTTP API of the meetings (video room) server that meetings.MeetingsService calls at
 * the domain setting meetings.url, on loopback. It answers the three calls GetSecureHash makes, in the
 * form the service parses (it reads the text of the first tag ax215:session_id or ns:return):
 *   <url>/services/UserService/getSession                     a new session id
 *   <url>/services/UserService/loginUser?SID&username&userpass 1 when the session logs in as the
 *                                                              administrator (meetings.admin and
 *                                                              meetings.password), else -1
 *   <url>/services/UserService/setUserObjectAndGenerateRoomHash?SID&username&firstname&lastname&
 *       profilePictureUrl&email&externalUserId&externalUserType&room_id&becomeModeratorAsInt&
 *       showAudioVideoTestAsInt                                a new hash for that user in that room
 *                                                              (the session must be logged in), else -1
 * and the address the client is then sent to, <url>/?secureHash=<hash>, which names the room and the
 * user of the hash (404 for an unknown hash). The answers are XML whatever "response" asks for.
 * Run: java stubs/meetings/src/main/java/com/evvivio/stubs/meetings/MeetingsServer.java PORT ADMIN PASSWORD
 */
package com.evvivio.stubs.meetings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MeetingsServer {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	/** Starts the server on 127.0.0.1 (port 0: a free port, see getAddress()). */
	public static HttpServer start(int port, final String admin, final String password) throws IOException {
		// session id -> logged-in user ("" while not logged in); hash -> its user and room
		final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
		final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<String, Map<String, String>>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String call = path.contains("/services/UserService/") ? path.substring(path.lastIndexOf('/') + 1) : "";
			if(call.equals("getSession")) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, "");
				reply(exchange, 200, "<ns:getSessionResponse xmlns:ns=\"urn:meetings\" xmlns:ax215=\"urn:meetings:session\"><ns:return>"
						+ "<ax215:session_id>" + sid + "</ax215:session_id></ns:return></ns:getSessionResponse>");
			} else if(call.equals("loginUser")) {
				boolean ok = sessions.containsKey(String.valueOf(q.get("SID"))) && admin.equals(q.get("username")) && password.equals(q.get("userpass"));
				if(ok) sessions.put(q.get("SID"), admin);
				reply(exchange, 200, "<ns:loginUserResponse xmlns:ns=\"urn:meetings\"><ns:return>" + (ok ? "1" : "-1") + "</ns:return></ns:loginUserResponse>");
			} else if(call.equals("setUserObjectAndGenerateRoomHash")) {
				String result = "-1";
				if(admin.equals(sessions.get(String.valueOf(q.get("SID")))) && q.get("room_id") != null) {
					result = UUID.randomUUID().toString().replace("-", "");
					hashes.put(result, q);
				}
				reply(exchange, 200, "<ns:setUserObjectAndGenerateRoomHashResponse xmlns:ns=\"urn:meetings\"><ns:return>" + result
						+ "</ns:return></ns:setUserObjectAndGenerateRoomHashResponse>");
			} else if(path.equals("/") && hashes.containsKey(String.valueOf(q.get("secureHash")))) {
				Map<String, String> h = hashes.get(q.get("secureHash"));
				reply(exchange, 200, "room " + h.get("room_id") + ": " + h.get("username") + " <" + h.get("email") + ">"
						+ ("1".equals(h.get("becomeModeratorAsInt")) ? ", moderator" : ""));
			} else {
				reply(exchange, 404, "not found");
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if(raw == null) return q;
		for(String pair : raw.split("&")) {
			int ix = pair.indexOf('=');
			String name = URLDecoder.decode(ix < 0 ? pair : pair.substring(0, ix), StandardCharsets.UTF_8);
			q.put(name, ix < 0 ? "" : URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
