/*
 * Reads and writes fetchmail poll definitions in config.fetchmail_polls, running one statement per
 * call on a connection that the caller opens and keeps open. A new row takes its poll_id from
 * generateId, which draws the next value of a sequence, and insert then stores that id with the
 * context, server, credential and local-user fields. Lookups return beans built by RSUtils, with
 * lists sorted by remote user, and writes return the affected row count. The context column groups
 * polls so they can be listed or removed together.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.bol.config.OFetchmailPoll;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class FetchmailPollsDb {
	
	public static Integer generateId(Connection con) throws SQLException {
		Statement stmt=null;
		ResultSet rs=null;
		try {
			// nextval advances the sequence on every call, so an id drawn for an insert that later
			// fails is not handed out again.
			String sql="SELECT nextval('config.seq_fetchmail_polls')";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The query yields one row in normal use, and the null branch covers the case where no
			// row comes back.
			return (rs.next()) ? rs.getInt(1) : null;
		} catch(SQLException ex) {
			throw ex;
		} finally {
			RSUtils.closeQuietly(rs);
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static ArrayList<OFetchmailPoll> selectAll(Connection con) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// Sorting by remote_user keeps the list order stable for display, whatever the
			// insertion order.
			String sql="SELECT * FROM config.fetchmail_polls ORDER BY remote_user ASC";
			stmt = con.prepareStatement(sql);
			return RSUtils.toBeanList(stmt.executeQuery(), OFetchmailPoll.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static ArrayList<OFetchmailPoll> selectByContext(Connection con, String context) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			// Only polls whose context equals the argument exactly are returned, still ordered by
			// remote user.
			String sql="SELECT * FROM config.fetchmail_polls WHERE (context = ?) ORDER BY remote_user ASC";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, context);
			return RSUtils.toBeanList(stmt.executeQuery(), OFetchmailPoll.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}

	public static OFetchmailPoll select(Connection con, int pollId) throws SQLException, Exception {
		PreparedStatement stmt=null;
		try {
			String sql="SELECT * FROM config.fetchmail_polls WHERE (poll_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, pollId);
			// RSUtils.toBean maps the result to a single bean, and the method gets its result from
			// the query on poll_id.
			return (OFetchmailPoll) RSUtils.toBean(stmt.executeQuery(), OFetchmailPoll.class);
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static int insert(Connection con, OFetchmailPoll item) throws SQLException {
		PreparedStatement stmt=null;
		try {
			// The placeholder list is built for 9 columns, so the column list, this count and the
			// nine setters below must stay in step when a column is added.
			String sql="INSERT INTO config.fetchmail_polls (poll_id,context,host,port,protocol,ssl,remote_user,remote_password,local_user) VALUES ("
					+ StatementUtils.buildPlaceholderList(9) + ")";
			stmt = con.prepareStatement(sql);
			// insert does not draw an id itself; it writes item.pollId as given, so callers set it
			// first, for example from generateId.
			StatementUtils.setInt(stmt,1,item.pollId);
			StatementUtils.setString(stmt,2,item.context);
			StatementUtils.setString(stmt,3,item.host);
			StatementUtils.setInt(stmt,4,item.port);
			StatementUtils.setString(stmt,5,item.protocol);
			StatementUtils.setBoolean(stmt,6,item.ssl);
			StatementUtils.setString(stmt,7,item.remoteUser);
			StatementUtils.setString(stmt,8,item.remotePassword);
			StatementUtils.setString(stmt,9,item.localUser);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}

	public static int update(Connection con, OFetchmailPoll item) throws SQLException {
		PreparedStatement stmt=null;
		try {
			// context and poll_id are not in the SET list, so an update keeps the poll in its
			// original context.
			String sql="UPDATE config.fetchmail_polls SET host=?,port=?,protocol=?,ssl=?,remote_user=?,remote_password=?,local_user=? WHERE (poll_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt,1,item.host);
			StatementUtils.setInt(stmt,2,item.port);
			StatementUtils.setString(stmt,3,item.protocol);
			StatementUtils.setBoolean(stmt,4,item.ssl);
			StatementUtils.setString(stmt,5,item.remoteUser);
			StatementUtils.setString(stmt,6,item.remotePassword);
			StatementUtils.setString(stmt,7,item.localUser);
			// The id binds last, at index 8, because its placeholder comes after the seven SET
			// placeholders in the SQL text.
			StatementUtils.setInt(stmt,8,item.pollId);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}

	public static int delete(Connection con, int pollId) throws SQLException {
		PreparedStatement stmt=null;
		try {
			String sql="DELETE FROM config.fetchmail_polls WHERE (poll_id = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, pollId);
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
	
	public static int deleteByContext(Connection con, String context) throws SQLException {
		PreparedStatement stmt=null;
		try {
			String sql="DELETE FROM config.fetchmail_polls WHERE (context = ?)";
			stmt = con.prepareStatement(sql);
			StatementUtils.setString(stmt, 1, context);
			// Returns how many polls were removed for the context, which is 0 when the context has
			// none.
			return stmt.executeUpdate();
		} catch(SQLException ex) {
			throw ex;
		} finally {
			StatementUtils.closeQuietly(stmt);
		}
	}
}
