package com.pelvovan.jdbc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Opens the database connection pools and keeps the open ones by configuration name.
 */
public class JDBCHelper{
	/** Set by the {@code debug} key of a {@code dbconf.properties} file. */
	public static boolean debug;

	/**
	 * Guarded by the class lock: every method that touches the map is static synchronized.
	 */
	private static final Map<String, IDBConnectionPool> pools = new HashMap<>();

	/**
	 * Gives the open pool of a configuration, creating it from {@code dbconf.properties} in the configuration
	 * folder on first use or after the last one was disposed.
	 * @param a_configurationName the name of the pool.
	 * @param a_configDir the folder holding {@code dbconf.properties}.
	 * @param a_driverPath the folder that relative {@code classpath} entries are resolved against.
	 * @return the pool.
	 */
	public static synchronized IDBConnectionPool getConnectionPool(String a_configurationName, File a_configDir, File a_driverPath) throws IOException, SQLException{
		// One pool per name. While a pool is open, later calls with the same name ignore their
		// folder arguments.
		IDBConnectionPool pool = pools.get(a_configurationName);

		if(pool == null){
			Properties props = DbcpConnectionPool.readConfigFile(a_configDir);
			String url = props.getProperty("url", "");
			DerbyImpl derbyImpl = null;

			// The application's own embedded Derby database
			if(url.startsWith("jdbc:derby:") && !url.startsWith("jdbc:derby://") && props.getProperty("classpath", "").isEmpty()){
				derbyImpl = new DerbyImpl(url);
			}
			pool = DbcpConnectionPool.create(a_configurationName, a_driverPath, props, derbyImpl);
			// Stored only after create succeeds, so a failed create leaves no entry and the next
			// call tries again.
			pools.put(a_configurationName, pool);
		}
		return(pool);
	}

	/**
	 * @return the URLs of the entries of a {@code File.pathSeparator} separated class path, relative ones
	 *         resolved against the driver path; none for an empty one.
	 */
	static URL[] getClassLoaderURLs(File a_driverPath, String a_classpath) throws IOException{
		List<URL> urls = new ArrayList<>();

		if(a_classpath != null){
			// Splits on the platform separator, ';' or ':'. Blank entries are skipped.
			for(String entry: a_classpath.split(File.pathSeparator)){
				String path = entry.trim();

				if(path.isEmpty()){
					continue;
				}
				File file = new File(path);

				if(!file.isAbsolute()){
					file = new File(a_driverPath, path);
				}
				urls.add(file.toURI().toURL());
			}
		}
		return(urls.toArray(new URL[0]));
	}

	/**
	 * @return true when the pool was open and is now taken out of the open pools.
	 */
	static synchronized boolean removePool(IDBConnectionPool a_pool){
		// Removes the entry only if the name still maps to this pool, so disposing an old pool
		// never removes a newer one with the same name.
		return(pools.remove(a_pool.getName(), a_pool));
	}
}
