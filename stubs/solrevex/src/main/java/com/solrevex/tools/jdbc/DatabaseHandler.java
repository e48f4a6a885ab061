// Stand-in for the SolreVex host core (not in this repository, served by no registry): a JDBC connection to a MySQL-dialect database
// (MariaDB here) made from an operator's connection parameters: host, port, database, user and password. The URL allows
// LOAD DATA LOCAL INFILE. The driver comes from the part that uses it.
package com.solrevex.tools.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

public class DatabaseHandler {

	public static final String PARAMETER_DATABASE_HOST = "database_host";
	public static final String PARAMETER_DATABASE_PORT = "database_port";
	public static final String PARAMETER_DATABASE_NAME = "database_name";
	public static final String PARAMETER_USERNAME = "username";
	public static final String PARAMETER_PASSWORD = "password";

	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	public DatabaseHandler(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public static List<ParameterType> getConnectionParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_DATABASE_HOST, "The host of the database server.", "127.0.0.1"));
		types.add(new ParameterTypeInt(PARAMETER_DATABASE_PORT, "The port of the database server.", 1, 65535, 3306));
		types.add(new ParameterTypeString(PARAMETER_DATABASE_NAME, "The name of the database.", false));
		types.add(new ParameterTypeString(PARAMETER_USERNAME, "The user name.", false));
		types.add(new ParameterTypeString(PARAMETER_PASSWORD, "The password.", true));
		return types;
	}

	/** A handler connected to the database the operator's parameters name. */
	public static DatabaseHandler getConnectedDatabaseHandler(Operator operator) throws SQLException, UndefinedParameterError {
		String url = "jdbc:mysql://" + operator.getParameterAsString(PARAMETER_DATABASE_HOST) + ":"
				+ operator.getParameterAsInt(PARAMETER_DATABASE_PORT) + "/" + operator.getParameterAsString(PARAMETER_DATABASE_NAME)
				+ "?allowLoadLocalInfile=true&useSSL=false&useUnicode=true&characterEncoding=UTF-8";
		String password = operator.getParameterAsString(PARAMETER_PASSWORD);
		DatabaseHandler handler = new DatabaseHandler(url, operator.getParameterAsString(PARAMETER_USERNAME),
				password == null ? "" : password);
		handler.connect();
		return handler;
	}

	public void connect() throws SQLException {
		connection = DriverManager.getConnection(url, user, password);
	}

	public Connection getConnection() {
		return connection;
	}

	/** scrollableAndUpdatable: a scroll-insensitive, updatable result set; else forward-only, read-only. */
	public Statement createStatement(boolean scrollableAndUpdatable) throws SQLException {
		return scrollableAndUpdatable
				? connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
				: connection.createStatement();
	}

	public PreparedStatement createPreparedStatement(String sql, boolean scrollableAndUpdatable) throws SQLException {
		return scrollableAndUpdatable
				? connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
				: connection.prepareStatement(sql);
	}

	public void disconnect() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
