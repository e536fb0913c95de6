/*
 * Stand-in for Google's OAuth 2.0 servers and the Drive API v2 that the vfs service calls (see below).
 */
package com.evvivio.stubs.gdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for Google's OAuth 2.0 servers and the Drive API v2 that the vfs service calls through
 * google-api-client 1.25 (SetupGDrive, the token refresh of VFSManager and the gdrive:// provider of
 * com.evvivio.vfs2), on http://127.0.0.1:PORT/, the root url the program takes from -Dgdrive.url.
 * One Google account, whose Drive is a local folder (file ids: "root", else the path below the folder,
 * base64url). Answers, in the JSON the client library reads:
 *   GET  /o/oauth2/auth?client_id&redirect_uri&response_type=code   a page showing a new code (the user approves)
 *   POST /token client_id&client_secret&grant_type=authorization_code&code   access and refresh token
 *   POST /token client_id&client_secret&grant_type=refresh_token&refresh_token   a new access token
 *   GET|POST /oauth2/v2/tokeninfo?access_token   the seconds left (400 when unknown or expired)
 *   with "Authorization: Bearer <access token>" (401 when unknown or expired):
 *   GET  /oauth2/v2/userinfo                      the account's id, e-mail and name
 *   GET  /drive/v2/files?q=                        files matching "'ID' in parents", "title = 'T'", "trashed = false"
 *   GET  /drive/v2/files/ID                        the metadata
 *   GET  /download/drive/v2/files/ID?alt=media     the content
 *   POST /drive/v2/files                           a folder (or an empty file) from the metadata
 *   POST /upload/drive/v2/files?uploadType=multipart, PUT /upload/drive/v2/files/ID?uploadType=multipart
 *                                                 a file from metadata and content (multipart/related)
 *   DELETE /drive/v2/files/ID                      deletes the file or the folder with its content
 * Access tokens expire after the given seconds.
 * Run: java -cp 'target/webtop/WEB-INF/classes:target/webtop/WEB-INF/lib/*' com.evvivio.stubs.gdrive.GDriveServer
 *      PORT FOLDER CLIENT_ID CLIENT_SECRET EMAIL "NAME" TOKEN_SECONDS
 */
