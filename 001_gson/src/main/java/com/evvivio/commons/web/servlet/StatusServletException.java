package com.evvivio.commons.web.servlet;

import javax.servlet.ServletException;

/**
 * A ServletException that carries the HTTP status to answer with (see
 * HttpServletResponse.sendError).
 */
public class StatusServletException extends ServletException {
	private final int statusCode;
	
	public StatusServletException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
