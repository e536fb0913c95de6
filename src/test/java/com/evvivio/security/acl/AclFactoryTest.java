package com.evvivio.security.acl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The ACL job through AclFactory on the test database: acl.sql is run in a fresh schema, then
 * alice is granted directly, bob through the group staff, and carol not at all.
 */
public class AclFactoryTest {

	static final String SCHEMA="acl_factory_test";
	static AclManager manager;

	@BeforeAll
	static void setUp() throws Exception {
		PGSimpleDataSource ds=new PGSimpleDataSource();
		ds.setURL(System.getProperty("webtop.url"));
		ds.setUser(System.getProperty("webtop.user"));
		ds.setPassword(System.getProperty("webtop.password"));
		String sql;
		try(InputStream in=AclFactoryTest.class.getResourceAsStream("/com/evvivio/security/acl/acl.sql")) {
			sql=new String(in.readAllBytes(),StandardCharsets.UTF_8);
		}
		try(Connection con=ds.getConnection(); Statement stmt=con.createStatement()) {
			stmt.execute("drop schema if exists "+SCHEMA+" cascade");
			stmt.execute("create schema "+SCHEMA);
			stmt.execute("set search_path to "+SCHEMA);
			for(String s:sql.split(";\\s*(\\n|$)")) if(!s.isBlank()) stmt.execute(s);
			// The domains table belongs to the core schema; here only the columns the ACL code reads.
			stmt.execute("create table domains (iddomain varchar(100) primary key, description varchar(255), domain varchar(255),"
					+" authuri varchar(255), auth_connection_security varchar(10), adminldap varchar(255), passwordldap varchar(255),"
					+" \"order\" integer, enabled char(1), case_sensitive_auth boolean, users_management boolean,"
					+" user_auto_creation boolean, wt_adv_security boolean, adminldap_as_full_dn boolean)");
			stmt.execute("insert into domains (iddomain,domain,\"order\",enabled) values ('d1','one.example',1,'T'),('d2','two.example',2,'T')");
			stmt.execute("insert into principals (iddomain,name,description) values ('d1','alice','Alice'),('d1','bob','Bob'),"
					+"('d1','carol','Carol'),('d1','staff','Staff group'),('d2','alice','Alice of d2')");
			stmt.execute("insert into principalmembers select g.idprincipal, m.idprincipal from principals g, principals m"
					+" where g.name='staff' and m.name='bob'");
			stmt.execute("insert into permissions (name) values ('access'),('read'),('write'),('delete'),('copy')");
			stmt.execute("insert into permissionslist select 1, idpermission from permissions where name in ('access','read')");
			stmt.execute("insert into scopes (name,description) values ('mail','Mail service')");
			stmt.execute("insert into acls (name,description) values ('webtop','Services')");
			stmt.execute("insert into aclentries select a.idacl, p.idprincipal, s.idscope, 1 from acls a, principals p, scopes s"
					+" where p.iddomain='d1' and p.name in ('alice','staff')");
		}
		ds.setCurrentSchema(SCHEMA);
		manager=AclFactory.getAclManager(ds);
	}

	@Test
	void directGrant() throws Exception {
		assertTrue(manager.checkPermission("webtop","alice","d1","mail",PermissionType.ACCESS));
		assertTrue(manager.checkPermission("webtop","alice","d1","mail",PermissionType.READ));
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
		assertFalse(manager.checkCompletePermission("webtop","bob","d1","mail",PermissionType.DELETE));
	}

	@Test
	void noGrant() throws Exception {
		assertFalse(manager.checkPermission("webtop","carol","d1","mail",PermissionType.ACCESS));
		assertFalse(manager.checkCompletePermission("webtop","carol","d1","mail",PermissionType.ACCESS));
	}
}
