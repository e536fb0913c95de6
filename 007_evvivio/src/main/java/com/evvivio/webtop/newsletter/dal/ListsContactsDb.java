/*
 * Maintains the contacts of newsletter lists in newsletter_lists_contacts: paged and filtered
 * reads, lookup by list and email, insert, bulk import, update and delete. Methods that take a
 * Connection leave it open for the caller. Methods that take a WebTopDomain open their own
 * connection from it and close it in finally. The two paged reads run a COUNT query and then a
 * page query with the same filter, and return both in a DbResult. New ids come from generateId,
 * which insert and bulkInsert call on the same connection that runs the insert.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.newsletter.bol.OListContact;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ListsContactsDb {
	
	/**
	 * Gets the total by counting every contact of the list, then fetches one page ordered by
	 * email. For example, limit 20 with offset 40 returns the 41st to 60th contacts by email,
	 * while total still counts the whole list. limit and offset are ints concatenated into the SQL
	 * text, so they reach the database as given.
	 */
	public static DbResult<OListContact> selectByList(Connection con, int listId, int offset, int limit) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM newsletter_lists_contacts WHERE lists_id=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			rs = stmt.executeQuery();
			// COUNT(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			
			int total = rs.getInt(1);
			
			sql = "SELECT * FROM newsletter_lists_contacts WHERE lists_id=? ORDER BY email ASC "
				+ " LIMIT " + limit
				+ " OFFSET " + offset;
			// The first result set and statement are closed here because both variables are
			// reassigned just below, and the finally block only sees the last ones.
			rs.close();
			stmt.close();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			rs = stmt.executeQuery();
			return new DbResult<>(OListContact.fill(stmt.executeQuery()), total);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Works like the paged selectByList but adds "column LIKE pattern" to both queries, so total
	 * and page share one filter. The pattern is bound as a parameter, so any % or _ wildcard must
	 * already be in it. Uses and closes its own connection from wtd.
	 */
	public static DbResult<OListContact> selectByListFilter(WebTopDomain wtd, int listId, String column, String pattern, int offset, int limit) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// column is concatenated into the query, so only plain identifiers are accepted
		if (column != null && !column.isEmpty() && !column.matches("[A-Za-z0-9_.]+")) {
			// For example, "email" and "c.city" pass this check, while "email; x" fails on the
			// space and the semicolon.
			throw new SQLException("Invalid column name");
		}
		
		try {
			String sql = "SELECT COUNT(*) FROM newsletter_lists_contacts WHERE lists_id=? AND " + column + " LIKE ?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			StatementUtils.setString(stmt, 2, pattern);
			rs = stmt.executeQuery();
			rs.next();
			
			int total = rs.getInt(1);
			
			sql = new StringBuilder()
				.append("SELECT * FROM newsletter_lists_contacts WHERE lists_id=? AND ")
				.append(column).append(" LIKE ? ")
				.append("ORDER BY email ASC ")
				.append(" LIMIT ").append(limit)
				.append(" OFFSET ").append(offset)
				.toString();
			rs.close();
			stmt.close();
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			StatementUtils.setString(stmt, 2, pattern);
			rs = stmt.executeQuery();
			return new DbResult<>(OListContact.fill(stmt.executeQuery()), total);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Unpaged variant: returns every contact of the list with no ORDER BY, so row order is
	 * whatever the database returns. The caller's connection stays open.
	 */
	public static ArrayList<OListContact> selectByList(Connection con, int listId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_lists_contacts WHERE lists_id=?";
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			return OListContact.fill(stmt.executeQuery());
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Returns a contact only when exactly one row matches the list and email. Zero matches give
	 * null, and so do two or more.
	 */
	public static OListContact selectByListEmail(WebTopDomain wtd, int listId, String email) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT * FROM newsletter_lists_contacts WHERE lists_id=? AND email=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			StatementUtils.setString(stmt, 2, email);
			ArrayList<OListContact> items = OListContact.fill(stmt.executeQuery());
			return items.size() == 1 ? items.get(0) : null;
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Before inserting, looks up the email in the list through selectByListEmail, which opens and
	 * closes a separate connection. It then opens a connection, draws a new id and inserts all 28
	 * columns. The new id is written into item.id, so the caller can read it after the call.
	 * Returns the executeUpdate row count.
	 */
	public static int insert(WebTopDomain wtd, OListContact item) throws SQLException, Exception {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "INSERT INTO newsletter_lists_contacts (id,lists_id,email,firstname,lastname,company,address,postalcode,city,state,country,telephone,fax,mobile,website,activity,sector,age,custom1,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,custom10) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			OListContact dbItem = ListsContactsDb.selectByListEmail(wtd, item.lists_id, item.email);
			if (dbItem != null) {
				// This is a plain Exception, not an SQLException, so it bypasses the catch below
				// and is why the method declares throws Exception.
				throw new Exception("Cannot insert a duplicated email field.");
			}
			
			con = wtd.getConnection();
			// Any id the caller put in item.id is overwritten here.
			item.id = generateId(con);
			
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, item.id);
			StatementUtils.setInt(stmt, 2, item.lists_id);
			StatementUtils.setString(stmt, 3, item.email);
			StatementUtils.setString(stmt, 4, item.firstname);
			StatementUtils.setString(stmt, 5, item.lastname);
			StatementUtils.setString(stmt, 6, item.company);
			StatementUtils.setString(stmt, 7, item.address);
			StatementUtils.setString(stmt, 8, item.postalcode);
			StatementUtils.setString(stmt, 9, item.city);
			StatementUtils.setString(stmt, 10, item.state);
			StatementUtils.setString(stmt, 11, item.country);
			StatementUtils.setString(stmt, 12, item.telephone);
			StatementUtils.setString(stmt, 13, item.fax);
			StatementUtils.setString(stmt, 14, item.mobile);
			StatementUtils.setString(stmt, 15, item.website);
			StatementUtils.setString(stmt, 16, item.activity);
			StatementUtils.setString(stmt, 17, item.sector);
			StatementUtils.setString(stmt, 18, item.age);
			StatementUtils.setString(stmt, 19, item.custom1);
			StatementUtils.setString(stmt, 20, item.custom2);
			StatementUtils.setString(stmt, 21, item.custom3);
			StatementUtils.setString(stmt, 22, item.custom4);
			StatementUtils.setString(stmt, 23, item.custom5);
			StatementUtils.setString(stmt, 24, item.custom6);
			StatementUtils.setString(stmt, 25, item.custom7);
			StatementUtils.setString(stmt, 26, item.custom8);
			StatementUtils.setString(stmt, 27, item.custom9);
			StatementUtils.setString(stmt, 28, item.custom10);
			return stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Imports items over one connection, replacing any existing contact with the same list and
	 * email. The return value counts only items actually inserted. An item whose delete, id or
	 * insert step throws is skipped, its delete undone, and the loop continues with the next one.
	 */
	public static int bulkInsert(WebTopDomain wtd, ArrayList<OListContact> items) throws SQLException {
		Connection con = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		
		try {
			String sql1 = "DELETE FROM newsletter_lists_contacts WHERE lists_id=? AND email=?";
			String sql2 = "INSERT INTO newsletter_lists_contacts (id,lists_id,email,firstname,lastname,company,address,postalcode,city,state,country,telephone,fax,mobile,website,activity,sector,age,custom1,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,custom10) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			con = wtd.getConnection();
			// With auto-commit off, the delete and insert for one item are committed together at
			// the commit in the loop. A rollback then discards only the current item's work,
			// because earlier items are already committed.
			con.setAutoCommit(false);
			stmt1 = con.prepareStatement(sql1);
			stmt2 = con.prepareStatement(sql2);
			
			int count = 0;
			// stmt1 and stmt2 are prepared once and reused, and their parameters are rebound for
			// every item. If the rollback itself throws an SQLException, that exception leaves the
			// loop, is rethrown by the outer catch, and the remaining items are not processed.
			for (OListContact item : items) {
				try {
					
					//remove duplicated entries
					StatementUtils.setInt(stmt1, 1, item.lists_id);
					StatementUtils.setString(stmt1, 2, item.email);
					// For example, importing an email already in list 7 removes the old row, and
					// the new row gets a fresh id, so the old contact's id does not survive the
					// import.
					stmt1.executeUpdate();
					
					
					//insert
					item.id = generateId(con);
					
					StatementUtils.setInt(stmt2, 1, item.id);
					StatementUtils.setInt(stmt2, 2, item.lists_id);
					StatementUtils.setString(stmt2, 3, item.email);
					StatementUtils.setString(stmt2, 4, item.firstname);
					StatementUtils.setString(stmt2, 5, item.lastname);
					StatementUtils.setString(stmt2, 6, item.company);
					StatementUtils.setString(stmt2, 7, item.address);
					StatementUtils.setString(stmt2, 8, item.postalcode);
					StatementUtils.setString(stmt2, 9, item.city);
					StatementUtils.setString(stmt2, 10, item.state);
					StatementUtils.setString(stmt2, 11, item.country);
					StatementUtils.setString(stmt2, 12, item.telephone);
					StatementUtils.setString(stmt2, 13, item.fax);
					StatementUtils.setString(stmt2, 14, item.mobile);
					StatementUtils.setString(stmt2, 15, item.website);
					StatementUtils.setString(stmt2, 16, item.activity);
					StatementUtils.setString(stmt2, 17, item.sector);
					StatementUtils.setString(stmt2, 18, item.age);
					StatementUtils.setString(stmt2, 19, item.custom1);
					StatementUtils.setString(stmt2, 20, item.custom2);
					StatementUtils.setString(stmt2, 21, item.custom3);
					StatementUtils.setString(stmt2, 22, item.custom4);
					StatementUtils.setString(stmt2, 23, item.custom5);
					StatementUtils.setString(stmt2, 24, item.custom6);
					StatementUtils.setString(stmt2, 25, item.custom7);
					StatementUtils.setString(stmt2, 26, item.custom8);
					StatementUtils.setString(stmt2, 27, item.custom9);
					StatementUtils.setString(stmt2, 28, item.custom10);
					
					stmt2.executeUpdate();
					con.commit();
					
					// Counts only after the commit succeeds. For example, with three items where
					// the second insert fails, the method returns 2 and the second email keeps its
					// previous row.
					count++;
					
				} catch (Exception ex) {
					// ignore error and go on, keeping the contact the item would replace
					con.rollback();
				}
			}
			
			return count;
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt2 != null) {
				try {
					stmt2.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
		
	}
	
	/**
	 * Matches by id and overwrites every other column from item, including fields that are null,
	 * so the caller must pass the full contact. Unlike insert, no list-and-email duplicate lookup
	 * runs here. Returns the number of rows updated, which is 0 when no row has that id.
	 */
	public static int update(WebTopDomain wtd, OListContact item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE newsletter_lists_contacts SET lists_id=?,email=?,firstname=?,lastname=?,company=?,address=?,postalcode=?,city=?,state=?,country=?,telephone=?,fax=?,mobile=?,website=?,activity=?,sector=?,age=?,custom1=?,custom2=?,custom3=?,custom4=?,custom5=?,custom6=?,custom7=?,custom8=?,custom9=?,custom10=? WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, item.lists_id);
			StatementUtils.setString(stmt, 2, item.email);
			StatementUtils.setString(stmt, 3, item.firstname);
			StatementUtils.setString(stmt, 4, item.lastname);
			StatementUtils.setString(stmt, 5, item.company);
			StatementUtils.setString(stmt, 6, item.address);
			StatementUtils.setString(stmt, 7, item.postalcode);
			StatementUtils.setString(stmt, 8, item.city);
			StatementUtils.setString(stmt, 9, item.state);
			StatementUtils.setString(stmt, 10, item.country);
			StatementUtils.setString(stmt, 11, item.telephone);
			StatementUtils.setString(stmt, 12, item.fax);
			StatementUtils.setString(stmt, 13, item.mobile);
			StatementUtils.setString(stmt, 14, item.website);
			StatementUtils.setString(stmt, 15, item.activity);
			StatementUtils.setString(stmt, 16, item.sector);
			StatementUtils.setString(stmt, 17, item.age);
			StatementUtils.setString(stmt, 18, item.custom1);
			StatementUtils.setString(stmt, 19, item.custom2);
			StatementUtils.setString(stmt, 20, item.custom3);
			StatementUtils.setString(stmt, 21, item.custom4);
			StatementUtils.setString(stmt, 22, item.custom5);
			StatementUtils.setString(stmt, 23, item.custom6);
			StatementUtils.setString(stmt, 24, item.custom7);
			StatementUtils.setString(stmt, 25, item.custom8);
			StatementUtils.setString(stmt, 26, item.custom9);
			StatementUtils.setString(stmt, 27, item.custom10);
			StatementUtils.setInt(stmt, 28, item.id);
			return stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 when the id does not exist.
	 */
	public static int delete(WebTopDomain wtd, int id) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM newsletter_lists_contacts WHERE id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, id);
			return stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Removes every contact of the list at once and returns how many rows were deleted.
	 */
	public static int deleteByList(WebTopDomain wtd, Integer listId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM newsletter_lists_contacts WHERE lists_id=?";
			con = wtd.getConnection();
			stmt = con.prepareStatement(sql);
			StatementUtils.setInt(stmt, 1, listId);
			return stmt.executeUpdate();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	/**
	 * Fetches the next value of the database sequence seq_newsletter_lists_contacts with nextval.
	 * Each call consumes one value, even if the insert that uses it later fails. The caller's
	 * connection stays open.
	 */
	public static Integer generateId(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = "SELECT nextval('seq_newsletter_lists_contacts')";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// A nextval select returns a single row, so next() is not checked before reading
			// column 1.
			rs.next();
			return rs.getInt(1);
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
}
