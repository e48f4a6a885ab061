package com.solrevex.operator.bigdata.runner.helpers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hands out one JDBC connection to the URL set last, reused until disconnect(). A new Hive
 * connection gets the row_number/sequence functions registered (as ConnectionFactory2 does); a
 * server without the function classes still gives the connection.
 */
public class ConnectionFactory {

	private static ConnectionFactory instance;

	private String driver;
	private String url;
	private String user;
	private String password;
	private Connection connection;
	private String connectionUrl;

	public static synchronized ConnectionFactory getInstance() {
		if (instance == null) {
			instance = new ConnectionFactory();
		}
		return instance;
	}

	private ConnectionFactory() {
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public synchronized Connection getConnection() throws Exception {
		if (connection != null && url.equals(connectionUrl)) {
			return connection;
		}
		disconnect();
		Class.forName(driver);
		connection = DriverManager.getConnection(url, user == null ? "" : user, password == null ? "" : password);
		connectionUrl = url;
		runInitializationQueries(connection);
		return connection;
	}

	private void runInitializationQueries(Connection connection) {
		String[] queries = { "create temporary function row_number as 'com.beckmann.hive.RowNumber'",
				"create temporary function sequence as 'com.beckmann.hive.Sequence'" };
		for (String query : queries) {
			try (Statement stmt = connection.createStatement()) {
				stmt.execute(query);
			} catch (SQLException e) {
				System.err.println("Hive function not registered (" + query + "): " + e.getMessage());
			}
		}
	}

	public synchronized void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// the connection is dropped either way
			}
		}
		connection = null;
		connectionUrl = null;
	}
}
