/*
 * Opens Derby pools from dbconf.properties files in temporary folders. It runs SQL through a
 * pooled connection and checks that dispose shuts the database down and unregisters the pool.
 * Configuration errors and driver class path resolution are also checked, as is the shutdown of a
 * Derby database that does not exist.
 */
package com.pelvovan.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDBCHelperTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call writes the given text into dbconf.properties in a fresh folder; the tests use that
	 * folder as both configuration folder and driver path.
	 */
	private File configDir(String a_dbconf) throws Exception{
		File dir = tmp.newFolder();
		Files.writeString(new File(dir, "dbconf.properties").toPath(), a_dbconf);
		return(dir);
	}

	@Test
	public void poolFromFolderRunsSqlAndDisposeShutsDerbyDown() throws Exception{
		// An in-memory url with no classpath key counts as the application's own Derby database,
		// so the pool gets a DerbyImpl.
		File dir = configDir("debug=true\ndriverClassName=org.apache.derby.iapi.jdbc.AutoloadedDriver\n" +
		                     "url=jdbc:derby:memory:jobdb;create=true\ndefaultTransactionIsolation=READ_COMMITTED\n" +
		                     "defaultAutoCommit=false\ndriver.territory=en_US\n");
		IDBConnectionPool pool = JDBCHelper.getConnectionPool("job", dir, dir);

		assertEquals(IDBConnectionPool.Flavor.FLAVOR_DERBY, pool.getFlavor());
		assertTrue(JDBCHelper.debug);
		try(Connection c = pool.getConnection(); Statement s = c.createStatement()){
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			assertFalse(c.getAutoCommit());
			s.execute("create table t(v int)");
			s.execute("insert into t values 42");
			try(ResultSet rs = s.executeQuery("select v from t")){
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
			}
			c.commit();
		}
		// This connection is opened outside the pool, so its closing can only come from the Derby
		// shutdown done on dispose, not from closing the pool.
		Connection outside = DriverManager.getConnection("jdbc:derby:memory:jobdb");

		pool.dispose();
		assertTrue(pool.isDisposed());
		assertTrue("Derby database not shut down", outside.isClosed());
		// Dispose took the old pool out of the open pools, so this call must build a new one;
		// disposing it afterwards leaves "job" free for other tests.
		IDBConnectionPool next = JDBCHelper.getConnectionPool("job", dir, dir);
		assertNotSame(pool, next);
		next.dispose();
	}

	@Test
	public void configurationErrors() throws Exception{
		Properties props = DbcpConnectionPool.readConfigFile(configDir("color=red\ndebug=true\nurl=jdbc:derby:memory:x\n"));
		// The returned properties hold only url: the unsupported color key is dropped, and debug
		// does not appear either.
		assertEquals("unsupported key skipped, all others kept", "{url=jdbc:derby:memory:x}", props.toString());

		try{
			JDBCHelper.getConnectionPool("missing", new File(tmp.getRoot(), "missing"), tmp.getRoot());
			fail("missing folder");
		}catch(FileNotFoundException e){
			// expected
		}
		try{
			JDBCHelper.getConnectionPool("empty", tmp.newFolder(), tmp.getRoot());
			fail("missing dbconf.properties");
		}catch(FileNotFoundException e){
			// expected
		}
		try{
			JDBCHelper.getConnectionPool("nodriver", configDir("url=jdbc:derby:memory:nodriver\n"), tmp.getRoot());
			fail("no driverClassName");
		}catch(SQLException e){
			assertTrue(e.getMessage(), e.getMessage().startsWith("Driver class name not specified"));
		}
	}

	@Test
	public void driverClassPathEntriesResolveAgainstTheDriverPath() throws Exception{
		File driverPath = tmp.getRoot();
		File absolute = new File("/opt/jdbc/driver.jar");

		// The relative entry resolves under the driver path, the absolute one stays as given, and
		// the URLs keep the class path order.
		assertArrayEquals(new URL[] {new File(driverPath, "lib/driver.jar").toURI().toURL(), absolute.toURI().toURL()},
		                  JDBCHelper.getClassLoaderURLs(driverPath, "lib/driver.jar" + File.pathSeparator + absolute));
		// Splitting an empty class path yields one blank entry, which is skipped, so no URLs
		// result.
		assertEquals(0, JDBCHelper.getClassLoaderURLs(driverPath, "").length);
	}

	@Test
	public void derbyShutdownOfAMissingDatabaseFailsUnlessIfExists() throws Exception{
		// The url is cut at ';', so the shutdown url carries no create attribute and the database
		// is never created; the shutdown then fails with XJ004.
		DerbyImpl derby = new DerbyImpl("jdbc:derby:memory:none;create=true");

		// With ifExists true, XJ004 is swallowed; with false, it is rethrown.
		derby.shutdown(true);
		try{
			derby.shutdown(false);
			fail("missing database");
		}catch(SQLException e){
			assertEquals("XJ004", e.getSQLState());
		}
	}
}
