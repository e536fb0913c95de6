/*
 * Reads and writes a user's personal profile fields in the users table, matched by login. Each
 * public method borrows a connection from the inherited mainDataSource, hands it to a private SQL
 * helper, and closes it in finally. Errors are logged and turned into null or false instead of
 * being thrown. Both helpers cover the same twelve columns; email and phone appear in the profile
 * as workEmail and workTelephone.
 */
package com.evvivio.webtop.profiledata.provider;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.profiledata.ProfileDataProviderBase;
import com.evvivio.webtop.profiledata.ProfilePersonalInfo;
import com.evvivio.webtop.setting.IServiceSettingReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebTopProfileDataProvider extends ProfileDataProviderBase {
	static final Logger logger = LoggerFactory.getLogger(WebTopProfileDataProvider.class);
	
	public WebTopProfileDataProvider(DataSource mainDataSource, IServiceSettingReader settingsManager) {
		super(mainDataSource, settingsManager);
	}

	@Override
	public ProfilePersonalInfo getPersonalInfo(String userId) {
		Connection con = null;
		
		try {
			con = mainDataSource.getConnection();
			// The userId is used as the login value in the WHERE clause.
			return selectUserInfo(con, userId);
			
		} catch(Exception ex) {
			logger.error("Error getting personal info", ex);
			// Null is returned both on failure and when no user has this login, so callers cannot
			// tell the two apart.
			return null;
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	@Override
	public boolean setPersonalInfo(String userId, ProfilePersonalInfo personalInfo) {
		Connection con = null;
		
		try {
			con = mainDataSource.getConnection();
			// True only if at least one row matched the login; an unknown login updates zero rows
			// and yields false.
			return updateUserInfo(con, userId, personalInfo) > 0;
			
		} catch(Exception ex) {
			logger.error("Error getting personal info", ex);
			return false;
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	private ProfilePersonalInfo selectUserInfo(Connection con, String login) throws SQLException, Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Aliases make the result labels match the names read below, so email and phone are
			// read as work_email and work_telephone.
			String sql = "SELECT us.title, us.firstname, us.lastname, us.company, us.function, us.email AS work_email, us.work_mobile, us.phone AS work_telephone, us.work_fax, us.custom1, us.custom2, us.custom3 FROM users AS us WHERE (us.login = ?)";
			stmt = con.prepareStatement(sql);
			
			StatementUtils.setString(stmt, 1, login);
			rs = stmt.executeQuery();
			
			ProfilePersonalInfo item = null;
			// Only the first matching row is mapped; with no row, item stays null.
			if(rs.next()) {
				item = new ProfilePersonalInfo();
				item.title = rs.getString("title");
				item.firstName = rs.getString("firstname");
				item.lastName = rs.getString("lastname");
				item.company = rs.getString("company");
				item.function = rs.getString("function");
				item.workEmail = rs.getString("work_email");
				item.workMobile = rs.getString("work_mobile");
				item.workTelephone = rs.getString("work_telephone");
				item.workFax = rs.getString("work_fax");
				item.custom1 =  rs.getString("custom1");
				item.custom2 =  rs.getString("custom2");
				item.custom3 =  rs.getString("custom3");
			}
			
			return item;
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	private int updateUserInfo(Connection con, String login, ProfilePersonalInfo personalInfo) throws SQLException, Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "UPDATE users SET title=?, firstname=?, lastname=?, company=?, function=?, email=?, work_mobile=?, phone=?, work_fax=?, custom1=?, custom2=?, custom3=? WHERE (login = ?)";
			stmt = con.prepareStatement(sql);
			
			// Parameters are bound in the same order as the placeholders in the SQL, so login must
			// come last for the WHERE clause.
			int index = 1;
			index = StatementUtils.setString(stmt, index, personalInfo.title);
			index = StatementUtils.setString(stmt, index, personalInfo.firstName);
			index = StatementUtils.setString(stmt, index, personalInfo.lastName);
			index = StatementUtils.setString(stmt, index, personalInfo.company);
			index = StatementUtils.setString(stmt, index, personalInfo.function);
			index = StatementUtils.setString(stmt, index, personalInfo.workEmail);
			index = StatementUtils.setString(stmt, index, personalInfo.workMobile);
			index = StatementUtils.setString(stmt, index, personalInfo.workTelephone);
			index = StatementUtils.setString(stmt, index, personalInfo.workFax);
			index = StatementUtils.setString(stmt, index, personalInfo.custom1);
			index = StatementUtils.setString(stmt, index, personalInfo.custom2);
			index = StatementUtils.setString(stmt, index, personalInfo.custom3);
			index = StatementUtils.setString(stmt, index, login);
			
			// Returns the number of rows changed, which setPersonalInfo compares with zero.
			return stmt.executeUpdate();
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
}
