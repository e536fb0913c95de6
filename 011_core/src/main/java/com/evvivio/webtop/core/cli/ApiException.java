package com.evvivio.webtop.core.cli;

/**
 * A failed call of the WebTop REST API: the HTTP status and body of an error answer, or the I/O
 * failure that prevented an answer (code 0).
 */
public class ApiException extends Exception {
	private int code = 0;

	public ApiException(Throwable cause) {
		super(cause);
	}

	public ApiException(int code, String message) {
		super("HTTP " + code + ": " + message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
