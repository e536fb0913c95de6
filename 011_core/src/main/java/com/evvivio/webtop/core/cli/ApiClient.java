package com.evvivio.webtop.core.cli;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client of the WebTop REST API: every call goes to basePath + path with the default headers
 * (e.g. Authorization: Bearer ...) and a JSON answer.
 */
public class ApiClient {
	private String basePath = "http://localhost";
	private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
	private final HttpClient http = HttpClient.newHttpClient();
	private final Gson gson = new Gson();

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void addDefaultHeader(String name, String value) {
		defaultHeaders.put(name, value);
	}

	/**
	 * Calls path with the query parameters given as name, value pairs (null values are left out)
	 * and returns the JSON answer as returnType, or null when returnType is null.
	 */
	public <T> T invokeAPI(String method, String path, Type returnType, String... query) throws ApiException {
		StringBuilder url = new StringBuilder(basePath).append(path);
		char sep = '?';
		for (int i = 0; i < query.length; i += 2) {
			if (query[i + 1] == null) continue;
			url.append(sep).append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
			sep = '&';
		}
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.toString()))
				.method(method, HttpRequest.BodyPublishers.noBody())
				.header("Accept", "application/json");
		for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
			req.header(header.getKey(), header.getValue());
		}
		try {
			HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() / 100 != 2) throw new ApiException(resp.statusCode(), resp.body());
			return (returnType == null) ? null : gson.fromJson(resp.body(), returnType);
		} catch (IOException | InterruptedException exc) {
			throw new ApiException(exc);
		}
	}
}
