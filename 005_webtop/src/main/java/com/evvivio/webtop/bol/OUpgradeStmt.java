package com.evvivio.webtop.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;
import java.util.Date;

/**
 * A row of upgrade_statements: one statement of a service's upgrade script, with the outcome of
 * its last run.
 */
public class OUpgradeStmt {
	public Integer id;
	public String tag;
	public String serviceId;
	public Integer number;
	public String scriptName;
	public String dataSource;
	public String statementType;
	public String statement;
	public String status;
	public String message;
	public Date updateTimestamp;
	
	public OUpgradeStmt() {
	}
	
	/**
	 * Maps the row rs is positioned on, by column name.
	 */
	public OUpgradeStmt(ResultSet rs) throws Exception {
		id = RSUtils.getInteger(rs, "id");
		tag = RSUtils.getString(rs, "tag");
		serviceId = RSUtils.getString(rs, "service_id");
		number = RSUtils.getInteger(rs, "number");
		scriptName = RSUtils.getString(rs, "script_name");
		dataSource = RSUtils.getString(rs, "data_source");
		statementType = RSUtils.getString(rs, "statement_type");
		statement = RSUtils.getString(rs, "statement");
		status = RSUtils.getString(rs, "status");
		message = RSUtils.getString(rs, "message");
		updateTimestamp = rs.getTimestamp("update_timestamp");
	}
}
