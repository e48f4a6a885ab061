/*
 * Runs Mahout canopy clustering on HDFS text data, or hands the whole runner to the remote service
 * when useRemote is set. Locally, setupConfig derives the HDFS and job tracker addresses and the
 * full input and output paths. The output is then cleared, the input is converted to vectors and
 * clustered, and the clusters are read back as the result.
 */
package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.DisplayClustering;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.canopy.CanopyDriver;
import org.apache.mahout.clustering.conversion.InputDriver;
import org.apache.mahout.common.HadoopUtil;
import org.apache.mahout.common.distance.DistanceMeasure;

public class CanopyRunner extends BaseClustererRunner {

	public static void main(String[] args) throws Exception {
		CanopyRunner runner = new CanopyRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHdfsPort("9000");
		runner.setMapredPort("9001");
		runner.setInputPath("/user/hadoop-user/testdata");
		runner.setOutputPath("/user/hadoop-user/output");
		System.out.println(runner.run());
	}

	public CanopyRunner() {
		super();
	}

	@Override
	public Object run() throws Exception {
		if (this.useRemote) {
			return this.getWsService().runCanopyRunner(this);
		} else {

			this.setupConfig();
			// The converted vectors and the canopy results are both written below the output path,
			// so it is deleted first to clear what an earlier run left there.
			HadoopUtil.delete(config, this.fsOutputPath);
			this.run(this.config, this.fsInputPath, this.fsOutputPath,
					this.distanceMeasure.getDistanceObject(), this.t1, this.t2);

			return DisplayClustering.loadClustersWritable(this.config,
					this.fsOutputPath, this.runClustering, this.idIndex, 0);
		}
	}

	private void run(Configuration conf, Path input, Path output,
			DistanceMeasure measure, double t1, double t2) throws Exception {
		Path directoryContainingConvertedInput = new Path(output,
				this.DIRECTORY_CONTAINING_CONVERTED_INPUT);
		// Input lines become RandomAccessSparseVector records in output/data, which the canopy job
		// then reads. The true after t1 and t2 also assigns each point to a canopy.
		InputDriver.runJob(input, directoryContainingConvertedInput,
				"org.apache.mahout.math.RandomAccessSparseVector");
		CanopyDriver.run(conf, directoryContainingConvertedInput, output, measure,
				t1, t2, true, 0.0, false);

	}
}
