/*
 * Answers browser requests from a site-builder editor with JavaScript object or array literals,
 * built from the "sb" data source (sites, templates, pages) and from per-site VFS content folders
 * (image folders and image files). initialize must run first: it looks up the data source and puts
 * the SFTP user info into opts, which getFileBase later passes to the VFS manager. The tree and
 * image handlers write into a StringWriter and copy it to the real writer only at the end, so a
 * caught failure sends just a 500 status and no partial text. The template and page handlers
 * instead answer result:false with the exception message. Resolved base folders are cached per
 * site id in fileBases.
 */
package com.evvivio.webtop.sitebuilder;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.NameScope;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs.provider.sftp.TrustEveryoneUserInfo;

public class SiteBuilderService extends WebTopService {
	/**
	 * Static, so one instance is shared by every SiteBuilderService; initialize installs it into
	 * opts.
	 */
	private static TrustEveryoneUserInfo	sftpUserInfo = new TrustEveryoneUserInfo();
	/**
	 * Filled by initialize and passed to every VFS resolveFile in getFileBase, so SFTP bases get
	 * this configuration.
	 */
	FileSystemOptions			opts = new FileSystemOptions();
	private DataSource	ds;
	/**
	 * Fixed language code used only by the processGetTree queries; processGetTemplate and
	 * processGetPage take the language from the request instead.
	 */
	private String	language = "it";
	
	/**
	 * Keyed by the raw idsite request string, so "7" and "07" get separate entries; nothing in
	 * this class removes entries, and it is read and written only inside the synchronized
	 * getFileBase.
	 */
	HashMap<String,FileObject> fileBases = new HashMap<String,FileObject>();
	
	public void initialize(Environment env) {
		try {
			// Trova il datasource "sb" per poter accedere al database del SiteBuilder
			ds = env.getWebTopApp().findDataSource("sb");
		} catch (NamingException exc) {
			// On failure ds stays null, so every later handler that calls ds.getConnection fails.
			exc.printStackTrace();
		}
		// Only records the user info inside opts; no connection is opened here.
		SftpFileSystemConfigBuilder	sftpfscb = SftpFileSystemConfigBuilder.getInstance();
		sftpfscb.setUserInfo(opts, sftpUserInfo);
	}

	public void cleanup() {
	}

	public void updateServerEvents() {
	}

	/**
	 * Usa i dati passati come node (una stringa o identificatore di oggetto) per fare presente al browser un array
	 * di sottonodi convenientemente costruiti ad impacchettati (tutto sotto forma di stringa).
	 * 
	 * La request contiene i seguenti parametri
	 *	node - identificatore del nodo di cui il browser vuole i sottonodi (il nodo corrispondente a chi fa la richiesta e` separato facendo uso dei due punti)
	 */
	public void processGetTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection	con = null;
		Statement	stmt = null;
		ResultSet	rs = null;
		Statement	stmt2 = null;
		ResultSet	rs2 = null;
		// Output goes to buf until the whole array is built; if an SQLException occurs, buf is
		// discarded and resOut receives nothing.
		PrintWriter	resOut = out;
		StringWriter	buf = new StringWriter();
		out = new PrintWriter(buf);

