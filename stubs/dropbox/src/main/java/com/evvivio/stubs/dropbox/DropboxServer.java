/*
 * Stand-in for the Dropbox API v1 servers that the vfs service reaches through dropbox-core-sdk (see below).
 */
package com.evvivio.stubs.dropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the Dropbox API v1 servers (www.dropbox.com, api.dropbox.com, api-content.dropbox.com)
 * that dropbox-core-sdk 1.7.7 calls for the vfs service (SetupDropbox and the dropbox:// provider of
 * com.evvivio.vfs2). One Dropbox account, whose files are a local folder, served over HTTPS on
 * 127.0.0.1 port 443 (the SDK speaks only https and takes a host name without a port): at start
 * keytool makes a self-signed certificate for 127.0.0.1, written as PEM to the given file, which the
 * program trusts through -Ddropbox.certificate while -Ddropbox.host=127.0.0.1 points the SDK here.
 * The SDK looks its response headers up by their exact (lower-case) names, so the server writes its
 * HTTP/1.1 answers itself (one request a connection). Answers, in the JSON the SDK reads:
 *   GET  /1/oauth2/authorize?client_id&response_type=code   a page showing a new code (the user approves)
 *   POST /1/oauth2/token (Basic app key:secret) grant_type=authorization_code&code   a new access token
 *   with "Authorization: Bearer <token>":
 *   GET  /1/account/info                          the account, its quota and the space used
 *   GET  /1/metadata/auto/PATH?list=true|false     the entry (with its children when list=true), 404
 *   GET  /1/files/auto/PATH                        the content, metadata in x-dropbox-metadata
 *   PUT  /1/files_put/auto/PATH                    writes the content (folders made as needed)
 *   PUT  /1/chunked_upload?upload_id&offset        appends a chunk; POST /1/commit_chunked_upload/auto/PATH
 *   POST /1/fileops/create_folder root=auto&path   (403 if it exists); POST /1/fileops/delete root=auto&path
 * Run (as root, for port 443): java -cp 'target/webtop/WEB-INF/classes:target/webtop/WEB-INF/lib/*'
 *      com.evvivio.stubs.dropbox.DropboxServer 443 FOLDER CERTIFICATE_FILE APP_KEY APP_SECRET UID "DISPLAY NAME"
 */
