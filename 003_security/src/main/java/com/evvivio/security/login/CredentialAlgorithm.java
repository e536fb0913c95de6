package com.evvivio.security.login;

/**
 * The algorithm a stored credential is kept with; valueOf takes the name stored in
 * credentials.algorithm or users.passwordtype.
 */
public enum CredentialAlgorithm {

	PLAIN
}