		try {
			con = ds.getConnection();
			stmt = con.createStatement();
			// Accepted node forms are "sbroot", "<idsite>" (a site), "<idsite>:t" (its templates)
			// and "<idsite>:s:<idparent>:<x>" (children of a page); these are exactly the ids
			// emitted below, so each node the browser expands routes back here.
			String	pnode = request.getParameter("node");
			out.print("[");

			if (pnode.equals("sbroot")) {	// e` la root: elenco i siti
				rs = stmt.executeQuery("select * from sites order by description");
				boolean	first = true;

				while (rs.next()) {
					if (!first) out.print(",\n");
					int idsite = rs.getInt("idsite");
					String	description = rs.getString("description");
					// Site node: its id is the bare idsite, which sends its expansion to the ix <
					// 0 branch; it is never a leaf, even with no content.
					outputTreeNode(out, "d", idsite, description, ""+idsite, description, false, "icon-sb-world");
					first = false;
				}
			}
			else {
				int ix = pnode.indexOf(":");
				
				if (ix < 0) { // e` un site
					stmt2 = con.createStatement(); // statement aggiuntivo che nel seguito servira` da supporto allo stamt principale
					int	idsite = Integer.parseInt(pnode);
					// template folder
					{
					int	templates = 0;
					// The count only decides the leaf flag: a Templates folder with zero templates
					// is shown as a leaf.
					rs2 = stmt2.executeQuery("select count(*) as templates from templates where idsite="+idsite+" and idlanguage='"+language+"'");
					if (rs2.next())
						templates = rs2.getInt("templates");
					rs2.close();
					String desc = "Templates";
					// Id "<idsite>:t" makes expansion take the template-listing branch.
					outputTreeNode(out, "n", idsite, desc, idsite+":t", desc, templates == 0, "iconServer");
					out.print(",\n");
					}
					// home page
					{
					// If no home page row exists, idpage stays 0 and the count below counts the
					// top-level pages (idparent=0) instead.
					int	idpage = 0;
					rs = stmt.executeQuery("select idpage from pages where idsite="+idsite+" and idlanguage='"+language+"' "+
										   "and idparent=0 and pagename='home'");
					if (rs.next())
						idpage = rs.getInt("idpage");
					rs.close();
					int	children = 0;					
					rs2 = stmt2.executeQuery("select count(*) as children from pages "+
											 "where idsite="+idsite+" and idlanguage='"+language+"' and idparent="+idpage);
					if (rs2.next())
						children = rs2.getInt("children");
					rs2.close();

					String desc = "Home";
					// Id "<idsite>:s:<idpage>:0" puts the home page id in the parent slot, so
					// expanding it lists pages whose idparent is the home page.
					outputTreeNode(out, "s", idsite, ""+idpage, idsite+":s:"+idpage+":0", desc, children == 0, "icon-sb-home");
					// No comma here because Home is always the last element of a site's children.
					out.print("\n");
					}
					stmt2.close();
				}
				else {
					int idsite = Integer.parseInt(pnode.substring(0, ix));
					String	bnode = pnode.substring(ix+1);
					if (bnode.equals("t")) {
						// Templates come out alphabetically and are always leaves; their ids
						// "<idsite>:t:<name>" are never expanded.
						rs = stmt.executeQuery("select templatename from templates "+
											   "where idsite="+idsite+" and idlanguage='"+language+"' order by templatename");
						boolean	first = true;
						while (rs.next()) {
							if (!first) out.print(",\n");
							String	tname = rs.getString("templatename");
							outputTreeNode(out, "t", idsite, tname, idsite+":t:"+tname, tname, true, "icon-sb-template");
							first = false;
						}
					}
					else {
						// Example: pnode "5:s:12:0" gives idsite 5 and bnode "s:12:0"; ix=1,
						// ix2=4, so idparent = "12".
						ix = bnode.indexOf(":");
						int ix2 = bnode.indexOf(":", ix+1);
						int	idparent = Integer.parseInt(bnode.substring(ix+1, ix2));
						// A second statement is needed because running the count on stmt would
						// close rs in the middle of the page loop.
						stmt2 = con.createStatement(); // statement aggiuntivo che nel seguito servira` da supporto allo stamt principale
						rs = stmt.executeQuery("select idpage,pagename from pages where idsite="+idsite+" and idlanguage='"+language+"' "+
											   "and idparent="+idparent+" order by pagename");
						boolean first = true;
						while (rs.next()) {
							if (!first) out.print(",\n");
							String	pname = rs.getString("pagename");
							int idpage = rs.getInt("idpage");
							int	children = 0;					
							rs2 = stmt2.executeQuery("select count(*) as children from pages "+
													"where idsite="+idsite+" and idlanguage='"+language+"' "+
													"and idparent="+idpage);
							if (rs2.next())
								children = rs2.getInt("children");
							rs2.close();

							// The page's own id goes into the parent slot of its node id, so
							// expanding it queries its children; its leaf flag comes from the
							// count just above.
							outputTreeNode(out, "s", idsite, ""+idpage, idsite+":s:"+idpage+":"+idparent, pname, children == 0, "icon-sb-page");
							first = false;
						}
						stmt2.close();
					}
				}
			}
			// The closing bracket and the copy to resOut run only after every query has succeeded.
			out.println("\n]");
			out.flush();
			resOut.print(buf.toString());
		} catch (SQLException exc) {
			exc.printStackTrace();
			// The client gets an empty body with status 500; the buffered partial array is
			// dropped.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Resources are closed in reverse order of creation; close errors are ignored so the
			// remaining ones still get closed.
			if (rs2 != null)
				try {
					rs2.close();
				} catch (SQLException exc) {
					;
				}
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt2 != null)
				try {
					stmt2.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException exc) {
					;
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException exc) {
					;
				}
		}
	}

	/**
	 * Writes one object literal with single-quoted values; only oid, id and text pass through
	 * Utils.jsEscape, while nodetype and iconClass are constants from this class and idsite is an
	 * int. The browser sends id back as the node parameter, and ntype tells the node kinds apart:
	 * d site, n folder, s page, t template.
	 */
	private void outputTreeNode(PrintWriter out, String nodetype, int idsite, String oid, String id, String text, boolean leaf, String iconClass) {
		out.print("{ ntype:'"+nodetype+"',"+
				   "idsite:'"+idsite+"',"+
				   "oid:'"+Utils.jsEscape(oid)+"',"+
				   "id:'"+Utils.jsEscape(id)+"',"+
				   "text:'"+Utils.jsEscape(text)+"',"+
				   "leaf:"+(leaf)+","+
				   "iconCls: '"+iconClass+"'}");
	}

	// Imposta l'identificatore del sito come parametro intero; se non e` numerico cerca idsite nullo
	private static void setSiteId(PreparedStatement stmt, int index, String idsite) throws SQLException {
		// Integer.valueOf also throws NumberFormatException for a null string, so a missing
		// parameter binds NULL too; in SQL, idsite=NULL matches no row, so the query finds
		// nothing.
		Integer id = null;
		try {
			id = Integer.valueOf(idsite);
		} catch (NumberFormatException exc) {
			id = null;
		}
		if (id != null)
			stmt.setInt(index, id);
		else
			stmt.setNull(index, Types.INTEGER);
	}

	/**
	 * Restituisce al browser l'html di un template del sito, insieme all'url base dei contenuti del sito.
	 * 
	 * La request contiene i seguenti parametri
	 *	idsite - identificatore del sito
	 *	lang - lingua del template
	 *	name - nome del template
	 */
	public void processGetTemplate(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection	con = null;
		PreparedStatement	stmt = null;
		ResultSet	rs = null;
		String		sout = null;

		String idsite = request.getParameter("idsite");
		String lang = request.getParameter("lang");
		String name = request.getParameter("name");

		try {
			con = ds.getConnection();

			// url base dei contenuti del sito
			String urlbase = getUrlBase(idsite);

			stmt = con.prepareStatement("select htmldata from templates where idsite=? and idlanguage=? "+
					   			   "and templatename=?");
			setSiteId(stmt, 1, idsite);
			stmt.setString(2, lang);
			stmt.setString(3, name);
			rs = stmt.executeQuery();
			// A missing template still yields result:true, with this placeholder as its html.
			String	html = "(not found)";
			if (rs.next())
				html = rs.getString("htmldata");
			rs.close();
			// The urlbase key is left out entirely when the site has no content URL base.
			sout = "{\n result: true, html:'"+Utils.jsEscape(html)+"'"+
					(urlbase != null ? ",urlbase:'"+Utils.jsEscape(urlbase)+"'" : "")+
					"\n}";
		} catch (SQLException exc) {
			exc.printStackTrace();
			// An SQL failure is reported in the body as result:false with the message; the HTTP
			// status is left unchanged.
			sout = "{\nresult: false, text:'"+Utils.jsEscape(exc.getMessage())+"'\n}";
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException exc) {
					;
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException exc) {
					;
				}
		}

		if (sout != null)
			out.println(sout);
	}

	/**
	 * Restituisce al browser l'html di una pagina del sito.
	 * 
	 * La request contiene i seguenti parametri
	 *	idsite - identificatore del sito
	 *	lang - lingua della pagina
	 *	idpage - identificatore della pagina
	 */
	public void processGetPage(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection	con = null;
		PreparedStatement	stmt = null;
		ResultSet	rs = null;
		String		sout = null;

		String idsite = request.getParameter("idsite");
		String lang = request.getParameter("lang");
		String idpage = request.getParameter("idpage");

		try {
			con = ds.getConnection();
			stmt = con.prepareStatement("select htmldata from pages where idsite=? and idlanguage=? and idpage=?");
			setSiteId(stmt, 1, idsite);
			stmt.setString(2, lang);
			// idpage is bound as a string, not parsed here.
			stmt.setString(3, idpage);
			rs = stmt.executeQuery();

			String	html = "(not found)";
			if (rs.next())
				html = rs.getString("htmldata");
			rs.close();
			// Unlike processGetTemplate, no urlbase is sent with a page.
			sout = "{\n result: true, html:'"+Utils.jsEscape(html)+"'\n}";
		} catch (SQLException exc) {
			exc.printStackTrace();
			sout = "{\nresult: false, text:'"+Utils.jsEscape(exc.getMessage())+"'\n}";
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException exc) {
					;
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException exc) {
					;
				}
		}

		if (sout != null)
			out.println(sout);
	}

	/**
	 * Returns the site's contenturlbase with a trailing slash ensured, e.g. "/content" becomes
	 * "/content/". Returns null when there is no row, the column is null or the query fails.
	 */
	private String getUrlBase(String idsite) {
		Connection	con = null;
		PreparedStatement	stmt = null;
		ResultSet	rs = null;
		String		urlbase = null;

		try {
			con = ds.getConnection();
			stmt = con.prepareStatement("select contenturlbase from sites where idsite=?");
			setSiteId(stmt, 1, idsite);
			rs = stmt.executeQuery();
			if (rs.next())
				urlbase = rs.getString("contenturlbase");
			rs.close();
			if (urlbase != null && !urlbase.endsWith("/"))
				urlbase += "/";
		} catch (SQLException exc) {
			exc.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException exc) {
					;
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException exc) {
					;
				}
		}
		return urlbase;
	}
	
	/**
	 * Synchronized, so the check-then-put on fileBases runs one caller at a time and each site id
	 * is resolved at most once while its resolution succeeds. Any exception is printed and leaves
	 * base null, and nothing is cached, so the next call tries again.
	 */
	private synchronized FileObject getFileBase(String idsite) {
		FileObject base = null;
		Connection	con = null;
		PreparedStatement	stmt = null;
		ResultSet	rs = null;

		try {
			base = fileBases.get(idsite);
			if (base == null) {
				con = ds.getConnection();
				stmt = con.prepareStatement("select contentvfsbase from sites where idsite=?");
				// Stays "" when no site row matches; that value is then handed to resolveFile.
				String vfsbase = "";
				setSiteId(stmt, 1, idsite);
				rs = stmt.executeQuery();
				if (rs.next())
					vfsbase = rs.getString("contentvfsbase");
				rs.close();
				base = VFS.getManager().resolveFile(vfsbase, opts);
				fileBases.put(idsite, base);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException exc) {
					;
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException exc) {
					;
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException exc) {
					;
				}
		}
		return base;
	}

	/**
	 * Usa i dati passati come node (una stringa o identificatore di stringa nel caso di nodo in arrivo
	 * dall'area immagini) per fare presente al browser un array di sottonodi convenientemente costruiti ed
	 * impacchettati (tutto sotto forma di stringa).
	 * 
	 * La request contiene i seguenti parametri
	 *	node - identificatore del nodo di cui il browser vuole i sottonodi
	 */
	public void processGetImageTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		// Buffering here serves the same purpose as in processGetTree: on any caught exception
		// only the 500 status reaches the client.
		PrintWriter	resOut = out;
		StringWriter	buf = new StringWriter();
		out = new PrintWriter(buf);
		try {
			String	idsite = request.getParameter("idsite");
			String 	node = request.getParameter("node");
			
			FileObject base = getFileBase(idsite);
			FileName basename = base.getName();
			FileObject parent = base;
			
			// node is either "imroot" or a path relative to the base that an earlier response sent
			// as id; DESCENDENT_OR_SELF makes VFS reject a path that resolves outside the base
			// folder, which lands in the catch below.
			if (!node.equals("imroot"))
				parent = base.resolveFile(node, NameScope.DESCENDENT_OR_SELF);
				
			FileObject[] children = parent.getChildren();
			
			out.print("[\n");
			boolean first = true;
			for (FileObject child : children) {
				// Only folders become tree nodes; the comma check comes after this skip, so
				// skipped files never leave a stray separator.
				if (!child.getType().equals(FileType.FOLDER))
					continue; // ignora files
				if (!first)
					out.print(",\n");
					
				FileName childname = child.getName();
				// Example: base /content and child /content/img/logos give id "img/logos", which
				// the browser sends back as node.
				String 	id = basename.getRelativeName(childname);
				boolean leaf = false;
					
				// il nodo e` una foglia se non contiene sottocartelle
				FileObject[] subchildren = child.getChildren();
				
				// A folder that holds only files still counts as a leaf; only subfolders make it
				// expandable.
				if (subchildren == null || subchildren.length == 0) {
					leaf = true;
				}
				else {
					boolean hassubfolders = false;
					for (FileObject subchild : subchildren) {
						if (subchild.getType().equals(FileType.FOLDER)) {
							hassubfolders = true;
							break;
						}
					}
					leaf = !hassubfolders;
				}
				
				out.print("{ id:'"+Utils.jsEscape(id)+"',"+
						   "text:'"+Utils.jsEscape(childname.getBaseName())+"',"+
						   "leaf:"+leaf+","+
						   "iconCls: 'iconImageFolder'}");
				first = false;
			}
			out.print("\n]");
			out.flush();
			resOut.print(buf.toString());
		} catch (Exception exc) {
			exc.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Recupera le immagini (jpg, jpeg, gif, png) presenti nel folder dato
	 * 
	 * La request contiene i seguenti parametri
	 *	idsite - identificatore del sito
	 *	node - folder di cui il browser vuole le immagini
	 */
	public void processGetImages(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		PrintWriter	resOut = out;
		StringWriter	buf = new StringWriter();
		out = new PrintWriter(buf);
		try {
			String	idsite = request.getParameter("idsite");
			String 	node = request.getParameter("node");
			
			FileObject base = getFileBase(idsite);
			String urlbase = getUrlBase(idsite);
			FileName basename = base.getName();
			FileObject parent = base;
			
			if (!node.equals("imroot"))
				parent = base.resolveFile(node, NameScope.DESCENDENT_OR_SELF);
			
			FileObject[] children = parent.getChildren();
			
			boolean first = true;
			// The answer is an object whose images array holds one entry per image file directly
			// inside the folder; subfolders are not searched.
			out.print("{ images: [\n");
			for (FileObject child : children) {
				if (child.getType().equals(FileType.FOLDER))
					continue; // ignora folders
				
				FileName childname = child.getName();
				String name = childname.getBaseName();
				// Example: "Photo.JPG" gives ext "jpg" and is kept, "README" has no dot and is
				// skipped, and ".png" has ix 0, so its ext "png" is kept.
				int ix = name.lastIndexOf(".");
				
				if (ix < 0)
					continue; // ignora files senza dot
				
				String	ext = name.substring(ix+1).toLowerCase();
				boolean img = false;
				
				if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png"))
					img = true;
				
				if (!img)
					continue; // ignora files che non siano immagini
				
				if (!first)
					out.print(",\n");
					
					// The url is urlbase plus the relative id, e.g. "/content/" + "img/a.png" =
					// "/content/img/a.png"; with no urlbase the bare id is sent.
					String 	id = basename.getRelativeName(childname);
					out.print("{ name:'"+Utils.jsEscape(id)+"', "+
									 "url:'"+Utils.jsEscape((urlbase != null ? urlbase : "")+id)+"', "+
									 "description:'"+Utils.jsEscape(name)+"' }");
					first = false;
			}
			out.print("\n]\n}");
			out.flush();
			resOut.print(buf.toString());
		} catch (Exception exc) {
			exc.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
