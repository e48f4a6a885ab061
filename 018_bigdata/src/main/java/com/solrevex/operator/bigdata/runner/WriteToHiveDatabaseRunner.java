/*
 * Loads a local delimited file into a Hive table: run() first copies the file into HDFS under
 * /temp, then calls runQueries. getQueries yields a drop, a create built from column metadata and
 * a load of the copied file. When no metadata was set, it infers names and types from the file's
 * first one or two lines and caches them in the metadata field. writeToHdfs must run before
 * getQueries, because hdfsFile is only set there; otherwise the LOAD statement contains the text
 * null.
 */
package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.UtilRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class will:
 * 0. write data to hdfs using WriteToHDFSRunner
 * 1. guess a table structure based on first line of data file
 * 2. issue a command to create a table in hive
 * 3. issue a command to move data from hdfs into hive table
 * 
 *
 */
public class WriteToHiveDatabaseRunner extends BaseHiveSqlRunner{
	private String tableName;
	private boolean firstLineWithColumnNames;
	private String hdfsFile;
	/**
	 * Used both for splitting the local file and in the table's FIELDS TERMINATED BY clause.
	 */
	private String fieldDelimiter =" "; //" " is default 
	private String[][] metadata;

    public boolean isFirstLineWithColumnNames() {
		return firstLineWithColumnNames;
	}

	public void setFirstLineWithColumnNames(boolean firstLineWithColumnNames) {
		this.firstLineWithColumnNames = firstLineWithColumnNames;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	

	public String[][] getMetadata() {
		return metadata;
	}

	public void setMetadata(String[][] metadata) {
		this.metadata = metadata;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	@Override
	public Object run() throws Exception { 
		
		//STEP1:write data to HDFS //hdfsFile
		writeToHdfs();
		
		//STEP2:format hiveSql quries
		runQueries();
		
		return true;
	}
	

	@Override
	public String[] getQueries() {
		
		String[] queries = new String[3];
		queries[0] = new StringBuilder("DROP TABLE IF EXISTS  ").append(tableName).toString();
		queries[1] =  new StringBuilder("CREATE TABLE ").append(tableName).append("(").toString();
        StringBuilder sb = new StringBuilder();
          

        try {
            // Inference errors, such as a header whose column count differs from the data row, are
            // rethrown unchecked because getQueries declares no exceptions.
            if(metadata==null) {  metadata = determineTableStructure(); }
        }catch(Exception e){
            throw new RuntimeException(new StringBuilder("Unhandled exception:").append(e.getMessage()).toString(),e);
        }
        
        // write column definitions
        
        boolean isFirst=true;
         for(int i=0;i< metadata.length;i++) {
            String[] column = metadata[i];
            if(!isFirst) { sb.append(",");} else isFirst=false;
            sb.append(column[0]).append(" ").append(column[1]);
            
        }
        
        queries[1] = new StringBuilder(queries[1]).append(sb.toString()).toString();
            
        // For table t with columns v1 and v2 of types A and B and delimiter ',', this yields
        // CREATE TABLE t(v1 A,v2 B) ROW FORMAT DELIMITED FIELDS TERMINATED BY ','.
        queries[1] = new StringBuilder(queries[1]).append(") ROW FORMAT DELIMITED FIELDS TERMINATED BY '")
        		.append(fieldDelimiter).append("'").toString();
        
        // Without LOCAL, Hive moves the HDFS file into the table's storage, and OVERWRITE replaces
        // the rows already in the table.
        queries[2] = new StringBuilder("LOAD DATA INPATH '").append(hdfsFile).append("' OVERWRITE INTO TABLE  ").append(tableName).toString();
		return queries;
 	}

	/**
	 * Types come from a single data row: the first line, or the second when the first holds column
	 * names. An empty file, or a header with no following line, leaves line null, and splitFields
	 * then throws NullPointerException.
	 */
	private String[][] determineTableStructure() throws IOException {
		String[][] metadata = null;
        final BufferedReader br = new BufferedReader(new FileReader(inputPath));
        try {
        String line = br.readLine();
        String[] fields = splitFields(line);
        metadata = new String[fields.length][2];
        if(firstLineWithColumnNames) {
            for( int i=0;i< fields.length;i++){
                metadata[i][0] = fields[i];
            }
            line = br.readLine();  //overwrite fields with next line
            String[] fields2 = splitFields(line);  //overwrite fields with next line
            if(fields.length!=fields2.length) throw new IOException("Quantity of column names <> data columns.");
            fields=fields2;
        } else {
            for( int i=0;i< fields.length;i++){
                metadata[i][0] = new StringBuilder("v").append(i+1).toString();
            }
        }
        for(int i=0;i< fields.length;i++){
            metadata[i][1] = UtilRunner.determineHiveTypeInString(fields[i]);
        }
		return metadata;
        } finally {
            br.close();
        }
	}

	private String[] splitFields(String line) {
		// A one-character delimiter is quoted, so characters such as | or . split literally;
		// longer delimiters are treated as regular expressions. split drops trailing empty fields,
		// so "a,b,," gives two columns.
		String regex = fieldDelimiter.length() == 1 ? java.util.regex.Pattern.quote(fieldDelimiter) : fieldDelimiter;
		return line.split(regex);
	}

	private void writeToHdfs() throws Exception {
		//STEP1:write data to HDFS
	   	hdfsFile = new StringBuilder("/temp/").append(UtilRunner.getFilename(inputPath)).toString();
    	WriteToHDFSRunner hdfsWriter = new WriteToHDFSRunner();
    	hdfsWriter.setHost(this.host);
    	hdfsWriter.setHdfsPort(this.hdfsPort);
    	hdfsWriter.setMapredPort(this.mapredPort);
    	hdfsWriter.setInputPath(this.inputPath);
    	hdfsWriter.setOutputPath(this.hdfsFile);
    	hdfsWriter.run();
	}
	
	
	
}
