package com.evvivio.security;

import com.evvivio.security.acl.AclFactory;
import com.evvivio.security.acl.AclManager;
import com.evvivio.security.acl.PermissionType;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Command-line check that runs both the single and the complete permission check for one user,
 * scope and permission, and prints both results.
 */
public class TestACL {
	
	public static void main(String[] args) throws Exception {
		// Loads the PostgreSQL JDBC driver so DriverManager can resolve the jdbc:postgresql URI
		// when the pool opens connections.
		Class.forName("org.postgresql.Driver");
		DataSource datasource=setupDataSource(
			"jdbc:postgresql://"+System.getProperty("acl.dbhost","server.example:5432")+"/webtop2",
			System.getProperty("acl.dbuser","postgres"),System.getProperty("acl.dbpassword","password")
		);
		// Repeated calls with this same DataSource return the same manager instance.
		AclManager manager=AclFactory.getAclManager(datasource);
		String acl="webtop";
		String user="jdoe";
		String iddomain="exampledomain";
		String service="servicemail";
		boolean b=manager.checkPermission(acl,user,iddomain,service,PermissionType.ACCESS);
		System.out.println("  Single: Access to "+service+" for "+user+": "+b);
		// Same inputs as the single check, but the principal's groups are weighed as well.
		b=manager.checkCompletePermission(acl,user,iddomain,service,PermissionType.ACCESS);
		System.out.println("Complete: Access to "+service+" for "+user+": "+b);
	}

	/**
	 * The pool is created without a factory because the PoolableConnectionFactory constructor
	 * attaches itself to it, so the pool must exist first. The trailing arguments give no
	 * statement pooling, no validation query, read-write connections and auto-commit on.
	 */
	public static DataSource setupDataSource(String uri,String user,String password) {
		// First, we'll create a ConnectionPool for our datasource
		ObjectPool connectionPool = new GenericObjectPool(null);
		// Next, we'll create a ConnectionFactory that the
		// pool will use to create Connections.
		ConnectionFactory connectionFactory =
			new DriverManagerConnectionFactory(uri,user,password);
		// Now we'll create the PoolableConnectionFactory, which wraps
		// the real Connections created by the ConnectionFactory with
		// the classes that implement the pooling functionality.
		PoolableConnectionFactory poolableConnectionFactory =
			new PoolableConnectionFactory(
				connectionFactory,
				connectionPool,
				null,null,false,true
			);
		// Finally, we create the PoolingDataSource itself.
		PoolingDataSource dataSource=new PoolingDataSource(connectionPool);
		// here is returned pool reference
		return dataSource;
	}
	
}
