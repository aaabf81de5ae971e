/*
 * Wraps a DBCP BasicDataSource as a named connection pool whose JDBC driver is loaded through its
 * own URLClassLoader. readConfigFile turns a directory's dbconf.properties into a filtered
 * Properties set, checked against defaultProperties. create removes initialSize, classpath and
 * driverClassName from a property set, hands the rest to BasicDataSourceFactory, then installs the
 * class loader and a driver instance before calling the private constructor. The constructor
 * routes DBCP's log writers into ILog and picks a flavor. shutdown only closes the data source,
 * its class loader and any Derby instance when JDBCHelper.removePool returns true.
 */
package com.pelvovan.jdbc;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Encapsulate an Apache Database Connection Pooling DBCP data source.
 */
@SuppressWarnings("nls")
class DbcpConnectionPool implements IDBConnectionPool{
    private final String             name;
    private final BasicDataSource    dataSource;
    /**
     * May be null; shutdown only shuts Derby down when it is set.
     */
    private final DerbyImpl          derbyImpl;
    private final Flavor             flavor;
    
    /**
     * Alternating name/value pairs: each isolation level name is followed by its Connection
     * constant as a decimal string.
     */
    private static final String[]    isolationLevels;
    /**
     * Keys readConfigFile accepts; the class of each value picks how a configured string is
     * handled: Integer and Long values must parse, a String[] is a name/value lookup table, and a
     * plain String passes unchanged.
     */
    static final Map<String, Object> defaultProperties;
    
    static{
    	isolationLevels = new String[] {"READ_UNCOMMITTED", "" + Connection.TRANSACTION_READ_UNCOMMITTED,
        								"READ_COMMITTED",   "" + Connection.TRANSACTION_READ_COMMITTED,
        								"REPEATABLE_READ",  "" + Connection.TRANSACTION_REPEATABLE_READ,
        								"SERIALIZABLE",     "" + Connection.TRANSACTION_SERIALIZABLE
    									};
    	Map<String, Object> map = new HashMap<>();
    	map.put("description", "");
    	map.put("classpath", "");
    	map.put("driverClassName",  "");  // none
    	map.put("url", "jdbc:");
    	map.put("username", "");
    	map.put("password", "");   
    	map.put("defaultAutoCommit", Boolean.FALSE);   
    	map.put("enableAutoCommitOnReturn", Boolean.TRUE);   
    	map.put("rollbackOnReturn", Boolean.TRUE);   
    	map.put("defaultReadOnly", Boolean.FALSE);    
    	map.put("cacheState", Boolean.TRUE);
    	map.put("lifo", Boolean.TRUE);

    	map.put("maxTotal", 8);   
    	map.put("maxIdle", 8);    
    	map.put("minIdle", 0);    
    	map.put("initialSize", 0);    
    	map.put("maxWaitMillis", -1L);
    	map.put("testOnCreate", Boolean.FALSE);
    	map.put("testOnBorrow", Boolean.TRUE);
    	map.put("testOnReturn", Boolean.FALSE);
    	map.put("timeBetweenEvictionRunsMillis", -1L);
    	map.put("numTestsPerEvictionRun", 3);
    	map.put("minEvictableIdleTimeMillis", 1000L * 60L * 30L);
    	map.put("softMinEvictableIdleTimeMillis", -1L);
    	map.put("testWhileIdle", Boolean.FALSE);
    	
    	map.put("validationQuery", "");   // none
    	map.put("validationQueryTimeout", -1);
    	map.put("connectionInitSqls", "");   // none

    	map.put("removeAbandonedOnBorrow", Boolean.FALSE);  // Do NOT default to removing abandoned connections!!!!
    	map.put("removeAbandonedOnMaintenance", Boolean.FALSE);
    	map.put("removeAbandonedTimeout", 300);
    	map.put("abandonedUsageTracking", Boolean.FALSE);    
    	map.put("logAbandoned", Boolean.FALSE);

    	map.put("poolPreparedStatements", Boolean.FALSE);
    	map.put("maxOpenPreparedStatements", -1);

    	map.put("maxConnLifetimeMillis", -1L);
    	map.put("logExpiredConnections", Boolean.TRUE);

    	map.put("defaultQueryTimeout", 30);
    	map.put("defaultTransactionIsolation", isolationLevels);
    	defaultProperties = map;
    }
    
