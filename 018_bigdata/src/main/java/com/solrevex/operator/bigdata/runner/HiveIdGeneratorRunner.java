/*
 * Builds a new Hive table that copies a source table or select statement and adds a leading id
 * column computed by idGeneratorFunction. run hands the runner to the remote service when
 * useRemote is set. Otherwise runQueries executes the two statements from getQueries in order:
 * drop the destination, then create it from the select.
 */
package com.solrevex.operator.bigdata.runner;

public class HiveIdGeneratorRunner extends BaseHiveSqlRunner {
	/**
	 * @return the idAttributeName
	 */
	public String getIdAttributeName() {
		return idAttributeName;
	}


	/**
	 * @param idAttributeName the idAttributeName to set
	 */
	public void setIdAttributeName(String idAttributeName) {
		this.idAttributeName = idAttributeName;
	}


	/**
	 * @return the idGeneratorFunction
	 */
	public String getIdGeneratorFunction() {
		return idGeneratorFunction;
	}


	/**
	 * @param idGeneratorFunction the idGeneratorFunction to set
	 */
	public void setIdGeneratorFunction(String idGeneratorFunction) {
		this.idGeneratorFunction = idGeneratorFunction;
	}


	private String sourceTable;
	private String destTable;
	private String idAttributeName = "id";
	/**
	 * Default expression that fills the id column; it is pasted into the SQL unchanged.
	 */
	private String idGeneratorFunction = "row_number(v1,v2,v3)";
	public static void main(String[] args) throws Exception {
		HiveIdGeneratorRunner runner = new HiveIdGeneratorRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHivePort("10000");
		runner.setUsername("");
		runner.setPassword("");
		runner.setSourceTable("table1");
		runner.setDestTable("dest_table");
		runner.run();
	}
	
	/**
	 * @return the sourceTable
	 */
	public String getSourceTable() {
		return sourceTable;
	}
	
	/**
	 * @param sourceTable the sourceTable to set
	 */
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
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
			return this.getWsService().runHiveIdGenerator(this);
		}
		else {
			runQueries();
			return true;
		}
	}
	
	
	public String[] getQueries(){
		String[] query = new String[2];
			// An empty name falls back to "id". The field itself is changed, so later calls keep
			// that name.
			if(this.idAttributeName.equals("")) idAttributeName = "id";
			String id = idGeneratorFunction +
				" as " + idAttributeName;
			String newQuery;
			if(!(sourceTable.toLowerCase().startsWith("select")))
				newQuery = "select " + id + ", * from " + sourceTable;
			else newQuery =	"select " + id + "," + sourceTable.substring("select".length());
			// Dropping first lets the CREATE TABLE AS succeed when the destination already exists.
			// The new table stores fields separated by a space and rows separated by newlines.
			query[0] = "DROP TABLE IF EXISTS " + destTable;
			query[1] = "CREATE TABLE " + destTable + " ROW FORMAT DELIMITED FIELDS TERMINATED BY ' ' LINES TERMINATED BY '\n'" + " AS " + newQuery;
		return query;
	}
}
