package com.evvivio.commons.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ServletUtils {
	
	/**
	 * With required true, an absent parameter throws a StatusServletException (400 Bad
	 * Request); with required false it gives null. An empty value is returned as it is.
	 */
	public static String getStringParameter(HttpServletRequest request, String name, boolean required) throws StatusServletException {
		String value = request.getParameter(name);
		if(value == null && required) throw missingParameter(name);
		return value;
	}
	
	/**
	 * An absent parameter gives defaultValue.
	 */
	public static String getStringParameter(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return (value == null) ? defaultValue : value;
	}
	
	/**
	 * With required true, an absent or empty parameter throws a StatusServletException (400 Bad
	 * Request); with required false it gives null. A value that is not an integer throws
	 * NumberFormatException.
	 */
	public static Integer getIntParameter(HttpServletRequest request, String name, boolean required) throws StatusServletException {
		String value = request.getParameter(name);
		if(StringUtils.isBlank(value)) {
			if(required) throw missingParameter(name);
			return null;
		}
		return Integer.valueOf(value.trim());
	}
	
	/**
	 * An absent or empty parameter gives defaultValue. A value that is not an integer throws
	 * NumberFormatException.
	 */
	public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		String value = request.getParameter(name);
		if(StringUtils.isBlank(value)) return defaultValue;
		return Integer.parseInt(value.trim());
	}
	
	/**
	 * An absent or empty parameter gives defaultValue; otherwise true/false, yes/no, on/off (any
	 * case) are read, and anything else is false.
	 */
	public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean defaultValue) {
		String value = request.getParameter(name);
		if(StringUtils.isBlank(value)) return defaultValue;
		return BooleanUtils.toBoolean(value.trim());
	}
	
	/**
	 * The address the request came from, as the container sees it. Forwarding headers such as
	 * X-Forwarded-For are not read: anyone can send them, and this address is trusted (e.g. for
	 * OTP-trusted addresses). Behind a reverse proxy, let the container rewrite it (e.g.
	 * Tomcat's RemoteIpValve).
	 */
	public static String getClientIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
	
	/**
	 * A text description of the request (method, URL, headers, parameters), for logs and
	 * alerts. Cookie and Authorization header values are masked.
	 */
	public static String dumpRequest(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append(" ").append(request.getRequestURL());
		if(request.getQueryString() != null) sb.append("?").append(request.getQueryString());
		sb.append("\n");
		sb.append("Remote address: ").append(request.getRemoteAddr()).append("\n");
		sb.append("Headers:\n");
		for(String header : Collections.list(request.getHeaderNames())) {
			boolean secret = StringUtils.equalsAnyIgnoreCase(header, "Cookie", "Authorization", "Proxy-Authorization");
			for(String value : Collections.list(request.getHeaders(header))) {
				sb.append("  ").append(header).append(": ").append(secret ? "***" : value).append("\n");
			}
		}
		sb.append("Parameters:\n");
		for(Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for(String value : entry.getValue()) {
				sb.append("  ").append(entry.getKey()).append("=").append(value).append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * From the file name extension; application/octet-stream when it is not known.
	 */
	public static String guessContentTypeFromName(String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		return (type == null) ? "application/octet-stream" : type;
	}
	
	public static void setHtmlContentType(HttpServletResponse response) {
		response.setContentType("text/html;charset=UTF-8");
	}
	
	/**
	 * disposition is "attachment" or "inline". The file name is given both plain (quotes and
	 * line breaks removed, non-ASCII replaced) and RFC 5987 encoded, for non-ASCII names.
	 */
	public static void setFileStreamHeaders(HttpServletResponse response, String contentType, String disposition, String fileName) {
		response.setContentType(contentType);
		String plain = fileName.replaceAll("[\"\\\\\\r\\n]", "").replaceAll("[^\\x20-\\x7E]", "_");
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		response.setHeader("Content-Disposition", disposition + "; filename=\"" + plain + "\"; filename*=UTF-8''" + encoded);
	}
	
	/**
	 * Sends the bytes as the whole response body.
	 */
	public static void writeContent(HttpServletResponse response, ByteArrayOutputStream content, String contentType) throws IOException {
		response.setContentType(contentType);
		response.setContentLength(content.size());
		content.writeTo(response.getOutputStream());
		response.getOutputStream().flush();
	}
	
	/**
	 * Forwards, server side, to path, relative to the current request unless it starts with "/".
	 */
	public static void forwardRequest(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
		request.getRequestDispatcher(path).forward(request, response);
	}
	
	/**
	 * Redirects the browser to the very URL it asked for (e.g. after a logout, so that the login
	 * page comes up).
	 */
	public static void redirectRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuffer url = request.getRequestURL();
		if(request.getQueryString() != null) url.append("?").append(request.getQueryString());
		response.sendRedirect(url.toString());
	}
	
	private static StatusServletException missingParameter(String name) {
		return new StatusServletException(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter [" + name + "]");
	}
}
