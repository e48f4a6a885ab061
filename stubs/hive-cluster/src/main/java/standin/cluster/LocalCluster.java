// Stand-in for the Hadoop 1 cluster with HiveServer1 that 018_bigdata's master node runs (not to be had here): in one
// JVM on 127.0.0.1, a mini HDFS (name node on port 9000), a mini job tracker (9001) with one task tracker, and
// HiveServer1 (10000) with an embedded Derby metastore and the warehouse /user/hive/warehouse on that HDFS. The
// row_number/sequence function classes are on its classpath (Hive's "add jar" fails on Java 17).
package standin.cluster;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.service.HiveServer;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MiniMRCluster;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportFactory;

public class LocalCluster {

	public static final String FS = "hdfs://127.0.0.1:9000";

	private static final String NO_SHARED_FS = "fs.hdfs.impl.disable.cache";

	private MiniDFSCluster dfs;
	private MiniMRCluster mr;
	private TServer hive;

	/** Starts all three in dir (made when missing); returns when they answer. */
	public LocalCluster start(File dir) throws Exception {
		dir.mkdirs();
		System.setProperty("hadoop.log.dir", new File(dir, "logs").getAbsolutePath());
		System.setProperty("test.build.data", new File(dir, "dfs").getAbsolutePath());
		// the servers keep FileSystem objects of their own: a client in this JVM closing its own (the runners
		// do) must not close theirs
		Configuration conf = new Configuration();
		conf.setBoolean(NO_SHARED_FS, true);
		for (String key : new String[] { "dfs.http.address", "dfs.datanode.address", "dfs.datanode.http.address",
				"dfs.datanode.ipc.address", "dfs.secondary.http.address" }) {
			conf.set(key, "127.0.0.1:0");
		}
		dfs = new MiniDFSCluster(9000, conf, 1, true, true, null, null);
		FileSystem fs = FileSystem.get(new java.net.URI(FS), conf);
		for (String folder : new String[] { "/tmp", "/user/hive/warehouse", "/temp" }) {
			fs.mkdirs(new Path(folder));
			fs.setPermission(new Path(folder), new FsPermission((short) 0777));
		}
		JobConf jobConf = new JobConf();
		jobConf.setBoolean(NO_SHARED_FS, true);
		jobConf.set("mapred.task.tracker.http.address", "127.0.0.1:0");
		jobConf.set("mapred.job.tracker.http.address", "127.0.0.1:0");
		jobConf.set("mapred.task.tracker.report.address", "127.0.0.1:0");
		mr = new MiniMRCluster(9001, 0, 1, FS, 1, null, null, null, jobConf);

		// DataNucleus 2.0 reads Java "17" as older than 1.5 and fails; it must see an 1.x version
		System.setProperty("java.version", "1.8.0");
		System.setProperty("fs.default.name", FS);
		System.setProperty("mapred.job.tracker", "127.0.0.1:9001");
		System.setProperty("hive.metastore.warehouse.dir", "/user/hive/warehouse");
		System.setProperty("javax.jdo.option.ConnectionURL",
				"jdbc:derby:;databaseName=" + new File(dir, "metastore_db").getAbsolutePath() + ";create=true");
		System.setProperty("hive.exec.scratchdir", "/tmp/hive-scratch");
		System.setProperty("hive.exec.local.scratchdir", new File(dir, "hive-local").getAbsolutePath());
		System.setProperty("hive.querylog.location", new File(dir, "hive-log").getAbsolutePath());
		System.setProperty("derby.system.home", dir.getAbsolutePath());
		HiveConf hiveConf = new HiveConf(HiveServer.HiveServerHandler.class);
		hiveConf.setBoolean(NO_SHARED_FS, true);
		TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 10000));
		hive = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
				.processorFactory(new HiveServer.ThriftHiveProcessorFactory(null, hiveConf))
				.transportFactory(new TTransportFactory()).protocolFactory(new TBinaryProtocol.Factory()));
		Thread serve = new Thread(hive::serve, "hiveserver");
		serve.setDaemon(true);
		serve.start();
		return this;
	}

	public void stop() {
		if (hive != null) {
			hive.stop();
		}
		if (mr != null) {
			mr.shutdown();
		}
		if (dfs != null) {
			dfs.shutdown();
		}
	}

	/** java standin.cluster.LocalCluster [DIR]: starts the cluster and runs until stopped (Ctrl-C). */
	public static void main(String[] args) throws Exception {
		LocalCluster cluster = new LocalCluster().start(new File(args.length > 0 ? args[0] : "target/local-cluster"));
		Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
		System.out.println("HDFS " + FS + ", job tracker 127.0.0.1:9001, HiveServer1 127.0.0.1:10000 running.");
		Thread.currentThread().join();
	}
}
