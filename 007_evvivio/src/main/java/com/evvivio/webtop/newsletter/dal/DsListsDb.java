/*
 * Stores and reads data-source list definitions in newsletter_dslists (description, JDBC driver
 * class, URL, credentials and an SQL phrase) through connections from WebTopDomain. It also runs
 * the stored SQL phrase against the external database that the definition points to, opened via
 * DriverManager. Filtering wraps that SQL as subquery "tmp" and appends WHERE clauses built from a
 * JSON filter set; field names are first checked against the column labels of the wrapped query.
 * Preview methods count the total with one scrollable run, then run again with LIMIT/OFFSET for
 * one page plus field and column metadata. Each row read is decorated with "@email" and
 * "@excluded" before use.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.db.StatementUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.json.extjs.ExtFieldMeta;
import com.evvivio.commons.web.json.extjs.ExtGridColumnMeta;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.newsletter.bol.JsFilter;
import com.evvivio.webtop.newsletter.bol.JsFilters;
import com.evvivio.webtop.newsletter.bol.ODsList;
import com.evvivio.webtop.newsletter.bol.ODsListFilter;
import com.evvivio.webtop.newsletter.bol.OItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DsListsDb {    
  
  /**
   * Opens its own connection from the domain and closes result set, statement and connection in
   * that order, ignoring errors on close.
   */
  public static ArrayList<ODsList> selectAll(WebTopDomain wtd) throws SQLException {
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists ORDER BY description ASC";
      con = wtd.getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      
      ArrayList<ODsList> items = ODsList.fill(rs);
      return items;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * Uses the caller's connection and leaves it open; it expects a row for the id, and with none
   * the get(0) call fails.
   */
  public static ODsList select(Connection con, Integer id) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists WHERE id=?";      
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, id);
      
      rs = stmt.executeQuery();
      return ODsList.fill(rs).get(0);
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * The description is bound as given, so the caller supplies wildcards such as % for partial
   * matches.
   */
  public static ArrayList<ODsList> selectByDescription(WebTopDomain wtd, String description) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      String sql = "SELECT * FROM newsletter_dslists WHERE description LIKE ? ORDER BY description ASC";
      con = wtd.getConnection();
      stmt = con.prepareStatement(sql);
      StatementUtils.setString(stmt, 1, description);
      
      rs = stmt.executeQuery();
      ArrayList<ODsList> items = ODsList.fill(rs);
      return items;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * The id is drawn from the sequence on the same connection before the insert and written into
   * the passed item, so the returned object is that same instance with its id set.
   */
  public static ODsList insert(WebTopDomain wtd, ODsList item) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      String sql = "INSERT INTO newsletter_dslists (id,description,driverclassname,sourceurl,username,password,sqlphrase) VALUES (?,?,?,?,?,?,?)";
      con = wtd.getConnection();
      item.id = generateId(con);
      
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, item.id);
      StatementUtils.setString(stmt, 2, item.description);
      StatementUtils.setString(stmt, 3, item.driver);
      StatementUtils.setString(stmt, 4, item.url);
      StatementUtils.setString(stmt, 5, item.username);
      StatementUtils.setString(stmt, 6, item.password);
      StatementUtils.setString(stmt, 7, item.sql);
      stmt.executeUpdate();
      return item;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * Overwrites all six data columns, password included, with the item's current values; an id with
   * no row updates nothing and raises no error.
   */
  public static ODsList update(WebTopDomain wtd, ODsList item) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      String sql = "UPDATE newsletter_dslists SET description=?, driverclassname=?, sourceurl=?, username=?, password=?, sqlphrase=? WHERE id=?";
      con = wtd.getConnection();
      
      stmt = con.prepareStatement(sql);
      StatementUtils.setString(stmt, 1, item.description);
      StatementUtils.setString(stmt, 2, item.driver);
      StatementUtils.setString(stmt, 3, item.url);
      StatementUtils.setString(stmt, 4, item.username);
      StatementUtils.setString(stmt, 5, item.password);
      StatementUtils.setString(stmt, 6, item.sql);
      StatementUtils.setInt(stmt, 7, item.id);
      stmt.executeUpdate();
      return item;
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * An unknown id deletes nothing and raises no error.
   */
  public static void delete(WebTopDomain wtd, Integer id) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      String sql = "DELETE FROM newsletter_dslists WHERE id=?";
      con = wtd.getConnection();
      stmt = con.prepareStatement(sql);
      StatementUtils.setInt(stmt, 1, id);
      stmt.executeUpdate();
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * nextval is PostgreSQL sequence syntax; the caller's connection is left open.
   */
  public static Integer generateId(Connection con) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    String sql = "";
    
    try {
      sql = "SELECT nextval('seq_newsletter_dslists')";
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      return rs.getInt(1);
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * Success means the method returns normally and failure surfaces as SQLException; the stored
   * driver class name is not used here, so DriverManager must already have a driver that accepts
   * the URL.
   */
  public static void testDataSourceConnection(String sourceUrl, String user, String password) throws SQLException {
    Connection con = null;
    
    try {
      con = DriverManager.getConnection(sourceUrl, user, password);
      con.close();
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * Trims and compares case-insensitively, so " or " yields "OR"; null or any other word throws,
   * which limits the text put between clauses to these two keywords.
   */
  private static String toLogicalOperator(String operator) {
    if ("AND".equalsIgnoreCase(StringUtils.trim(operator))) return "AND";
    if ("OR".equalsIgnoreCase(StringUtils.trim(operator))) return "OR";
    throw new IllegalArgumentException("Unknown filter operator: " + operator);
  }
  
  /**
   * WHERE (1=0) returns no rows but still yields the column metadata; labels are lower-cased so
   * the field check in prepareFilterStatement ignores case.
   */
  private static HashSet<String> columnLabels(Connection con, String dsSql) throws SQLException {
    final HashSet<String> labels = new HashSet<>();
    try (Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(MessageFormat.format("SELECT * FROM ({0}) AS tmp WHERE (1=0)", dsSql))) {
      ResultSetMetaData rsm = rs.getMetaData();
      for (int i = 1; i <= rsm.getColumnCount(); i++) {
        labels.add(rsm.getColumnLabel(i).toLowerCase());
      }
    }
    return labels;
  }
  
  /**
   * Builds the SQL and binds its parameters in the same order the placeholders were appended. With
   * operator AND, filters name equals and age greater, it yields "SELECT * FROM (q) AS tmp WHERE(
   * (tmp.name=?) AND (tmp.age>?))". A null limit or offset omits paging.
   */
  private static PreparedStatement prepareFilterStatement(Connection con, ODsList dsList, ODsListFilter filter, String likeEmail, Integer limit, Integer offset) throws Exception {
    final StringBuilder sql = new StringBuilder();
    JsFilters jsfs = null;
    boolean hasFilters = false;
    
    sql.append(MessageFormat.format("SELECT * FROM ({0}) AS tmp WHERE", dsList.sql));
    
    if (filter != null) {
      // The filter set is stored as JSON and parsed anew on each call, so the in-place value
      // changes below happen once per statement.
      jsfs = (JsFilters)JsonResult.gson.fromJson(filter.filters, JsFilters.class);
      hasFilters = !jsfs.isEmpty();
    }
    if (hasFilters) {
      // The logical operator is validated only when there are filters to join.
      final String logicalOperator = toLogicalOperator(filter.operator);
      final HashSet<String> labels = columnLabels(con, dsList.sql);
      sql.append("(");
      int index = 0;
      for (JsFilter jsf : jsfs) {
        // Rejects the filter before any SQL runs when its field is not a column of the wrapped
        // query, since the field name is formatted into the SQL text.
        if ((jsf.field == null) || !labels.contains(jsf.field.toLowerCase())) {
          throw new IllegalArgumentException("Unknown filter field: " + jsf.field);
        }
        index++;
        sql.append(" ");
        // The operator goes before every clause except the first.
        if (index > 1) sql.append(logicalOperator).append(" ");
        
        String part = "";
        if (jsf.operator.equals("equals")) {
          part = "{0}=?";
        } else if (jsf.operator.equals("notequals")) {
          part = "{0}<>?";
        } else if (jsf.operator.equals("contains")) {
          part = "{0} LIKE ?";
          // The value is wrapped in the JsFilter object itself, so "abc" becomes "%abc%" and the
          // binding loop below reads the wrapped value.
          jsf.value = "%" + jsf.value + "%";
        } else if (jsf.operator.equals("notcontains")) {
          part = "{0} NOT LIKE ?";
          jsf.value = "%" + jsf.value + "%";
        } else if (jsf.operator.equals("greater")) {
          part = "{0}>?";
        } else if (jsf.operator.equals("greaterorequal")) {
          part = "{0}>=?";
        } else if (jsf.operator.equals("less")) {
          part = "{0}<?";
        } else if (jsf.operator.equals("lessorequal")) {
          part = "{0}<=?";
        }
        
        // MessageFormat replaces {0} with "tmp." plus the field name.
        sql.append("(").append(MessageFormat.format(part, "tmp."+jsf.field)).append(")");
      }
      sql.append(")");
      
    } else {
      //dummy filter-malus
      sql.append(" (1=1)");
    }
    
    if (!StringUtils.isEmpty(likeEmail)) { // Email filter
      // Requires the wrapped query to expose an EMAIL column; lower() here plus the lower-cased
      // pattern bound below make the match case-insensitive.
      sql.append(" AND (lower(tmp.").append("EMAIL").append(") LIKE ?)");
    }
    
    if ((limit != null) && (offset != null)) {
      // Limit and offset are turned into strings first because MessageFormat would format numbers
      // with locale grouping, e.g. 1000 as "1,000".
      sql.append(" ").append(MessageFormat.format("LIMIT {0} OFFSET {1}", ""+limit, ""+offset));
    }
    
    // A scroll-insensitive result set lets callers move to last() to count rows.
    PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    
    // Filter values take positions 1..n in list order, and the email pattern takes n+1.
    int index = 0;
    if (hasFilters) {
      for (JsFilter jsf : jsfs) {
        index++;
        // origType holds a java.sql.Types code; DATE and TIMESTAMP values must match the ISO-like
        // pattern and are read as UTC, and a parse failure propagates.
        int sqltype = Integer.valueOf(jsf.origType);
        if ((sqltype == Types.DATE) || (sqltype == Types.TIMESTAMP)) {
          final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          stmt.setObject(index, sdf.parse(jsf.value), sqltype);
          
        } else {
          stmt.setObject(index, jsf.value, sqltype);
        }
      }
    }
    if (!StringUtils.isEmpty(likeEmail)) { // Email filter
      index++;
      // "Bob" is bound as "%bob%".
      stmt.setString(index, "%"+StringUtils.lowerCase(likeEmail)+"%");
    }
    return stmt;
  }
  
  /**
   * Here the pattern is applied in SQL to the email column, so both the total and the page reflect
   * it.
   */
  public static DbResult<OItem> previewDataSourceWithFilter(ODsList item, String pattern, ODsListFilter filter, HashSet<String> exclusions, int offset, int limit) throws Exception {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsm = null;
    String label = null;
    int total;
    ArrayList<OItem> items = new ArrayList<>();
    OItem row = null;
    
    try {
      con = DriverManager.getConnection(item.url, item.username, item.password);
      
      //FIXME: verificare il motivo dell'uso dello scrollresultset
      //Serve ora?? Oppure per obsolescenza del modulo??
      stmt = prepareFilterStatement(con, item, filter, pattern, null, null);
      rs = stmt.executeQuery();
      // getRow() after last() gives the number of matching rows, or 0 when there are none; the
      // page size does not affect it.
      rs.last();
      total = rs.getRow();
      
      // The same filters are rebuilt with paging; prepareFilterStatement takes limit before
      // offset.
      stmt = prepareFilterStatement(con, item, filter, pattern, limit, offset);
      rs = stmt.executeQuery();
      rsm = rs.getMetaData();
      
      final ArrayList<ExtFieldMeta> fldsm = new ArrayList<>();
      final ArrayList<ExtGridColumnMeta> colsm = new ArrayList<>();
      fillMetaInfo(rsm, fldsm, colsm);
      // Add extra meta
      fldsm.add(new ExtFieldMeta("@email").setType(String.valueOf(Types.VARCHAR)));
      fldsm.add(new ExtFieldMeta("@excluded").setType(String.valueOf(Types.BOOLEAN)));
      
      while (rs.next()) {
        row = new OItem();
        
        for (int i = 1; i <= rsm.getColumnCount(); i++) {
          label = rsm.getColumnLabel(i);
          // Keys keep the labels as the driver returns them, unlike queryDataSource, which
          // upper-cases them.
          row.put(label, rs.getObject(label));
        }
        decorateRow(row, exclusions);
        items.add(row);
      }
      
      return new DbResult<>(items, total, fldsm, colsm);
      
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * LIMIT and OFFSET are appended to the stored SQL text, so that SQL must accept a trailing LIMIT
   * clause, e.g. no final semicolon.
   */
  public static DbResult<OItem> previewDataSource(ODsList item, HashSet<String> exclusions, int offset, int limit, String pattern) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsm = null;
    String label = null;
    ArrayList<OItem> items = new ArrayList<>();
    OItem row = null;
    int total;
    
    try {
      con = DriverManager.getConnection(item.url, item.username, item.password);
      
      String sql = item.sql;
      stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      rs = stmt.executeQuery();
      rs.last();
      total = rs.getRow();
      
      sql = item.sql + " LIMIT " + limit + " OFFSET " + offset;
      stmt = con.prepareStatement(sql);
      rs = stmt.executeQuery();
      rsm = rs.getMetaData();
      
      final ArrayList<ExtFieldMeta> fldsm = new ArrayList<>();
      final ArrayList<ExtGridColumnMeta> colsm = new ArrayList<>();
      fillMetaInfo(rsm, fldsm, colsm);
      // Add extra meta
      fldsm.add(new ExtFieldMeta("@email").setType(String.valueOf(Types.VARCHAR)));
      fldsm.add(new ExtFieldMeta("@excluded").setType(String.valueOf(Types.BOOLEAN)));
      
      while (rs.next()) {
        row = new OItem();
        
        for (int i = 1; i <= rsm.getColumnCount(); i++) {
          label = rsm.getColumnLabel(i);
          row.put(label, rs.getObject(label));
        }
        decorateRow(row, exclusions);
        
        // The pattern is a case-sensitive substring test on @email applied after paging, so total
        // still counts every row and a page may hold fewer items. With limit 10 and 3 matching
        // rows, 3 items are returned. Rows without an email are dropped whenever a pattern is
        // given.
        if (pattern == null) { // Adds ALL!
          items.add(row);
        } else {
          String emailr = (String)row.get("@email");
          if (StringUtils.contains(emailr, pattern)) {
            items.add(row);
          }
        }
      }
      
      return new DbResult<>(items, total, fldsm, colsm);
      
    } catch (SQLException ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
  
  /**
   * Either list may be null to skip it; the field type is the java.sql.Types code as text, e.g.
   * VARCHAR gives "12".
   */
  private static void fillMetaInfo(ResultSetMetaData rsMetaData, ArrayList<ExtFieldMeta> fieldsMeta, ArrayList<ExtGridColumnMeta> columnsMeta) throws SQLException {
    String label = null;
    
    if ((fieldsMeta == null) && (columnsMeta == null)) return;
    
    ExtFieldMeta fm = null;
    for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
      label = rsMetaData.getColumnLabel(i);
      
      if (fieldsMeta != null) {
        fm = new ExtFieldMeta(label);
        fm.setType(String.valueOf(rsMetaData.getColumnType(i)));
        fieldsMeta.add(fm);
      }
      
      if (columnsMeta != null) {
        columnsMeta.add(new ExtGridColumnMeta(label));
      }
    }
  }
  
  /**
   * Only the keys "EMAIL" and "email" are tried, so a column labelled "Email" gives null; a
   * non-string value fails the cast.
   */
  private static String extractEmailValue(OItem row) {
    if (row.containsKey("EMAIL")) {
      return (String)row.get("EMAIL");
    } else if (row.containsKey("EMAIL".toLowerCase())) {
      return (String)row.get("EMAIL".toLowerCase());
    } else {
      return null;
    }
  }
  
  private static void decorateRow(OItem row, HashSet<String> exclusions) {
    String email = extractEmailValue(row);
    row.put("@email", email);
    if ((exclusions != null) && (email != null)) {
      row.put("@excluded", exclusions.contains(email));
    } else {
      row.put("@excluded", false);
    }
  }
  
  /**
   * Returns every row in memory with no paging. A null filter runs the stored SQL as it is;
   * otherwise it goes through prepareFilterStatement without the email pattern. Keys are
   * upper-cased so extractEmailValue finds "EMAIL" whatever case the driver reports.
   */
  public static ArrayList<OItem> queryDataSource(ODsList item, ODsListFilter filter, HashSet<String> exclusions) throws Exception {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsm = null;
    String label = null;
    ArrayList<OItem> items = new ArrayList<>();
    OItem row = null;
    
    try {
      con = DriverManager.getConnection(item.url, item.username, item.password);
      
      if (filter == null) {
        stmt = con.prepareStatement(item.sql);
      } else {
        stmt = prepareFilterStatement(con, item, filter, null, null, null);
      }
      rs = stmt.executeQuery();
      rsm = rs.getMetaData();
      
      while (rs.next()) {
        row = new OItem();
        
        for (int i = 1; i <= rsm.getColumnCount(); i++) {
          label = rsm.getColumnLabel(i);
          row.put(label.toUpperCase(), rs.getObject(label));
        }
        decorateRow(row, exclusions);
        items.add(row);
      }
      
      return items;
      
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException exc) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException exc) {
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException exc) {
        }
      }
    }
  }
}
