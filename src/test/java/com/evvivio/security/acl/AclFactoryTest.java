/*
 * Seeds the ACL tables with a small fixture and checks what AclManager answers. setUp clears every
 * ACL table and the d1 and d2 principals and domains, writes them again, and grants permission
 * list 1 (access and read) on scope mail in acl webtop to alice and to the group staff of d1. The
 * manager is built once afterwards and shared by all tests.
 */
package com.evvivio.security.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivio.TestSupport;
import java.sql.Connection;
import java.sql.Statement;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ACL job through AclFactory on the program's database, then
 * alice is granted directly, bob through the group staff, and carol not at all.
 */
public class AclFactoryTest {

	/**
	 * Shared by every test; createdPrincipalFoundAfterReload adds dave to it.
	 */
	static AclManager manager;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.webApp();
		DataSource ds=TestSupport.dataSource();
		try(Connection con=ds.getConnection(); Statement stmt=con.createStatement()) {
			// Deletes go from the referring rows to the rows they refer to: entries and lists
			// before permissions, scopes and acls, and members before principals and domains.
			stmt.execute("delete from aclentries");
			stmt.execute("delete from permissionslist");
			stmt.execute("delete from permissions");
			stmt.execute("delete from scopes");
			stmt.execute("delete from acls");
			// Only memberships of d1 and d2 principals are removed, so rows of other domains stay.
			stmt.execute("delete from principalmembers where idmember in (select idprincipal from principals where iddomain in ('d1','d2'))");
			stmt.execute("delete from principals where iddomain in ('d1','d2')");
			stmt.execute("delete from domains where iddomain in ('d1','d2')");
			// order is quoted because it is an SQL keyword.
			stmt.execute("insert into domains (iddomain,domain,\"order\",enabled) values ('d1','one.example',11,'T'),('d2','two.example',12,'T')");
			stmt.execute("insert into principals (iddomain,name,description) values ('d1','alice','Alice'),('d1','bob','Bob'),"
					+"('d1','carol','Carol'),('d1','staff','Staff group'),('d2','alice','Alice of d2')");
			// The join is filtered to staff and bob, which exist only in d1, so it yields one row
			// that makes bob a member of staff.
			stmt.execute("insert into principalmembers select g.idprincipal, m.idprincipal from principals g, principals m"
					+" where g.name='staff' and m.name='bob'");
			stmt.execute("insert into permissions (name) values ('access'),('read'),('write'),('delete'),('copy')");
			// List 1 gathers access and read, so the entries below grant those two and no others.
			stmt.execute("insert into permissionslist select 1, idpermission from permissions where name in ('access','read')");
			stmt.execute("insert into scopes (name,description) values ('mail','Mail service')");
			stmt.execute("insert into acls (name,description) values ('webtop','Services')");
			// acls and scopes each hold one row, so the cross join gives exactly two entries, for
			// alice and staff of d1, both with list 1.
			stmt.execute("insert into aclentries select a.idacl, p.idprincipal, s.idscope, 1 from acls a, principals p, scopes s"
					+" where p.iddomain='d1' and p.name in ('alice','staff')");
		}
		// Built only after the try block has closed the connection, so the seed rows are already
		// written.
		manager=AclFactory.getAclManager(ds);
	}

	@Test
	void directGrant() throws Exception {
		assertTrue(manager.checkPermission("webtop","alice","d1","mail",PermissionType.ACCESS));
		assertTrue(manager.checkPermission("webtop","alice","d1","mail",PermissionType.READ));
		// write is not in list 1, so it is refused.
		assertFalse(manager.checkPermission("webtop","alice","d1","mail",PermissionType.WRITE));
		assertTrue(manager.checkCompletePermission("webtop","alice","d1","mail",PermissionType.ACCESS));
		assertFalse(manager.checkCompletePermission("webtop","alice","d1","mail",PermissionType.WRITE));
		// The same login in another domain holds no entry.
		assertFalse(manager.checkPermission("webtop","alice","d2","mail",PermissionType.ACCESS));
		assertFalse(manager.checkCompletePermission("webtop","alice","d2","mail",PermissionType.ACCESS));
	}

	@Test
	void groupGrant() throws Exception {
		// checkPermission weighs only the user's own entries, checkCompletePermission also its groups.
		assertFalse(manager.checkPermission("webtop","bob","d1","mail",PermissionType.ACCESS));
		assertTrue(manager.checkCompletePermission("webtop","bob","d1","mail",PermissionType.ACCESS));
		// delete is not in list 1, so staff's entry doesn't grant it either.
		assertFalse(manager.checkCompletePermission("webtop","bob","d1","mail",PermissionType.DELETE));
	}

	@Test
	void noGrant() throws Exception {
		assertFalse(manager.checkPermission("webtop","carol","d1","mail",PermissionType.ACCESS));
		assertFalse(manager.checkCompletePermission("webtop","carol","d1","mail",PermissionType.ACCESS));
	}

	@Test
	void createdPrincipalFoundAfterReload() throws Exception {
		manager.createPrincipal("dave","d1","Dave");
		manager.reload();
		// The expected name joins the login and the domain id with @.
		assertEquals("dave@d1",manager.getPrincipal("dave","d1").getName());
	}
}
