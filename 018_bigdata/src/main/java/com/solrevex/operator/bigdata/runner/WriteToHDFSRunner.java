/*
 * Copies one local file into HDFS at host:hdfsPort plus outputPath, replaces whatever was already
 * at the target, and closes the file system afterwards; main runs it with defaults or with the
 * first two arguments.
 */
package com.solrevex.operator.bigdata.runner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * This class copies a local file to into HDFS.
 *
 */
public class WriteToHDFSRunner extends BaseRunner{

	private Configuration conf = new Configuration();
    private FileSystem dfs ;
    
    public static void main ( String args[] ) throws Exception {
    	WriteToHDFSRunner runner = new WriteToHDFSRunner();
    	runner.setHost(args.length > 0 ? args[0] : "192.168.13.128");
    	runner.setHdfsPort("9000");
    	runner.setMapredPort("9001");
    	runner.setInputPath(args.length > 1 ? args[1] : "c:/temp/synthetic_control.data");
    	runner.setOutputPath("/testdata3");
    	runner.run();
    }
    


	@Override
	public Object run() throws Exception { 
		Configuration conf = new Configuration();
        conf.addResource(new Path("/conf/core-site.xml"));
        conf.addResource(new Path("/conf/hdfs-site.xml"));
        String root = new StringBuilder("hdfs://").append(host).append(":").append(hdfsPort).toString();
        conf.set("fs.default.name",root );
        FileSystem dfs = FileSystem.get( conf );
        String dirName = new StringBuilder(root).append(outputPath).toString();
       
        //Delete the target if it exists, otherwise create it as a directory
        Path path = new Path(dirName);
        // An existing target is removed, so the copy lands at that exact path; a missing one
        // becomes a directory, so the file is placed inside it under its own name.
        if ( dfs.exists( path ))  {  dfs.delete( path);  }
        else {dfs.mkdirs( path ); }
       
        try {
            dfs.copyFromLocalFile(new Path(inputPath), path);
        } finally {
            // Closed in finally so a failed copy still releases the client.
            dfs.close();
        }
        return true;
	}
	
}