public class GDriveServer {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern CLAUSE = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+)))\\s*(?:and\\b|$)");

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args[4], args[5], Integer.parseInt(args[6]));
	}

	/** Starts the server on 127.0.0.1 (port 0: a free port, see getAddress()). */
	public static HttpServer start(int port, Path folder, String clientId, String clientSecret, String email, String name, int tokenSeconds) throws IOException {
		final Path root = folder.toAbsolutePath().normalize();
		final Map<String, Boolean> codes = new ConcurrentHashMap<>();
		final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
		// access token -> its expiry (ms)
		final Map<String, Long> tokens = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
				Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
				byte[] body = requestBody(exchange);
				String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				if(type.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
				String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
				Long expiry = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : String.valueOf(q.get("access_token")));
				boolean authorized = expiry != null && expiry > System.currentTimeMillis();
				// redirect_uri, scope and state are ignored and the code is shown at once without
				// sign-in. Google asks the user to sign in and consent, and shows a code page only
				// for an out-of-band redirect_uri; other redirects receive the code as a query
				// parameter.
				if(path.equals("/o/oauth2/auth")) {
					if(!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
						reply(exchange, 400, "text/html", "<html><body>Error: invalid_request</body></html>");
						return;
					}
					String code = UUID.randomUUID().toString().replace("-", "");
					codes.put(code, true);
					reply(exchange, 200, "text/html", "<html><body><p>" + email + " allows the app to see and change its Drive files."
							+ " Copy this code, switch to your application and paste it there: <code>" + code + "</code></p></body></html>");
				} else if(path.equals("/token")) {
					boolean code = "authorization_code".equals(q.get("grant_type")) && codes.remove(String.valueOf(q.get("code"))) != null;
					boolean refresh = "refresh_token".equals(q.get("grant_type")) && refreshTokens.containsKey(String.valueOf(q.get("refresh_token")));
					if(!clientId.equals(q.get("client_id")) || !clientSecret.equals(q.get("client_secret"))) oauthError(exchange, 401, "invalid_client");
					else if(!code && !refresh) oauthError(exchange, 400, "invalid_grant");
					else {
						String token = UUID.randomUUID().toString().replace("-", "");
						tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
						JsonObject o = new JsonObject();
						o.addProperty("access_token", token);
						o.addProperty("token_type", "Bearer");
						o.addProperty("expires_in", tokenSeconds);
						if(code) {
							String refreshToken = UUID.randomUUID().toString().replace("-", "");
							refreshTokens.put(refreshToken, true);
							o.addProperty("refresh_token", refreshToken);
						}
						json(exchange, 200, o);
					}
				} else if(!authorized) {
					if(path.equals("/oauth2/v2/tokeninfo")) oauthError(exchange, 400, "invalid_token");
					else googleError(exchange, 401, "authError", "Invalid Credentials");
				} else if(path.equals("/oauth2/v2/tokeninfo")) {
					JsonObject o = new JsonObject();
					o.addProperty("issued_to", clientId);
					o.addProperty("audience", clientId);
					o.addProperty("email", email);
					o.addProperty("expires_in", (expiry - System.currentTimeMillis()) / 1000);
					o.addProperty("access_type", "offline");
					json(exchange, 200, o);
				} else if(path.equals("/oauth2/v2/userinfo")) {
					JsonObject o = new JsonObject();
					o.addProperty("id", Integer.toString(Math.abs(email.hashCode())));
					o.addProperty("email", email);
					o.addProperty("verified_email", true);
					o.addProperty("name", name);
					json(exchange, 200, o);
				} else if(path.equals("/drive/v2/files") && method.equals("GET")) {
					JsonArray items = new JsonArray();
					Matcher m = CLAUSE.matcher(String.valueOf(q.get("q")));
					String parent = "root", title = null;
					// Only "'ID' in parents" and "title = 'T'" narrow the list. Every other
					// clause, trashed = false included, has no effect, while Drive evaluates the
					// whole query.
					while(m.find() && m.end() > m.start()) {
						if(m.group(1) != null) parent = unescape(m.group(1));
						else if(m.group(2).equals("title")) title = unescape(String.valueOf(m.group(3)));
					}
					Path dir = file(root, parent);
					// Every match is returned in one answer: maxResults and pageToken are ignored
					// and no nextPageToken is given, unlike Drive, which pages long lists.
					if(dir != null && Files.isDirectory(dir)) try(Stream<Path> children = Files.list(dir)) {
						for(Path child : children.sorted().collect(Collectors.toList())) {
							if(title == null || title.equals(child.getFileName().toString())) items.add(metadata(root, child));
						}
					}
					JsonObject o = new JsonObject();
					o.addProperty("kind", "drive#fileList");
					o.add("items", items);
					json(exchange, 200, o);
				} else if(path.matches("(/upload|/download)?/drive/v2/files(/.*)?")) {
					String id = path.replaceFirst("^(/upload|/download)?/drive/v2/files/?", "");
					Path file = id.isEmpty() ? null : file(root, id);
					if(!id.isEmpty() && (file == null || !Files.exists(file))) {
						googleError(exchange, 404, "notFound", "File not found: " + id);
					} else if(method.equals("GET") && "media".equals(q.get("alt"))) {
						exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
						exchange.sendResponseHeaders(200, Files.size(file));
						try(OutputStream out = exchange.getResponseBody()) {
							Files.copy(file, out);
						}
					} else if(method.equals("GET")) {
						json(exchange, 200, metadata(root, file));
					} else if(method.equals("DELETE")) {
						try(Stream<Path> all = Files.walk(file)) {
							for(Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
						}
						exchange.sendResponseHeaders(204, -1);
						exchange.close();
					} else {
						// metadata, and with an upload the content: the parts of a multipart/related body
						byte[] content = null;
						String meta = new String(body, StandardCharsets.UTF_8);
						if(type.startsWith("multipart/related")) {
							String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
							String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
							meta = new String(partBody(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							content = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
						}
						JsonObject m = meta.isBlank() ? new JsonObject() : JsonParser.parseString(meta).getAsJsonObject();
						if(file == null) {
							JsonArray parents = m.has("parents") ? m.getAsJsonArray("parents") : new JsonArray();
							Path dir = file(root, parents.size() == 0 ? "root" : parents.get(0).getAsJsonObject().get("id").getAsString());
							if(dir == null || !Files.isDirectory(dir) || !m.has("title")) {
								googleError(exchange, 400, "invalid", "Invalid parent or title");
								return;
							}
							file = dir.resolve(m.get("title").getAsString()).normalize();
							if(!file.getParent().equals(dir)) {
								googleError(exchange, 400, "invalid", "Invalid title");
								return;
							}
							// The title becomes the file name, so a second create with the same
							// title in one folder overwrites that file or reuses that folder.
							// Drive keeps both as separate files with their own ids.
							if(m.has("mimeType") && m.get("mimeType").getAsString().equals(FOLDER)) Files.createDirectories(file);
							else Files.write(file, content == null ? new byte[0] : content);
						} else if(content != null) {
							// On an update only the content is written; title or parents in the
							// metadata part are ignored, while Drive applies them.
							Files.write(file, content);
						}
						json(exchange, 200, metadata(root, file));
					}
				} else {
					googleError(exchange, 404, "notFound", "Not Found");
				}
			} catch(Exception ex) {
				googleError(exchange, 500, "backendError", String.valueOf(ex));
			}
		});
		server.start();
		return server;
	}

	/** The file of an id, null when it lies outside the folder. */
	static Path file(Path root, String id) {
		if(id.equals("root")) return root;
		try {
			Path file = root.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).normalize();
			return file.startsWith(root) && !file.equals(root) ? file : null;
		} catch(IllegalArgumentException ex) {
			return null;
		}
	}

	static String id(Path root, Path file) {
		if(file.equals(root)) return "root";
		// Ids are the base64url of the relative path, so a file removed and made again at the same
		// path gets its old id back. Drive ids are opaque and new for each file.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(root.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject metadata(Path root, Path file) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", id(root, file));
		o.addProperty("title", file.equals(root) ? "My Drive" : file.getFileName().toString());
		boolean dir = Files.isDirectory(file);
		o.addProperty("mimeType", dir ? FOLDER : "application/octet-stream");
		if(!dir) o.addProperty("fileSize", Long.toString(Files.size(file)));
		o.addProperty("modifiedDate", Files.getLastModifiedTime(file).toInstant().toString());
		JsonArray parents = new JsonArray();
		if(!file.equals(root)) {
			JsonObject parent = new JsonObject();
			parent.addProperty("kind", "drive#parentReference");
			parent.addProperty("id", id(root, file.getParent()));
			parent.addProperty("isRoot", file.getParent().equals(root));
			parents.add(parent);
		}
		o.add("parents", parents);
		JsonObject labels = new JsonObject();
		labels.addProperty("trashed", false);
		o.add("labels", labels);
		return o;
	}

	/** A part of a multipart body: what follows its headers, less the line end before the next boundary. */
	static String partBody(String part) {
		String body = part.substring(part.indexOf("\r\n\r\n") + 4);
		return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
	}

	static byte[] requestBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] body = in.readAllBytes();
		if("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		return body;
	}

	static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	static Map<String, String> form(String raw) {
		Map<String, String> q = new HashMap<>();
		if(raw == null || raw.isEmpty()) return q;
		for(String pair : raw.split("&")) {
			int ix = pair.indexOf('=');
			String name = URLDecoder.decode(ix < 0 ? pair : pair.substring(0, ix), StandardCharsets.UTF_8);
			q.put(name, ix < 0 ? "" : URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void oauthError(HttpExchange exchange, int status, String error) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		json(exchange, status, o);
	}

	static void googleError(HttpExchange exchange, int status, String reason, String message) throws IOException {
		JsonObject e = new JsonObject(), error = new JsonObject();
		e.addProperty("domain", "global");
		e.addProperty("reason", reason);
		e.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(e);
		error.add("errors", errors);
		error.addProperty("code", status);
		error.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", error);
		json(exchange, status, o);
	}

	static void json(HttpExchange exchange, int status, JsonElement o) throws IOException {
		reply(exchange, status, "application/json", o.toString());
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
