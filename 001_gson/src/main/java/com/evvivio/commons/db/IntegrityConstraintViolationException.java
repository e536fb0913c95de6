package com.evvivio.commons.db;

import java.sql.SQLException;

/**
 * What DbUtils.proxyException turns an integrity constraint violation (SQLState class 23, e.g. a
 * duplicate key) into. The original SQLException is the cause and gives the message.
 */
public class IntegrityConstraintViolationException extends Exception {
	
	public IntegrityConstraintViolationException(SQLException cause) {
		super(cause.getMessage(), cause);
	}
}