public class DropboxServer {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.US).withZone(ZoneOffset.UTC);
	private final Path root, chunks;
	private final String appKey, appSecret, displayName;
	private final long uid;
	private final Map<String, Boolean> codes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	private final Map<String, Path> uploads = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), args[3], args[4], Long.parseLong(args[5]), args[6]);
		Thread.currentThread().join();
	}

	private DropboxServer(Path folder, String appKey, String appSecret, long uid, String displayName) throws IOException {
		this.root = folder.toAbsolutePath().normalize();
		this.chunks = Files.createTempDirectory("dropbox-chunks");
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.uid = uid;
		this.displayName = displayName;
	}

	/** Starts the server on 127.0.0.1 (the SDK reaches it on port 443); closing the socket stops it. */
	public static ServerSocket start(int port, Path folder, Path certificate, String appKey, String appSecret, long uid, String displayName) throws Exception {
		final DropboxServer dropbox = new DropboxServer(folder, appKey, appSecret, uid, displayName);
		final ServerSocket server = sslContext(certificate).getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while(!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					Thread connection = new Thread(() -> dropbox.serve(socket));
					connection.setDaemon(true);
					connection.start();
				} catch(IOException ex) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	/** One request: its line, its headers (names in lower case), its body (Content-Length), then the answer. */
	private void serve(Socket socket) {
		try(Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for(String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int ix = h.indexOf(':');
				headers.put(h.substring(0, ix).trim().toLowerCase(Locale.ROOT), h.substring(ix + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			try {
				handle(line[0], URI.create(line[1]), headers, body, out);
			} catch(Exception ex) {
				error(out, 500, String.valueOf(ex));
			}
			out.flush();
		} catch(IOException ex) {
			// the client went away
		}
	}

	private void handle(String method, URI uri, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
		String path = uri.getPath();
		Map<String, String> q = form(uri.getRawQuery());
		if(method.equals("POST")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
		String auth = String.valueOf(headers.get("authorization"));
		// A code is issued at once, with no sign-in or Allow step and no redirect to redirect_uri,
		// unlike Dropbox, which has the user sign in and approve the app first.
		if(path.equals("/1/oauth2/authorize")) {
			if(!appKey.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
				reply(out, 400, "text/html", "<html><body>Unknown app or response type.</body></html>");
				return;
			}
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.put(code, true);
			reply(out, 200, "text/html", "<html><body><p>" + displayName + ", the app is allowed to use your Dropbox."
					+ " Enter this code into the app: <code>" + code + "</code></p></body></html>");
		} else if(path.equals("/1/oauth2/token")) {
			// Only HTTP Basic app credentials are accepted, while Dropbox also takes client_id and
			// client_secret as form parameters.
			String basic = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + appSecret).getBytes(StandardCharsets.UTF_8));
			if(!auth.equals(basic)) error(out, 400, "invalid_client");
			else if(!"authorization_code".equals(q.get("grant_type")) || codes.remove(String.valueOf(q.get("code"))) == null) error(out, 400, "invalid_grant");
			else {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, true);
				JsonObject o = new JsonObject();
				o.addProperty("access_token", token);
				o.addProperty("token_type", "bearer");
				o.addProperty("uid", String.valueOf(uid));
				json(out, 200, o);
			}
		} else if(!auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
			error(out, 401, "The given OAuth 2 access token doesn't exist or has expired.");
		} else if(path.equals("/1/account/info")) {
			long used;
			try(Stream<Path> all = Files.walk(root)) {
				used = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
			}
			JsonObject quota = new JsonObject();
			quota.addProperty("shared", 0);
			quota.addProperty("quota", Files.getFileStore(root).getTotalSpace());
			quota.addProperty("normal", used);
			JsonObject o = new JsonObject();
			o.addProperty("uid", uid);
			o.addProperty("display_name", displayName);
			o.addProperty("country", "");
			o.addProperty("referral_link", "");
			o.add("quota_info", quota);
			json(out, 200, o);
		} else if(path.equals("/1/chunked_upload")) {
			String id = q.get("upload_id");
			if(id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				uploads.put(id, Files.createFile(chunks.resolve(id)));
			}
			Path chunk = uploads.get(id);
			if(chunk == null) {
				error(out, 404, "Unknown upload_id");
				return;
			}
			JsonObject o = new JsonObject();
			o.addProperty("upload_id", id);
			if(q.get("offset") != null && Long.parseLong(q.get("offset")) != Files.size(chunk)) {
				o.addProperty("offset", Files.size(chunk));
				json(out, 400, o);
				return;
			}
			Files.write(chunk, body, StandardOpenOption.APPEND);
			o.addProperty("offset", Files.size(chunk));
			// An expiry a day ahead is reported, but an unfinished upload here is kept until
			// committed, unlike Dropbox, which discards uploads left past their expiry.
			o.addProperty("expires", DATE.format(Instant.now().plusSeconds(86400)));
			json(out, 200, o);
		} else {
			// Only the auto root is served; paths under the dropbox or sandbox roots, which
			// Dropbox API v1 also accepts, fall through to 404.
			String[] ops = {"/1/metadata/auto", "/1/files/auto", "/1/files_put/auto", "/1/commit_chunked_upload/auto", "/1/fileops/create_folder", "/1/fileops/delete"};
			String op = null;
			for(String o : ops) if(path.startsWith(o)) op = o;
			String dbxPath = (op == null) ? null : op.startsWith("/1/fileops/") ? q.get("path") : path.substring(op.length());
			Path file = (dbxPath == null) ? null : root.resolve(dbxPath.replaceFirst("^/+", "")).normalize();
			if(file == null || !file.startsWith(root)) {
				error(out, 404, "Not found");
			} else if(op.equals("/1/metadata/auto")) {
				// The hash, file_limit and include_deleted parameters are ignored here. Dropbox
				// answers 304 when the given hash still matches and refuses folders over
				// file_limit.
				if(!Files.exists(file)) error(out, 404, "Path '" + dbxPath + "' not found");
				else json(out, 200, entry(file, "true".equals(q.get("list"))));
			} else if(op.equals("/1/files/auto")) {
				if(!Files.isRegularFile(file)) {
					error(out, 404, "File not found");
					return;
				}
				Map<String, String> h = new LinkedHashMap<>();
				h.put("x-dropbox-metadata", entry(file, false).toString());
				h.put("Content-Type", "application/octet-stream");
				h.put("Content-Length", Long.toString(Files.size(file)));
				head(out, 200, h);
				Files.copy(file, out);
			} else if(op.equals("/1/files_put/auto") || op.equals("/1/commit_chunked_upload/auto")) {
				Path chunk = op.equals("/1/files_put/auto") ? null : uploads.remove(String.valueOf(q.get("upload_id")));
				if(!op.equals("/1/files_put/auto") && chunk == null) {
					error(out, 400, "Unknown upload_id");
					return;
				}
				// Content always overwrites; overwrite=false and parent_rev are ignored, whereas
				// Dropbox then keeps the existing file and saves the new one under another name.
				Files.createDirectories(file.getParent());
				if(chunk != null) Files.move(chunk, file, StandardCopyOption.REPLACE_EXISTING);
				else Files.write(file, body);
				json(out, 200, entry(file, false));
			} else if(op.equals("/1/fileops/create_folder")) {
				if(Files.exists(file)) error(out, 403, "There is already a folder at the given destination");
				else json(out, 200, entry(Files.createDirectories(file), false));
			} else if(!Files.exists(file)) {
				error(out, 404, "Path '" + dbxPath + "' not found");
			} else {
				JsonObject deleted = entry(file, false);
				deleted.addProperty("is_deleted", true);
				// Files are removed from disk for good, unlike Dropbox, which keeps deleted files
				// restorable.
				try(Stream<Path> all = Files.walk(file)) {
					for(Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
				}
				json(out, 200, deleted);
			}
		}
	}

	/** The metadata of a file or folder; a folder listed with its children has "hash" and "contents". */
	private JsonObject entry(Path file, boolean list) throws IOException {
		JsonObject o = new JsonObject();
		boolean dir = Files.isDirectory(file);
		long bytes = dir ? 0 : Files.size(file);
		o.addProperty("size", bytes + " bytes");
		o.addProperty("bytes", bytes);
		o.addProperty("path", "/" + root.relativize(file).toString().replace('\\', '/'));
		o.addProperty("is_dir", dir);
		o.addProperty("thumb_exists", false);
		o.addProperty("icon", dir ? "folder" : "page_white");
		if(!dir) {
			Instant modified = Files.getLastModifiedTime(file).toInstant();
			// rev is the modification time in hex, so two writes in the same millisecond share one
			// rev, while Dropbox gives every revision its own.
			o.addProperty("rev", Long.toHexString(modified.toEpochMilli()));
			o.addProperty("modified", DATE.format(modified));
			o.addProperty("client_mtime", DATE.format(modified));
		} else if(list) {
			JsonArray contents = new JsonArray();
			StringBuilder hash = new StringBuilder();
			try(Stream<Path> children = Files.list(file)) {
				for(Path child : children.sorted().collect(Collectors.toList())) {
					JsonObject c = entry(child, false);
					contents.add(c);
					hash.append(c);
				}
			}
			o.addProperty("hash", Integer.toHexString(hash.toString().hashCode()));
			o.add("contents", contents);
		}
		return o;
	}
	/** A self-signed certificate for 127.0.0.1 made by keytool; written as PEM to certificate. */
	static SSLContext sslContext(Path certificate) throws Exception {
		Path dir = Files.createTempDirectory("dropbox-stub");
		String keystore = dir.resolve("stub.p12").toString(), password = UUID.randomUUID().toString();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		keytool(keytool, "-genkeypair", "-keystore", keystore, "-storepass", password, "-alias", "stub", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650");
		keytool(keytool, "-exportcert", "-rfc", "-keystore", keystore, "-storepass", password, "-alias", "stub", "-file", certificate.toString());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(Paths.get(keystore))) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if(p.waitFor() != 0) throw new IOException("keytool failed: " + output);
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

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int c = in.read(); c != '\n'; c = in.read()) {
			if(c < 0) throw new IOException("end of stream");
			if(c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	static void error(OutputStream out, int status, String message) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		json(out, status, o);
	}

	static void json(OutputStream out, int status, JsonObject o) throws IOException {
		reply(out, status, "application/json", o.toString());
	}

	static void reply(OutputStream out, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		Map<String, String> h = new LinkedHashMap<>();
		h.put("Content-Type", type + "; charset=UTF-8");
		h.put("Content-Length", Integer.toString(bytes.length));
		head(out, status, h);
		out.write(bytes);
	}

	static void head(OutputStream out, int status, Map<String, String> headers) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
		for(Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
