package com.pelvovan.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A named pool of database connections, opened by {@link JDBCHelper#getConnectionPool}.
 */
public interface IDBConnectionPool{
	/**
	 * The kind of database behind the pool, from its driver.
	 */
	enum Flavor{
		FLAVOR_DERBY,
		FLAVOR_MYSQL,
		FLAVOR_UNKNOWN
	}

	/**
	 * FLAVOR_DERBY or FLAVOR_MYSQL depending on the driver class name, and FLAVOR_UNKNOWN
	 * otherwise.
	 */
	Flavor getFlavor();

	/**
	 * @return the configuration name of the pool.
	 */
	String getName();

	Connection getConnection() throws SQLException;

	/**
	 * Closes the pool and takes it out of the open pools.
	 */
	void dispose() throws SQLException;

	/**
	 * True once the pool has been closed.
	 */
	boolean isDisposed();
}
