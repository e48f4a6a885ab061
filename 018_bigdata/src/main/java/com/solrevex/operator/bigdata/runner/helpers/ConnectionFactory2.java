/*
 * Lazily creates one shared factory that opens Hive JDBC connections to the url field and prepares
 * each connection with a jar and two temporary functions.
 */
package com.solrevex.operator.bigdata.runner.helpers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This ConnectionFactory is used for previewing database.  It connects to localhost:10000
 *
 * 
 */

public  class ConnectionFactory2 {

    private static ConnectionFactory2 instance;
    public String url="jdbc:hive://localhost:10000/default";
    public final String DRIVER = "org.apache.hadoop.hive.jdbc.HiveDriver";

public static ConnectionFactory2 getInstance() {
    if (instance == null)  { instance = new ConnectionFactory2(); }
    return instance;
   }

    private ConnectionFactory2() { }

    public Connection getConnection() throws Exception {
    	// Loading the driver class lets DriverManager find it for the jdbc:hive scheme.
    	Class.forName(DRIVER);
    	Connection connection =  DriverManager.getConnection(url,"","");
    	
    	// If setup fails, the fresh connection is closed before the exception is rethrown, so
    	// callers get either a ready connection that they must close themselves or an exception.
    	try {
    		runInitializationQueries(connection);
    	} catch (SQLException e) {
    		try { connection.close(); } catch (SQLException ignored) { }
    		throw e;
    	}
        return connection;
    }
    
    /**
     * Runs on every new connection because Hive temporary functions last for only one session.
     */
    private void runInitializationQueries(Connection connection) throws SQLException {
    	Statement stmt = null;
    	try {
    		stmt = connection.createStatement();
    		String[] queryArray = {"add jar /home/hadoop-user/hive-0.9.0-bin/lib/hive-beckmann-functions.jar", "create temporary function row_number as 'com.beckmann.hive.RowNumber'",
    				"create temporary function sequence as 'com.beckmann.hive.Sequence'"};
    		for(String query : queryArray) {
    			stmt.execute(query);
    		}
    	} finally {
    		if(stmt!=null) { stmt.close(); }
    	}
	}
}
