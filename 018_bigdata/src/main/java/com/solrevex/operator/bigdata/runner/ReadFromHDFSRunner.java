package com.solrevex.operator.bigdata.runner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Copies a file or directory from HDFS to the local file system, and deletes the HDFS copy
 * afterwards when delSource is set.
 */
public class ReadFromHDFSRunner extends BaseRunner {
	private Configuration conf = new Configuration();
	private FileSystem dfs;
	private boolean delSource = false;

	public ReadFromHDFSRunner() throws Exception {

	}

	public static void main(String[] args) throws Exception {
		ReadFromHDFSRunner runner = new ReadFromHDFSRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.128");
		runner.setHdfsPort("9000");
		runner.setMapredPort("9001");
		runner.setInputPath("/testdata3");
		runner.setOutputPath(args.length > 1 ? args[1] : "c:/temp/synthetic_control.data");
		runner.run();
	}

	/**
	 * @return the delSource
	 */
	public boolean isDelSource() {
		return delSource;
	}

	/**
	 * @param delSource
	 *            the delSource to set
	 */
	public void setDelSource(boolean delSource) {
		this.delSource = delSource;
	}

	public Object run() throws Exception {
		Configuration conf = new Configuration();
		conf.addResource(new Path("/conf/core-site.xml"));
		conf.addResource(new Path("/conf/hdfs-site.xml"));
		String root = "hdfs://" + this.host + ":" + this.hdfsPort;
		conf.set("fs.default.name", root);
		FileSystem dfs = FileSystem.get(conf);
		String dirName = root + this.inputPath;
		org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dirName);
		conf.set("fs.default.name", root);
		try {
			// outputPath is a local path. The file system is closed even when the copy fails.
			dfs.copyToLocalFile(this.delSource, path, new org.apache.hadoop.fs.Path(
					this.outputPath));
		} finally {
			dfs.close();
		}
		return true;
	}

}
