/*
 * Runs one SQL statement against Hive over JDBC, with a connection from ConnectionFactory built
 * from this runner's host, port, database and credentials. The other Hive runners copy their
 * settings into a new instance with getHiveSqlRunner, then call setSql and run for each query, and
 * finally disconnect.
 */
package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.ConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class HiveSqlRunner extends BaseHiveSqlRunner {


	@Override
	public String[] getQueries() {
		return new String[]{sql};
	}


	private String sql;

	/**
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * @param sql the sql to set
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	public static final String DRIVER_NAME = "org.apache.hadoop.hive.jdbc.HiveDriver";

	public static void main(String[] args) throws Exception {
		HiveSqlRunner runner = new HiveSqlRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHivePort("10000");
		runner.setUsername("");
		runner.setPassword("");
		runner.setSql("select * from synthetic_control");
		ResultSet rs = (ResultSet) runner.run(); 
		while (rs.next()) System.out.println(rs.getString(1));
	}


	public Object run()  throws Exception {
		Connection conn = this.getConnection();		
		Statement stmt=null;
		Object result=null;
		try {
			stmt = conn.createStatement();
			// A statement starting with select, in any letter case, returns its ResultSet; any
			// other statement returns the Boolean from execute.
			if(sql.toLowerCase().startsWith("select"))
				result = stmt.executeQuery(sql);
			else 
				result = stmt.execute(sql);
		} finally {
			// Under JDBC, closing a statement also closes its ResultSet. The statement therefore
			// stays open when a result set is returned, so the caller can still read it.
			if (stmt != null && !(result instanceof ResultSet))
				stmt.close();			
		}
		return result;
	}

	public Connection getConnection() throws Exception{
		ConnectionFactory cp = ConnectionFactory.getInstance();
		cp.setDriver(DRIVER_NAME);
		cp.setPassword(this.password);
		cp.setUser(this.username);
		String url = "jdbc:hive://" + this.host + ":" + this.hivePort + "/" + this.hiveDatabase;
		cp.setUrl(url);
		return cp.getConnection();	
	}

	/**
	 * Copies only the connection settings; sql is left unset.
	 */
	public static HiveSqlRunner getHiveSqlRunner(BaseHiveSqlRunner runner){
		HiveSqlRunner newRunner = new HiveSqlRunner();
		newRunner.setHost(runner.host);
		newRunner.setHivePort(runner.hivePort);
		newRunner.setHiveDatabase(runner.hiveDatabase);
		newRunner.setUsername(runner.username);
		newRunner.setPassword(runner.password);
		return newRunner;
	}
	
	/**
	 * Acts on the instance that ConnectionFactory.getInstance returns, the same one getConnection
	 * used.
	 */
	public void disconnect(){
		ConnectionFactory cp = ConnectionFactory.getInstance();
		cp.disconnect();
	}
}
