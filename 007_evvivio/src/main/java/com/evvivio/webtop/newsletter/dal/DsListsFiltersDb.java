/*
 * Stores saved filters in newsletter_dslists_filters, each tied to a data-source list by dslist_id
 * and holding a description, a logical operator and a JSON filter set;
 * DsListsDb.prepareFilterStatement reads the operator and the filter set. Methods taking a
 * WebTopDomain open their own connection and close it. select and generateId use the caller's
 * connection and leave it open. Cleanup closes result set, statement and connection in that order
 * through the closeQuietly helpers.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.newsletter.bol.ODsListFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DsListsFiltersDb {
  
  /**
   * Returns the filters of every list together, sorted by description.
   */
  public static ArrayList<ODsListFilter> selectAll(WebTopDomain wtd) throws SQLException {
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists_filters ORDER BY description ASC";
      con = wtd.getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      
      ArrayList<ODsListFilter> items = ODsListFilter.fill(rs);
      return items;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      RSUtils.closeQuietly(rs);
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  /**
   * Restricts to the filters of one data-source list, sorted by description.
   */
  public static ArrayList<ODsListFilter> selectByDsList(WebTopDomain wtd, int dsListId) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists_filters WHERE (dslist_id = ?) ORDER BY description ASC";
      con = wtd.getConnection();
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, dsListId);
      
      rs = stmt.executeQuery();
      ArrayList<ODsListFilter> items = ODsListFilter.fill(rs);
      return items;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      RSUtils.closeQuietly(rs);
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  public static ArrayList<ODsListFilter> selectByDescription(WebTopDomain wtd, String description) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      // The description is bound as given, so the caller supplies wildcards such as % for partial
      // matches.
      String sql = "SELECT * FROM newsletter_dslists_filters WHERE description LIKE ? ORDER BY description ASC";
      con = wtd.getConnection();
      stmt = con.prepareStatement(sql);
      StatementUtils.setString(stmt, 1, description);
      
      rs = stmt.executeQuery();
      ArrayList<ODsListFilter> items = ODsListFilter.fill(rs);
      return items;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      RSUtils.closeQuietly(rs);
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  /**
   * Expects a row for the id; with none, the get(0) call fails.
   */
  public static ODsListFilter select(Connection con, Integer id) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists_filters WHERE id=?";      
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, id);
      
      rs = stmt.executeQuery();
      return ODsListFilter.fill(rs).get(0);
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      RSUtils.closeQuietly(rs);
      StatementUtils.closeQuietly(stmt);
    }
  }
  
  public static ODsListFilter insert(WebTopDomain wtd, ODsListFilter item) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      String sql = "INSERT INTO newsletter_dslists_filters (id,dslist_id,description,operator,filters) VALUES (?,?,?,?,?)";
      con = wtd.getConnection();
      // The id comes from the sequence on the same connection before the insert and is set on the
      // passed item, which is returned.
      item.id = generateId(con);
      
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, item.id);
      // dslist_id is written only here; update leaves it unchanged.
      StatementUtils.setInt(stmt, 2, item.dsListId);
      StatementUtils.setString(stmt, 3, item.description);
      StatementUtils.setString(stmt, 4, item.operator);
      StatementUtils.setString(stmt, 5, item.filters);
      stmt.executeUpdate();
      return item;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  public static ODsListFilter update(WebTopDomain wtd, ODsListFilter item) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      // dslist_id is not in the SET list, so changing item.dsListId has no effect in the database;
      // an unknown id updates nothing and raises no error.
      String sql = "UPDATE newsletter_dslists_filters SET description=?, operator=?, filters=? WHERE id=?";
      con = wtd.getConnection();
      
      stmt = con.prepareStatement(sql);
      StatementUtils.setString(stmt, 1, item.description);
      StatementUtils.setString(stmt, 2, item.operator);
      StatementUtils.setString(stmt, 3, item.filters);
      StatementUtils.setInt(stmt, 4, item.id);
      stmt.executeUpdate();
      return item;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  public static void delete(WebTopDomain wtd, Integer id) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      // An unknown id deletes nothing and raises no error.
      String sql = "DELETE FROM newsletter_dslists_filters WHERE id=?";
      con = wtd.getConnection();
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, id);
      stmt.executeUpdate();
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      StatementUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }
  
  public static Integer generateId(Connection con) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    String sql = "";
    
    try {
      // nextval is PostgreSQL sequence syntax; the caller's connection is left open.
      sql = "SELECT nextval('seq_newsletter_dslists_filters')";
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      return rs.getInt(1);
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      RSUtils.closeQuietly(rs);
      StatementUtils.closeQuietly(stmt);
    }
  }
}
