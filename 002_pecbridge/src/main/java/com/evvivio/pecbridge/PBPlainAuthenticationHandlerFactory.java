package com.evvivio.pecbridge;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.RejectException;

/**
 * SMTP AUTH PLAIN for the bridge's clients. The credentials are not checked here: the handler
 * keeps them, and a default relay with auth="true" logs in to its server with them.
 */
public class PBPlainAuthenticationHandlerFactory implements AuthenticationHandlerFactory {

	public List<String> getAuthenticationMechanisms() {
		return Collections.singletonList("PLAIN");
	}

	public AuthenticationHandler create() {
		return new Handler();
	}

	public static class Handler implements AuthenticationHandler {
		private String username;
		private String password;

		/**
		 * First called with the command line "AUTH PLAIN [initial-response]"; without an initial
		 * response it asks for one and is called again with it.
		 */
		public String auth(String clientInput) throws RejectException {
			String[] args = clientInput.trim().split(" ");
			String response = args[args.length - 1];
			if (args[0].equalsIgnoreCase("AUTH") && args.length < 3) return "334 ";
			String[] parts;
			try {
				// authzid NUL authcid NUL passwd
				parts = new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8).split("\0", -1);
			} catch (IllegalArgumentException exc) {
				throw new RejectException(501, "Invalid command argument, not a valid Base64 string");
			}
			if (parts.length != 3) throw new RejectException(501, "Invalid command argument, does not contain NUL");
			username = parts[1];
			password = parts[2];
			return null;
		}

		public Object getIdentity() {
			return username;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}
}
