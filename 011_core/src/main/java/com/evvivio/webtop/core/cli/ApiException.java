package com.evvivio.webtop.core.cli;

/**
 * A failed call of the WebTop REST API: the HTTP status and body of an error answer, or the I/O
 * failure that prevented an answer.
 */
public class ApiException extends Exception {

	public ApiException(Throwable cause) {
		super(cause);
	}

	public ApiException(int code, String message) {
		super("HTTP " + code + ": " + message);
	}
}
