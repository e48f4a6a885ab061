/*
 * Replaces a destination Hive table with the union of two source tables, or sends the runner to
 * the remote service when useRemote is set. Locally, runQueries executes the two statements from
 * getQueries in order.
 */
package com.solrevex.operator.bigdata.runner;

public class MergeHiveTablesRunner extends BaseHiveSqlRunner {

	public static void main(String[] args) throws Exception {
		MergeHiveTablesRunner runner = new MergeHiveTablesRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHivePort("10000");
		runner.setUsername("");
		runner.setPassword("");
		runner.setSourceTable1("table1");
		runner.setSourceTable2("table2");
		runner.setDestTable("dest_table");
		runner.run();
	}


	private String sourceTable1;
	private String sourceTable2;
	private String destTable;
	/**
	 * @return the sourceTable1
	 */
	public String getSourceTable1() {
		return sourceTable1;
	}
	
	/**
	 * @param sourceTable1 the sourceTable1 to set
	 */
	public void setSourceTable1(String sourceTable1) {
		this.sourceTable1 = sourceTable1;
	}

	/**
	 * @return the sourceTable2
	 */
	public String getSourceTable2() {
		return sourceTable2;
	}

	/**
	 * @param sourceTable2 the sourceTable2 to set
	 */
	public void setSourceTable2(String sourceTable2) {
		this.sourceTable2 = sourceTable2;
	}

	/**
	 * @return the destTable
	 */
	public String getDestTable() {
		return destTable;
	}

	/**
	 * @param destTable the destTable to set
	 */
	public void setDestTable(String destTable) {
		this.destTable = destTable;
	}

	public Object run()  throws Exception {
		if(this.useRemote){
			return this.getWsService().runMergeHiveTables(this);
		}
		else {
			runQueries();
			return true;
		}
	}
	
	public String[] getQueries(){
		String[] query = new String[2];
			// The drop lets the following CREATE TABLE AS run even when the destination already
			// exists.
			query[0] = "DROP TABLE IF EXISTS " + destTable;
			// union all keeps duplicate rows. Hive needs the two sources to have matching columns,
			// and the subquery needs an alias, here merged.
			query[1] = "CREATE TABLE " + destTable + " AS select * from (select * from " + sourceTable1
					+ " union all select * from " + sourceTable2 + ") merged";
		return query;
	}
}
