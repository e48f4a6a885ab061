// Stand-in for the SolreVex host core (not in this repository, served by no registry): a database connection: name, JDBC URL, driver class, user and password.
package com.solrevex.tools.jdbc.connection;

public class ConnectionEntry {

	private final String name;
	private final String url;
	private final String driverClass;
	private final String user;
	private final char[] password;

	public ConnectionEntry(String name, String url, String driverClass, String user, char[] password) {
		this.name = name;
		this.url = url;
		this.driverClass = driverClass;
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public String getUser() {
		return user;
	}

	public char[] getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return name + " (" + url + ")";
	}
}
