/*
 * Maps ACL data held in a relational database onto in-memory Acl, Principal and Scope objects,
 * cached in three maps. Setting the data source loads all principals, with their group links, and
 * all scopes at once. ACLs are read lazily on the first getAcl and stay cached until reload clears
 * all three maps. Principal queries against the principals and principalmembers tables fall back
 * to the users and workgroups tables when they raise an SQLException. Every method that reads the
 * database borrows its own connection from the DataSource and closes it before returning.
 */
package com.evvivio.security.acl;

import com.evvivio.security.login.AuthenticationDomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DatabaseAclManager extends AclManager {
	
	/**
	 * Stays null after the no-argument constructor. Every load method dereferences it, so
	 * setDataSource must run before getAcl, getPrincipal or createPrincipal; until then reload
	 * does nothing.
	 */
	DataSource datasource = null;
	Map<String,Acl> acls = new HashMap<String,Acl>();
	/**
	 * Lookups into this map use login and domain id joined with '@', the form built by
	 * getPrincipal(user, iddomain), load and loadPrincipals.
	 */
	Map<String,Principal> principals = new HashMap<String,Principal>();
	Map<String,Scope> scopes = new HashMap<String,Scope>();
	
	public DatabaseAclManager() {}
	public DatabaseAclManager(DataSource ds) throws AclException {
		setDataSource(ds);
	}
	
	/**
	 * Principals are loaded before scopes, so a principal failure throws AclException and leaves
	 * scopes unloaded. A second call adds to the existing maps without clearing them, so entries
	 * missing from the new source remain.
	 */
	public void setDataSource(DataSource ds) throws AclException {
		this.datasource = ds;
		loadPrincipals();
		loadScopes();
	}
	
	/**
	 * Clears all three caches, so later getAcl calls build new Acl objects instead of returning
	 * earlier ones. Principals and scopes are read again at once, while ACLs are read again only
	 * when requested.
	 */
	@Override
	public void reload() throws AclException {
		if(datasource!=null) {
			acls.clear();
			principals.clear();
			scopes.clear();
			loadPrincipals();
			loadScopes();
		}
	}
	
	@Override
	public Acl getAcl(String name) throws AclException {
		// The result of load is cached even when no row matches, so an unknown name returns the
		// same Acl with no name and no entries on every later call until reload.
		Acl acl = acls.get(name);
		if(acl==null) {
			acl = load(name);
			acls.put(name, acl);
		}
		return acl;
	}
	
	/**
	 * Reads the acls row, then runs one permissions query per entry. Principals and scopes are
	 * resolved only from the maps filled by setDataSource or reload, so an entry naming one that
	 * is absent from those maps is dropped.
	 */
	private Acl load(String name) throws AclException {
		Acl acl = new Acl();
		Connection con=null;
		PreparedStatement stmt=null;
		Statement stmt2=null,stmt3=null;
		ResultSet rs=null,rs2=null,rs3=null;
		
		try {
			con = datasource.getConnection();
			stmt = con.prepareStatement("select * from acls where name=?");
			// Separate statements are needed because rs3 is iterated inside the rs2 loop, and
			// executing a JDBC statement again closes its current result set.
			stmt2 = con.createStatement();
			stmt3 = con.createStatement();
			
			// Do we have an acl with this name?
			stmt.setString(1,name);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int idacl = rs.getInt("idacl");
				acl.setName(name);
				acl.setDescription(rs.getString("description"));
		
				// Fetches all related ACL entries
				rs2 = stmt2.executeQuery("select idacl, idpermissionslist, principals.name as principalname, principals.iddomain as principaldomain"
						+", scopes.name as scopename from aclentries, principals, scopes where aclentries.idprincipal=principals.idprincipal"
						+" and aclentries.idscope=scopes.idscope and idacl="+idacl);

				while(rs2.next()) {
					// For example, login "bob" in domain "d1" gives the key "bob@d1".
					Principal principal = principals.get(rs2.getString("principalname")+"@"+rs2.getString("principaldomain"));
					Scope scope = scopes.get(rs2.getString("scopename"));
					int idpermslist = rs2.getInt("idpermissionslist");
					
					if(principal!=null&&scope!=null) {
						AclEntry entry = new AclEntry(principal,scope);
						
						rs3 = stmt3.executeQuery("select permissions.name from permissionslist, permissions"
								+" where permissionslist.idpermission=permissions.idpermission"
								+" and idpermissionslist="+idpermslist);
						
						while(rs3.next()) {							
							String permname = rs3.getString("name");
							PermissionType type = null;
							// Names are upper-cased to match the constants, e.g. "read" becomes
							// READ; a name with no matching constant makes valueOf throw
							// IllegalArgumentException and is skipped.
							try { type = PermissionType.valueOf(permname.toUpperCase()); }catch(IllegalArgumentException iae) {}
							if(type!=null) entry.addPermission(type);
						}
						// Each inner result set is closed before the next entry's query replaces
						// it; the finally block sees only the last one.
						rs3.close();
						acl.addEntry(entry);
					}
				}
				rs2.close();
			}
			
		}catch(SQLException exc) {
			if(rs!=null) try { rs.close(); }catch(SQLException exc2) {}
			if(rs2!=null) try { rs2.close(); }catch(SQLException exc2) {}
			if(rs3!=null) try { rs3.close(); }catch(SQLException exc2) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
			if(stmt2!=null) try { stmt2.close(); }catch(SQLException exc2) {}
			if(stmt3!=null) try { stmt3.close(); }catch(SQLException exc2) {}
			if(con!=null) try { con.close(); }catch(SQLException exc2) {}
			// The caller gets only the SQL message, wrapped in AclException.
			throw new AclException(exc.getMessage());
			
		}finally {
			if(rs!=null) try { rs.close(); }catch(SQLException exc) {}
			if(rs2!=null) try { rs2.close(); }catch(SQLException exc) {}
			if(rs3!=null) try { rs3.close(); }catch(SQLException exc) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc) {}
			if(stmt2!=null) try { stmt2.close(); }catch(SQLException exc) {}
			if(stmt3!=null) try { stmt3.close(); }catch(SQLException exc) {}
			if(con!=null) try { con.close(); }catch(SQLException exc) {}
		}
		return acl;
	}
	
	/**
	 * Returns null when no domains row matches or when the query fails, in which case the error is
	 * only printed. Each call opens its own connection, so a caller iterating a result set holds
	 * two connections at once.
	 */
	private AuthenticationDomain getAuthenticationDomain(String iddomain) {
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		AuthenticationDomain ad = null;
		
		try {
			con = datasource.getConnection();
			stmt = con.prepareStatement("select * from domains where iddomain=?");
			stmt.setString(1,iddomain);
			rs = stmt.executeQuery();
			if(rs.next()) {
				String description = rs.getString("description");
				String domain = rs.getString("domain");
				String authuri = rs.getString("authuri");
				String authsecurity = rs.getString("auth_connection_security");
				String adminuser = rs.getString("adminldap");
				String adminpassword = rs.getString("passwordldap");
				int order = rs.getInt("order");
				boolean enabled = true;
				String senabled = rs.getString("enabled");
				// A null column counts as enabled; any other value is enabled only when it equals
				// "T", so "F" or "t" give false.
				if(senabled==null) enabled = true;
				else enabled = senabled.equals("T")?true:false;
				// getBoolean reads SQL NULL as false, so a missing flag is false.
				Boolean casesensitive = rs.getBoolean("case_sensitive_auth");
				Boolean usersmanagement = rs.getBoolean("users_management");
				Boolean autocreation = rs.getBoolean("user_auto_creation");
				Boolean advsecurity = rs.getBoolean("wt_adv_security");
				Boolean adminuserasfulldn = rs.getBoolean("adminldap_as_full_dn");
				
				ad = new AuthenticationDomain(iddomain,description,domain,authuri,authsecurity,adminuser,adminpassword,order,enabled,usersmanagement,casesensitive,autocreation,advsecurity,adminuserasfulldn);
			}
		}catch(SQLException exc) {
			exc.printStackTrace();
			
		}finally {
			if(rs!=null) try { rs.close(); }catch(SQLException exc) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc) {}
			if(con!=null) try { con.close(); }catch(SQLException exc) {}
		}
		return ad;
	}
	
	/**
	 * Builds every principal first and the memberships second, because membership rows are
	 * resolved against the principals map. In each half, an SQLException from the first query
	 * switches to a legacy query on the same statement.
	 */
	private void loadPrincipals() throws AclException {
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		
		try {
			con = datasource.getConnection();
			stmt = con.createStatement();
			try {
				// First try with new structure
				
				rs = stmt.executeQuery("select iddomain,name,description from principals");
				while(rs.next()) {
					String user = rs.getString("name");
					String iddomain = rs.getString("iddomain");
					Principal p = new Principal(user, getAuthenticationDomain(iddomain), rs.getString("description"));
					principals.put(p.getName(),p);
				}
				rs.close();			
					
			}catch(SQLException sexc) {
				if(rs!=null) try { rs.close(); }catch(SQLException sexc2) {}
				// Rows with user_type 'G' are left out here; in this legacy layout groups are
				// created from workgroups in the membership step below.
				rs = stmt.executeQuery("select iddomain,login,username from users where user_type<>'G'");
				while(rs.next()) {
					String user = rs.getString("login");
					String iddomain = rs.getString("iddomain");
					Principal p = new Principal(user, getAuthenticationDomain(iddomain), rs.getString("username"));
					principals.put(p.getName(),p);
				}
				rs.close();
			}
			
			try {
				// First try with new structure	
				
				rs = stmt.executeQuery("select parents.iddomain as piddomain, parents.name as puser,"
					+" members.iddomain as middomain, members.name as muser"
					+" from principalmembers, principals as parents, principals as members"
					+" where principalmembers.idparent=parents.idprincipal and principalmembers.idmember=members.idprincipal");
				while(rs.next()) {
					String piddomain = rs.getString("piddomain");
					String puser = rs.getString("puser");
					String middomain = rs.getString("middomain");
					String muser = rs.getString("muser");
					// Both ends are resolved from the map filled in the first half, using the same
					// "name@iddomain" form.
					Principal parent = principals.get(puser+"@"+piddomain);
					Principal member = principals.get(muser+"@"+middomain);
					parent.addMember(member);
				}
				
			}catch(SQLException sexc) {
				if(rs!=null) try { rs.close(); }catch(SQLException sexc2) {}
				// Probably we're using an old DB structure
				rs = stmt.executeQuery("select iddomain, groupname, login, description from workgroups order by iddomain, groupname,description");
				while(rs.next()) {
					String iddomain = rs.getString("iddomain");
					String groupname = rs.getString("groupname");
					String login = rs.getString("login");
					String description = rs.getString("description");
					
					// Each workgroups row pairs a group with one login. The group Principal is
					// created the first time its name appears and reused for its later rows. A
					// login not already loaded as a user is not added.
					String gname = groupname + "@" + iddomain;
					Principal parent = principals.get(gname);
					if(parent==null) {
						parent = new Principal(groupname, getAuthenticationDomain(iddomain), description);
						principals.put(parent.getName(), parent);
					}
					String glogin = login + "@" +iddomain;
					Principal member = principals.get(glogin);
					if(member!=null) {
						parent.addMember(member);
					}
				}
				rs.close();
			}
			
		}catch(SQLException exc) {
			exc.printStackTrace();
			if(rs!=null) try { rs.close(); }catch(SQLException exc2) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
			if(con!=null) try { con.close(); }catch(SQLException exc2) {}
			// An error in a fallback query ends the load with AclException; principals read before
			// it stay in the map.
			throw new AclException(exc.getMessage());
			
		}finally {
			if(rs!=null) try { rs.close(); }catch(SQLException exc) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc) {}
			if(con!=null) try { con.close(); }catch(SQLException exc) {}
		}
	}
	
	/**
	 * An SQLException is ignored here, so a failed read leaves the map empty or holding only the
	 * rows read before the error, and getScope returns null for every other name.
	 */
	private void loadScopes() throws AclException {
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		
		try {
			con = datasource.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery("select name,description from scopes");
			while(rs.next()) {
				Scope s = new Scope(rs.getString("name"),rs.getString("description"));
				scopes.put(s.getName(),s);
			}
			
		}catch(SQLException exc) {
			
		}finally {
			if(rs!=null) try { rs.close(); }catch(SQLException exc) {}
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc) {}
			if(con!=null) try { con.close(); }catch(SQLException exc) {}
		}
	}
	
	@Override
	public Principal getPrincipal(String user, String iddomain) {
		// Delegates with the same "user@iddomain" key form the principals map uses.
		return getPrincipal(user+"@"+iddomain);
	}
	
	/**
	 * The name must contain '@': the text before the last '@' is the login and the rest is the
	 * domain id, e.g. "bob@d1" gives "bob" and "d1". A cached principal is returned at once;
	 * otherwise it is read, cached under name and linked to its groups and members. Returns null
	 * when nothing is found. SQL errors are printed and the principal found so far is returned.
	 */
	public Principal getPrincipal(String name) {
		Principal p = principals.get(name);
		int ix = name.lastIndexOf("@");
		String plogin = name.substring(0,ix);
		String piddomain = name.substring(ix+1);
		
		if(p==null) {
			Connection con=null;
			PreparedStatement stmt=null;
			ResultSet rs=null;
			
			try {
				con = datasource.getConnection();
				try {
					// First try with new structure	
					
					if(!plogin.equals("admin")) {
						stmt = con.prepareStatement("select description from principals where iddomain=? and name=?");
						stmt.setString(1,piddomain);
						stmt.setString(2,plogin);
					}else {
						stmt = con.prepareStatement("select description from principals where name=?");
						stmt.setString(1,plogin);
					}
					rs = stmt.executeQuery();
					if(rs.next()) {
						p = new Principal(plogin,getAuthenticationDomain(piddomain),rs.getString("description"));
						principals.put(name,p);
					}
					rs.close();
					
				}catch(SQLException sexc) {
					if(rs!=null) try { rs.close(); }catch(SQLException sexc2) {}
					if(stmt!=null) try { stmt.close(); }catch(SQLException sexc2) {}
					// probably we're using an old DB structure
					if(!plogin.equals("admin")) {
						stmt = con.prepareStatement("select login,username from users where user_type<>'G' and iddomain=? and login=?");
						stmt.setString(1,piddomain);
						stmt.setString(2,plogin);
					}else {
						stmt = con.prepareStatement("select login,username from users where user_type<>'G' and login=?");
						stmt.setString(1,plogin);
					}
					rs = stmt.executeQuery();
					if(rs.next()) {
						p = new Principal(plogin,getAuthenticationDomain(piddomain),rs.getString("username"));
						principals.put(name,p);
					}
					rs.close();
				}
				// Closes the lookup statement before the membership query reuses the variable.
				if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
				
				try {
					// First try with new structure	
					
					stmt = con.prepareStatement("select parents.name as parentname, members.name as membername"
							+" from principalmembers, principals as parents, principals as members"
							+" where principalmembers.idparent=parents.idprincipal and principalmembers.idmember=members.idprincipal"
							+" and ((parents.iddomain=? and parents.name=?) "
							+" or (members.iddomain=? and members.name=?))");
					stmt.setString(1,piddomain);
					stmt.setString(2,plogin);
					stmt.setString(3,piddomain);
					stmt.setString(4,plogin);
					rs = stmt.executeQuery();
					while(rs.next()) {
						// The query returns bare names, so both get the requested domain id. For
						// example, parent "staff" and member "bob", requested as "bob@d1", give
						// "staff@d1" and "bob@d1" and take the member branch.
						String pname = rs.getString("parentname")+"@"+piddomain; 
						String mname = rs.getString("membername")+"@"+piddomain;
						if(pname.equals(name)) {
							Principal member = principals.get(mname);
							if(member!=null) p.addMember(member);
						}else if(mname.equals(name)) {
							Principal parent = principals.get(pname);
							if(parent!=null) parent.addMember(p);
						}
					}
				
				}catch(SQLException sexc) {
					if(rs!=null) try { rs.close(); }catch(SQLException sexc2) {}
					if(stmt!=null) try { stmt.close(); }catch(SQLException sexc2) {}
					// Rows are limited to piddomain and match group plogin or login plogin.
					stmt = con.prepareStatement("select groupname, login, description from workgroups "
							+" where iddomain=? and (groupname=? or login=?)");
					stmt.setString(1,piddomain);
					stmt.setString(2,plogin);
					stmt.setString(3,plogin);
					rs = stmt.executeQuery();
					while(rs.next()) {
						String groupname = rs.getString("groupname");
						String login = rs.getString("login");
						String description = rs.getString("description");
						
						String gname = groupname + "@" + piddomain;
						String glogin = login + "@" + piddomain;
						Principal parent = null;
						// The requested group reuses p when it was found above. Otherwise an
						// uncached group is created and cached, and it becomes p when it is the
						// requested name, so a group that appears only in workgroups can still be
						// returned.
						if(gname.equals(name)) {
							parent = p;
						}else {
							parent = principals.get(gname);
						}
						if(parent==null) {
							parent = new Principal(groupname, getAuthenticationDomain(piddomain), description);
							principals.put(parent.getName(), parent);
							if(gname.equals(name)) p = parent;
						}
						
						Principal member = null;
						// The requested login is linked through p, so the object being returned is
						// the one that joins the group.
						if(glogin.equals(name)) {
							member = p;
						}else {
							member = principals.get(glogin);
						}
						if(member!=null) {
							parent.addMember(member);
						}
					}
					rs.close();
				}
				
			}catch(SQLException exc) {
				exc.printStackTrace();
				if(rs!=null) try { rs.close(); }catch(SQLException exc2) {}
				if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
				if(con!=null) try { con.close(); }catch(SQLException exc2) {}
				
			}finally {
				if(rs!=null) try { rs.close(); }catch(SQLException exc) {}
				if(stmt!=null) try { stmt.close(); }catch(SQLException exc) {}
				if(con!=null) try { con.close(); }catch(SQLException exc) {}
			}
		}
		return p;
	}
	
	@Override
	public Scope getScope(String name) {
		return scopes.get(name);
	}
	
	@Override
	public Principal createPrincipal(String user, String iddomain, String description) throws AclException {
		String name = user+"@"+iddomain;
		// Duplicates are checked against the cache before the database is touched.
		if(principals.containsKey(name)) {
			throw new AclException("Principal name '"+name+"' already exists.");
		}
		
		Principal principal = null;
		Connection con=null;
		PreparedStatement stmt=null;
		try {
			con = datasource.getConnection();
			// This positional insert needs the first three columns of principals to be domain id,
			// name and description, in that order.
			stmt = con.prepareStatement("insert into principals values(?,?,?)");
			stmt.setString(1,iddomain);
			stmt.setString(2,user);
			stmt.setString(3,description);
			stmt.executeUpdate();
			// The cache is updated only after executeUpdate succeeds, so a failed insert caches
			// nothing.
			principals.put(name, principal = new Principal(user,getAuthenticationDomain(iddomain),description));
			
		}catch(SQLException exc) {
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
			if(con!=null) try { con.close(); }catch(SQLException exc2) {}
			throw new AclException(exc.getMessage());
			
		}finally {
			if(stmt!=null) try { stmt.close(); }catch(SQLException exc2) {}
			if(con!=null) try { con.close(); }catch(SQLException exc2) {}
		}
		return principal;
	}

	@Override
	public Acl createAcl(String name, String description) throws AclException {
		return null;
	}

	@Override
	public void deletePrincipal(Principal principal) throws AclException {
	}

	@Override
	public Scope createScope(String name, String description) throws AclException {
		return null;
	}

	@Override
	public void deleteScope(Scope scope) throws AclException {
	}

	@Override
	public void deleteAcl(Acl acl) throws AclException {
	}

	@Override
	public AclEntry createAclEntry(Acl acl, Principal principal, Scope scope,
			boolean isnegative) throws AclException {
		return null;
	}

	@Override
	public void deleteAclEntry(AclEntry entry) throws AclException {
	}

	@Override
	public void addPermission(AclEntry entry, PermissionType permissionType)
			throws AclException {
	}

	@Override
	public void removePermission(AclEntry entry, PermissionType permissionType)
			throws AclException {
	}

}
