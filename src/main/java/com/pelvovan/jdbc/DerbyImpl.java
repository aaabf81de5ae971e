package com.pelvovan.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The application's own embedded Derby database behind a pool, shut down when the pool is disposed.
 */
class DerbyImpl{
	private final String url;

	/**
	 * @param a_url the pool's {@code jdbc:derby:} url; its attributes after ';' are not used for the shutdown.
	 */
	DerbyImpl(String a_url){
		int semicolon = a_url.indexOf(';');
		// For example, "jdbc:derby:db;create=true" becomes "jdbc:derby:db", to which
		// ";shutdown=true" is appended.
		url = semicolon < 0 ? a_url : a_url.substring(0, semicolon);
	}

	/**
	 * Shuts the database down.
	 * @param a_ifExists true when a database that does not exist is no error.
	 */
	void shutdown(boolean a_ifExists) throws SQLException{
		try{
			// Derby reports a completed shutdown by throwing, which the handler below accepts.
			DriverManager.getConnection(url + ";shutdown=true").close();
		}catch(SQLException e){
			// 08006: the database was shut down; XJ004: the database was not found
			if(!"08006".equals(e.getSQLState()) && !(a_ifExists && "XJ004".equals(e.getSQLState()))){
				throw(e);
			}
		}
	}
}
