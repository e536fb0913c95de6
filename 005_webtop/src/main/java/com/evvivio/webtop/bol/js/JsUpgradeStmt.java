/*
 * Extends a stored upgrade statement with an ignore-errors flag and combined comment text.
 */
package com.evvivio.webtop.bol.js;

import com.evvivio.webtop.bol.OUpgradeStmt;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("PublicField")
public class JsUpgradeStmt extends OUpgradeStmt {
	public boolean ignoreErrors = false;
	public String comments = null;
	
	public JsUpgradeStmt(OUpgradeStmt item, boolean ignoreErrors, String sqlComments, String annotationsComments) {
		this.id = item.id;
		this.serviceId = item.serviceId;
		this.number = item.number;
		this.scriptName = item.scriptName;
		this.dataSource = item.dataSource;
		this.statementType = item.statementType;
		this.statement = item.statement;
		this.status = item.status;
		this.message = item.message;
		this.updateTimestamp = item.updateTimestamp;
		
		this.ignoreErrors = ignoreErrors;
		// With annotation comments "a" and SQL comments "b", comments becomes "a\nb". When
		// annotationsComments is null or empty, comments is sqlComments alone.
		this.comments = StringUtils.isEmpty(annotationsComments) ? sqlComments : (annotationsComments+"\n"+sqlComments);
	}
}