    /**
     * Throws FileNotFoundException if the canonical directory or its dbconf.properties is missing.
     * The file is read as UTF-8 and each entry is filtered: non-String keys or values and keys
     * absent from defaultProperties are logged as warnings and dropped, and a 'debug' key in any
     * case turns on JDBCHelper.debug instead of being kept.
     */
    static Properties readConfigFile(File a_dir) throws IOException{
    	final File dir = Utilities.getCanonicalFile(a_dir);

    	if(!dir.isDirectory()){
    		throw(new FileNotFoundException("Directory \"" + dir.getPath() + "\" does not exist"));
    	}

    	File config = new File(dir, "dbconf.properties");
    	
    	if(!config.isFile()){
    		throw(new FileNotFoundException("File \"" + config.getPath() + "\" does not exist"));
    	}

    	Properties props = new Properties();
    	
    	try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(config), Utilities.UTF8))){
    		props.load(in);
    	}

    	Properties result = new Properties();
    	
    	for(Object p: props.keySet()){
    		if(!(p instanceof String)){
    			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() +
														" property key is not a String: '" + p + "'");
    			continue;
    		}
    		
    		String prop = (String) p;

    		if(prop.equalsIgnoreCase("debug")){
    			JDBCHelper.debug = true;  //activate debug logging
    			continue;
    		}
    		
    		Object o = props.get(prop);
    		
    		if(!(o instanceof String)){
    			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() +
    					                               " property '" + prop + "' value is not a String: '" + o + "'");
    			continue;
    		}

    		String propValue = (String) o;
    		
    		// driver.* entries skip the defaultProperties check and are appended, in key iteration
    		// order, to one connectionProperties string; e.g. driver.ssl=true and driver.tz=UTC
    		// give 'ssl=true;tz=UTC;' or the reverse order. The prefix test is case-sensitive.
    		if(prop.startsWith("driver.")){
    			// handle driver defined parameter properties separately
    			prop = prop.substring(7);

    			// Removing and re-putting lets each driver entry extend the string built so far;
    			// substring(7) has already stripped 'driver.'.
    			Object cp = result.remove("connectionProperties");
    			String connectionProperties = cp instanceof String ? (String) cp : "";

                // add the new driver property/value pair to the connectionProperties attribute
    			result.put("connectionProperties", connectionProperties + prop + "=" + propValue + ";");
    			continue;
    		}

    		Object defaultValue = defaultProperties.get(prop);
    		
    		if(defaultValue == null){
    			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() + " property '" +
    					                           prop + "' is not supported by IIZI, value: '" + propValue + "'");
    			continue;
    		}

    		if(defaultValue instanceof Boolean){
    			try{
    				Boolean.valueOf(propValue);
    			}catch(Exception e){
        			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() +
        					                              " property '" + prop + "' value is not a Boolean, value: '" + propValue + "'");
        			continue;
    			}
    		}else if(defaultValue instanceof Integer){
    			try{
    				Integer.valueOf(propValue);
    			}catch(Exception e){
        			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() +
        					                              " property '" + prop + "' value is not a Integer, value: '" + propValue + "'");
        			continue;
    			}
    		}else if(defaultValue instanceof Long){
    			try{
    				Long.valueOf(propValue);
    			}catch(Exception e){
        			ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + config.getPath() +
        					                              " property '" + prop + "' value is not a Long, value: '" + propValue + "'");
        			continue;
    			}
    		}else if(defaultValue instanceof String[]){
    			String[] supportedProperties = (String[]) defaultValue;
    			
    			// Steps through the table two entries at a time; e.g. 'serializable' matches
    			// SERIALIZABLE case-insensitively and '8' matches its numeric string, and both
    			// store '8'.
    			int ii = 0;
    			
    			// name/value pairs; an unmatched value is kept as given
    			while(ii < supportedProperties.length){
    				String name = supportedProperties[ii++];
    				String value = supportedProperties[ii++];
    				
    				if(name.equalsIgnoreCase(propValue) || value.equals(propValue)){
    					propValue = value;
    					break;
    				}
    			}
    		}else if(!(defaultValue instanceof String)){
    			throw(new InternalError("supportedProperties key " + prop + ": invalid value class = " + defaultValue.getClass()));
    		}

    		result.put(prop, propValue);
    	}
		
		return(result);
    }
    
	/**
	 * props is changed in place: the three removed keys are handled here and never reach DBCP. A
	 * missing initialSize means 0, and a non-numeric one throws NumberFormatException before
	 * anything is created.
	 */
	static IDBConnectionPool create(final String configurationName, File driverPath, Properties props, DerbyImpl derbyImpl) throws IOException, SQLException{
		// Get the initialSize
		Object o = props.remove("initialSize");
		int initialSize = o instanceof String ? Integer.parseInt((String) o) : 0;
		
		// Get the classpath and the JDBC Driver class name
		o = props.remove("classpath");
		String classpath = o instanceof String ? (String) o : null;
		
		o = props.remove("driverClassName");
		String driverClassName = o instanceof String ? (String) o : null;
		
		// Build the URL array
		URL[] urls = JDBCHelper.getClassLoaderURLs(driverPath, classpath);
		BasicDataSource dataSource = null;

		try{
			dataSource = BasicDataSourceFactory.createDataSource(props);
		}catch(Throwable t){
			if(dataSource != null){
				try{
					dataSource.close();
				}catch(SQLException e){
					t.addSuppressed(e);
				}
			}
			throw(new SQLException("Failed creating the database connection pool " + configurationName + " data source", t));
		}

		//set the drivers class loader
		final URLClassLoader driverClassLoader = new URLClassLoader(urls, JDBCHelper.class.getClassLoader());

		// The loader's parent is JDBCHelper's class loader; every failure path below closes the
		// loader before throwing.
		dataSource.setDriverClassLoader(driverClassLoader);
		
		// This check comes after the loader exists, so the loader has to be closed here.
		if(driverClassName == null || driverClassName.isEmpty()){
			driverClassLoader.close();
			throw(new SQLException("Driver class name not specified for the database connection pool " + configurationName + " data source"));
		}
		
		try{
    	    // The driver class is loaded and initialised through the private loader, and its
    	    // no-argument constructor's instance is given to DBCP.
    	    dataSource.setDriver((Driver) Class.forName(driverClassName, true, driverClassLoader).getDeclaredConstructor().newInstance());
		}catch(Throwable t){
			driverClassLoader.close();
			throw(new SQLException("Failed loading driver for the database connection pool " + configurationName + " data source, URLs = " +
							                                       Arrays.toString(urls) + ", Driver class name = " + driverClassName, t));
		}
		
		// Applied here because the key was removed from props; zero or a negative value leaves
		// DBCP's setting untouched.
		if(initialSize > 0){
			dataSource.setInitialSize(initialSize);
		}
		
        try{
        	return(new DbcpConnectionPool(configurationName, dataSource, driverClassName, derbyImpl));
        }catch(SQLException t){
        	try{
        		dataSource.close();
        	}catch(SQLException e){
        		t.addSuppressed(e);
        	}
        	
        	try{
  				driverClassLoader.close();
        	}catch(IOException e){
        		t.addSuppressed(e);
        	}
        	throw(t);
        }
	}
	
	private DbcpConnectionPool(String a_name, BasicDataSource a_dataSource, String a_driverClassName, DerbyImpl a_derbyImpl) throws SQLException{
		name       = a_name;
		dataSource = a_dataSource;
		derbyImpl  = a_derbyImpl;
		
		// Autoflush makes each println also call flush on the Writer, which emits any text still
		// buffered.
		dataSource.setAbandonedLogWriter(new PrintWriter(createLogWriter(2, "abandoned-", "-log"), true));
		dataSource.setLogWriter(new PrintWriter(createLogWriter(3, "datasource-", "-log"), true));
		
		// Chosen by substring of the driver class name; e.g.
		// 'org.apache.derby.jdbc.EmbeddedDriver' contains '.derby.' and gives FLAVOR_DERBY, and a
		// name with neither segment gives FLAVOR_UNKNOWN.
		flavor = a_driverClassName.contains(".derby.") ? Flavor.FLAVOR_DERBY :
		         (a_driverClassName.contains(".mysql.") ? Flavor.FLAVOR_MYSQL : Flavor.FLAVOR_UNKNOWN);
		
		ILog.INFO(getClass(), "Database connection pool " + a_name + " created for driver " + a_driverClassName);
	}
	
	@Override
	public Flavor getFlavor(){
		return(flavor);
	}
	
	@Override
	public String getName(){
		return(name);
	}
	
	/**
	 * Returns a Writer that buffers characters and logs each completed line to ILog at the given
	 * level. It needs name assigned first: for pool 'main' with type 'abandoned-' and suffix
	 * '-log', each line is prefixed '[abandoned-main-log]  '.
	 */
	private Writer createLogWriter(final int level, final String type, final String suffix){
		return(new Writer(){
				private final String label = "[" + type + name + suffix + "]  ";
				private final StringBuilder lines = new StringBuilder();
				private boolean closed;
				
				@Override
				public void write(char[] chars, int offset, int len) throws IOException{
					if(closed){
						return;
					}
					while(len-- > 0){
						char c = chars[offset++];
						
						// Carriage returns are dropped so CRLF and LF line ends give the same log
						// lines.
						if(c == '\r'){
							continue;
						}
						if(c == '\n'){
							ILog.log(level, IDBConnectionPool.class, label + lines);
							lines.setLength(0);
							continue;
						}
						lines.append(c);
					}
				}

				@Override
				public synchronized void flush() throws IOException{
					if(closed){
						return;
					}
					// Emits a trailing partial line so text without a final newline is not lost.
					if(lines.length() > 0){
						ILog.log(level, IDBConnectionPool.class, label + lines);
						lines.setLength(0);
					}
				}

				@Override
				public synchronized void close() throws IOException{
					if(closed){
						return;
					}
					// flush must run before closed is set, because flush does nothing once closed
					// is true.
					flush();
					closed = true;
				}
			});
	}
	
	@Override
	public void dispose() throws SQLException{
		shutdown(false);
	}
	
	/**
	 * Closing happens only when JDBCHelper.removePool returns true. The finally block logs and
	 * releases the driver class loader even if dataSource.close throws. Derby is shut down, with
	 * ifExists passed through, only after close succeeds.
	 */
	void shutdown(boolean ifExists) throws SQLException{
		if(JDBCHelper.removePool(this)){
			try{
				dataSource.close();
			}finally{
				ILog.INFO(getClass(), "Database connection pool " + name + " closed");

				ClassLoader driverClassLoader = dataSource.getDriverClassLoader();
				
				if(driverClassLoader instanceof URLClassLoader){
					dataSource.setDriverClassLoader(null);
					
					try{
						((URLClassLoader) driverClassLoader).close();
					}catch(IOException e){
						// ignored
					}
				}
			}
			
			if(derbyImpl != null){
				derbyImpl.shutdown(ifExists);
			}
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException{
		return(dataSource.getConnection());
	}
	
	@Override
	public boolean isDisposed(){
		// Reflects DBCP's closed state, so it becomes true once shutdown has closed the data
		// source.
		return(dataSource.isClosed());
	}
}
