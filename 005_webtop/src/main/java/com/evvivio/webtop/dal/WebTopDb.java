package com.evvivio.webtop.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.OServiceClass;
import com.evvivio.webtop.bol.OUser;
import com.evvivio.webtop.bol.OWorkgroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Static data-access helpers for the WebTop schema. Each method uses the caller's connection and
 * closes only the statement it opened; the connection stays open.
 */
public class WebTopDb {
	
	/**
	 * Check if database is already initialized.
	 * @param con Connection to the WebTop database.
	 * @param query Query returning a single integer value.
	 * @return The integer value returned by the query.
	 * @throws SQLException 
	 */
	public static int checkInitialization(Connection con, String query) throws SQLException {
		// The query text runs exactly as given, with no bound parameters. It must return a single
		// integer column.
		Statement stmt=null;
		try {
			stmt = con.createStatement();
			return RSUtils.toIntegerBean(stmt.executeQuery(query));
		} finally {
			// Errors from closing are swallowed, so they never replace the query's result or the
			// exception it threw.
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}
	
	/**
	 * Runs arbitrary statement text unchanged. Any result set or update count is discarded.
	 */
	public static void executeSql(Connection con, String sql) throws SQLException {
		Statement stmt=null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
		} finally {
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}		
	}
	
	public static ArrayList<OServiceClass> selectServiceClasses(Connection con) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			// "order" is quoted because ORDER is an SQL reserved word. Unquoted, the statement
			// would not parse.
			String sql="SELECT * FROM serviceclasses ORDER BY \"order\" ASC";
			stmt = con.prepareStatement(sql);
			return RSUtils.toBeanList(stmt.executeQuery(), OServiceClass.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}
	
	public static ArrayList<OUser> selectUsers(Connection con) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			// Rows with a NULL user_type are excluded along with 'G', because a comparison with
			// NULL is never true.
			String sql="SELECT * FROM users WHERE user_type<>'G'";
			stmt = con.prepareStatement(sql);
			return RSUtils.toBeanList(stmt.executeQuery(), OUser.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}
	
	/**
	 * Retrieves list of users having target email and belonging to target domain, excluding those of type 'G'.
	 * @param con Connection
	 * @param domainId String
	 * @param email String
	 * @return ArrayList<OUser>
	 */
	public static ArrayList<OUser> selectUserByDomainEmail(Connection con, String domainId, String email) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			String sql="SELECT * FROM users WHERE user_type<>'G' AND (iddomain = ?) AND (email = ?)";
			int index=1;
			stmt = con.prepareStatement(sql);
			// Bind order must follow the placeholders: domain first, then email.
			index=StatementUtils.setString(stmt, index, domainId);
			index=StatementUtils.setString(stmt, index, email);
			return RSUtils.toBeanList(stmt.executeQuery(), OUser.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}	
	
	
	/**
	 * Retrieves an user.
	 * @param con Connection
	 * @param domainId String
	 * @param login String
	 * @return OUser
	 */
	public static OUser selectUser(Connection con, String domainId, String login) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			// Unlike the other user queries, this one has no user_type filter, so a login of type
			// 'G' is returned too.
			String sql="SELECT * FROM users WHERE (iddomain = ?) AND (login = ?)";
			int index=1;
			stmt = con.prepareStatement(sql);
			index=StatementUtils.setString(stmt, index, domainId);
			index=StatementUtils.setString(stmt, index, login);
			return (OUser) RSUtils.toBean(stmt.executeQuery(), OUser.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}	
	
	/**
	 * Retrieves users of the domain that are not yet related to the given group.
	 * @param con Connection
	 * @param iddomain String
	 * @param groupLogin String
	 * @return ArrayList<OUser>
	 */
	public static ArrayList<OUser> selectAvailUsersForGroup(Connection con, String iddomain, String groupLogin) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			// The subquery is limited to the same domain. If any matching userlogin is NULL, NOT
			// IN matches nothing and the result is empty.
			String sql="SELECT users.* FROM users WHERE (users.iddomain = ?) AND login NOT IN (SELECT userlogin FROM groups_users WHERE (iddomain=?) AND (grouplogin=?))ORDER BY users.login ASC";
			stmt = con.prepareStatement(sql);
			// The domain is bound twice: position 1 for the outer users table, position 2 for the
			// subquery. The group login goes at position 3.
			StatementUtils.setString(stmt, 1, iddomain);
			StatementUtils.setString(stmt, 2, iddomain);
			StatementUtils.setString(stmt, 3, groupLogin);
			return RSUtils.toBeanList(stmt.executeQuery(), OUser.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}
	
	/**
	 * Retrieves workgroups of the target login in the target domain whose group user has the given email.
	 * @param con Connection
	 * @param domainId String
	 * @param groupnameEmail String
	 * @param login String
	 * @return ArrayList<OWorkgroup>
	 */
	public static ArrayList<OWorkgroup> selectWorkgroupByDomainEmailLogin(Connection con, String domainId, String groupnameEmail, String login) throws SQLException, Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			// The group user is the users row whose login equals wg.groupname in the same domain.
			// The email filter applies to that group user, while wg.login selects the member.
			String sql="SELECT wg.* "
				+ "FROM workgroups AS wg "
				+ "INNER JOIN users AS us ON (wg.iddomain = us.iddomain) AND (wg.groupname = us.login) "
				+ "WHERE (wg.iddomain = ?) AND (us.email = ?) AND (wg.login = ?)";
			
			int index=1;
			stmt = con.prepareStatement(sql);
			index=StatementUtils.setString(stmt, index, domainId);
			index=StatementUtils.setString(stmt, index, groupnameEmail);
			index=StatementUtils.setString(stmt, index, login);
			return RSUtils.toBeanList(stmt.executeQuery(), OWorkgroup.class);
			
		} finally {
			if(rs!=null) try { rs.close(); } catch(SQLException ex2) {}
			if(stmt!=null) try { stmt.close(); } catch(SQLException ex2) {}
		}
	}	
	
	
	/**
	 * Select the workgroups of the target login.
	 * @param con Connection
	 * @param domainId String
	 * @param targetLogin String
	 * @return ArrayList<OWorkgroup>
	 */
	public static ArrayList<OWorkgroup> selectWorkgroupByDomainTarget(Connection con, String domainId, String targetLogin) throws Exception {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			// The inner join drops workgroups whose groupname has no users row in the same domain.
			String sql="SELECT wg.* "
				+ "FROM workgroups AS wg "
				+ "INNER JOIN users AS us ON (wg.iddomain = us.iddomain) AND (wg.groupname = us.login) "
				+ "WHERE (wg.iddomain = ?) AND (wg.login = ?)";
			
			int index=1;
			stmt = con.prepareStatement(sql);
			index=StatementUtils.setString(stmt, index, domainId);
			index=StatementUtils.setString(stmt, index, targetLogin);
			return RSUtils.toBeanList(stmt.executeQuery(), OWorkgroup.class);
			
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
}
