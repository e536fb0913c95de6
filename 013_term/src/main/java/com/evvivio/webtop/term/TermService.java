/*
 * Lets the signed-in user list, save and delete their own terminal connection entries, stored as
 * rows of the terminal table keyed by login and entry name. initialize must run first, because
 * every handler uses the environment and application it stores. The listing handler writes a
 * JavaScript-style object literal with one element per row. Saving tries an UPDATE and falls back
 * to an INSERT, and deleting removes the matching row; both reply with result 'T' or 'F'.
 */
package com.evvivio.webtop.term;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TermService extends WebTopService {

	private Environment env;
	private WebTopApp wta = null;

	public void initialize(Environment env) {
		this.env = env;
		// The handlers read from both env and wta, and both stay null until this runs.
		wta = env.getWebTopApp();
	}

	public void cleanup(){
	}

	public void updateServerEvents() {
	}
	
	public void processGetConnections(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		// Only the current login's rows are returned, sorted by name, so users never see each
		// other's entries.
		String query = "select * from terminal where login = ? order by name";
		String login = env.getUserProfile().getUser();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = wta.getMainConnection();
			stmt = con.prepareStatement(query);
			stmt.setString(1, login);
			rs = stmt.executeQuery();
			// Rows are built in a buffer and copied to out only after the loop ends, so a failure
			// partway through leaves the body empty rather than half-written.
			StringWriter buf = new StringWriter();
			PrintWriter body = new PrintWriter(buf);

			body.println("{");
			body.println("viewterm: [");

			boolean first = true;
			while (rs.next()) {
				// A comma goes before every row except the first; three rows give {..},{..},{..}
				// with no trailing comma.
				if (!first)
					body.print(",");

				// Keys are unquoted, so this is a JavaScript literal rather than strict JSON. A
				// NULL column becomes the word null inside quotes, so the client receives the
				// string 'null', not a null value.
				body.print("{" + "name: '" + jsString(rs.getString("name")) + "'," + "type:'"
						+ jsString(rs.getString("type")) + "'," + "host:'"
						+ jsString(rs.getString("host")) + "'," + "term:'"
						+ jsString(rs.getString("term")) + "'," + "width:'"
						+ jsString(rs.getString("width")) + "'," + "height:'"
						+ jsString(rs.getString("height")) + "'," + "fontsize:'"
						+ jsString(rs.getString("fontsize")) + "'," + "bgcolor:'"
						+ jsString(rs.getString("bgcolor")) + "'" + "}");

				first = false;
			}

			body.println("]");
			body.println("}");
			body.flush();
			out.print(buf.toString());
		} catch (Exception ex) {
			// On failure the client gets status 500 and an empty body.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			ex.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing one resource still lets the later
			// ones close.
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

	public void processSaveTerm(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String name = request.getParameter("name");
		String type = request.getParameter("protocol");
		String host = request.getParameter("host");
		String term = request.getParameter("term");
		String width = request.getParameter("width");
		String height = request.getParameter("height");
		String fontsize = request.getParameter("fontsize");
		String bgcolor = request.getParameter("bgcolor");
		String login = env.getUserProfile().getUser();
		try {
			con = wta.getMainConnection();
			// The name is both the new value and the lookup key (parameters 1 and 10), so this
			// statement rewrites an entry in place and cannot rename it.
			stmt = con.prepareStatement("UPDATE TERMINAL SET NAME = ?, "
					+ "TYPE=?, " + "HOST=?, " + "TERM = ?, " + "WIDTH=?, "
					+ "HEIGHT=?, " + "FONTSIZE=?, " + "BGCOLOR=? "
					+ "WHERE LOGIN=? " + "AND NAME = ? ");
			stmt.setString(1, name);
			stmt.setString(2, type);
			stmt.setString(3, host);
			stmt.setString(4, term);
			// Text that is not a number, such as "80px", makes setNumber throw
			// NumberFormatException, which the catch below answers with 'F'.
			setNumber(stmt, 5, width);
			setNumber(stmt, 6, height);
			setNumber(stmt, 7, fontsize);
			stmt.setString(8, bgcolor);
			stmt.setString(9, login);
			stmt.setString(10, name);

			int nrrow = 0;
			nrrow = stmt.executeUpdate();
			// If zero rows were updated, this login has no entry with that name yet, so a new row
			// is inserted instead.
			if (nrrow == 0) {
				// The first statement is closed before stmt is reassigned, because the finally
				// block only closes the statement held last.
				stmt.close();
				stmt = con.prepareStatement("INSERT INTO TERMINAL (LOGIN,NAME,TYPE,HOST,TERM,WIDTH,HEIGHT,FONTSIZE,BGCOLOR) VALUES (?,?,?,?,?,?,?,?,?)");
				stmt.setString(1, login);
				stmt.setString(2, name);
				stmt.setString(3, type);
				stmt.setString(4, host);
				stmt.setString(5, term);
				setNumber(stmt, 6, width);
				setNumber(stmt, 7, height);
				setNumber(stmt, 8, fontsize);
				stmt.setString(9, bgcolor);
				stmt.executeUpdate();
			}

			out.println("{");
			out.println("saveterm: [");
			out.print("{result:'T'}");
			out.println("]");
			out.println("}");
		} catch (Exception exc) {
			out.println("{");
			out.println("saveterm: [");
			out.print("{result:'F'}");
			out.println("]");
			out.println("}");
			exc.printStackTrace();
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

	public void processDeleteTerm(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String name = request.getParameter("name");
		String login = env.getUserProfile().getUser();
		try {
			con = wta.getMainConnection();
			// The login in the WHERE clause limits deletion to the user's own entries. A name that
			// matches nothing still replies 'T'.
			stmt = con.prepareStatement("DELETE FROM TERMINAL WHERE LOGIN=? AND NAME = ?");
			stmt.setString(1, login);
			stmt.setString(2, name);
			stmt.executeUpdate();

			out.println("{");
			out.println("deleteterm: [");
			out.print("{result:'T'}");
			out.println("]");
			out.println("}");
		} catch (Exception exc) {
			out.println("{");
			out.println("deleteterm: [");
			out.print("{result:'F'}");
			out.println("]");
			out.println("}");
			exc.printStackTrace();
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

	// Encodes a value for use inside a quoted JavaScript string literal
	private static String jsString(String value) {
		// Callers wrap the result in quotes, so null appears as the quoted text null.
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	// Binds a numeric request value; a missing value is stored as SQL NULL
	private static void setNumber(PreparedStatement stmt, int index, String value) throws SQLException {
		// A missing parameter is stored as NULL. Surrounding spaces are trimmed, so " 24 " becomes
		// 24, but an empty string still makes BigDecimal throw.
		if (value == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setBigDecimal(index, new BigDecimal(value.trim()));
		}
	}
	

}
