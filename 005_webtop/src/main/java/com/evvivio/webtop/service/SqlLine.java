/*
 * A line holding a SQL statement; it adds only its type to UpgradeLine.
 */
package com.evvivio.webtop.service;

public class SqlLine extends UpgradeLine {
	
	public SqlLine(String stmt) {
		super(stmt);
	}
}
