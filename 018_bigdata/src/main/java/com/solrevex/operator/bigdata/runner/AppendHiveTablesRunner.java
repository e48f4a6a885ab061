package com.solrevex.operator.bigdata.runner;

public class AppendHiveTablesRunner extends BaseHiveSqlRunner {
	public static void main(String[] args) throws Exception {
		AppendHiveTablesRunner runner = new AppendHiveTablesRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHivePort("10000");
		runner.setUsername("");
		runner.setPassword("");
		runner.setSourceTable1("table1");
		runner.setDestTable("dest_table");
		runner.run();
	}


	private String sourceTable1;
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
			return this.getWsService().runAppendHiveTables(this);
		}
		else {
			runQueries();
			return true;
		}
	}
	
	// a source that is already a select statement is used as is
	private String getSelectStatement(String table){
		String stmt = "select ";
		if(table.toLowerCase().startsWith(stmt)) return "";	
		return "select * from ";
	}

	public String[] getQueries(){
		String[] query = new String[1];
			query[0] = "insert into table " + destTable + 
					"  " + getSelectStatement(sourceTable1) + sourceTable1;
		return query;
	}
}
