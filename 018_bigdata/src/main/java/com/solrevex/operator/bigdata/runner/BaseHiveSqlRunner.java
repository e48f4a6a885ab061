package com.solrevex.operator.bigdata.runner;

public abstract class BaseHiveSqlRunner extends BaseRunner {
	protected String hiveDatabase;

	/**
	 * @return the hiveDatabase
	 */
	public String getHiveDatabase() {
		return hiveDatabase;
	}

	/**
	 * @param hiveDatabase the hiveDatabase to set
	 */
	public void setHiveDatabase(String hiveDatabase) {
		this.hiveDatabase = hiveDatabase;
	}

	protected String hivePort;

	/**
	 * @return the hivePort
	 */
	public String getHivePort() {
		return hivePort;
	}

	/**
	 * @param hivePort the hivePort to set
	 */
	public void setHivePort(String hivePort) {
		this.hivePort = hivePort;
	}

	public abstract String[] getQueries();

	/**
	 * Runs the queries of getQueries in order on a HiveSqlRunner with this runner's settings, and
	 * disconnects it afterwards, also when a query fails.
	 */
	protected void runQueries() throws Exception {
		HiveSqlRunner runner = HiveSqlRunner.getHiveSqlRunner(this);
		try {
			for (String query : getQueries()) {
				runner.setSql(query);
				runner.run();
			}
		} finally {
			runner.disconnect();
		}
	}

}
