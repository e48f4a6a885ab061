package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.DisplayClustering;

import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.canopy.CanopyDriver;
import org.apache.mahout.clustering.conversion.InputDriver;
import org.apache.mahout.clustering.kmeans.KMeansDriver;
import org.apache.mahout.clustering.kmeans.RandomSeedGenerator;
import org.apache.mahout.common.HadoopUtil;
import org.apache.mahout.common.distance.DistanceMeasure;

/**
 * Mahout k-means on the text files under inputPath (one point a line, values separated by
 * spaces): initial clusters from k random seeds or from canopy clustering (t1, t2).
 */
public class KMeansRunner extends BaseClustererRunner {

	private double convergenceDelta = 0.5;

	public double getConvergenceDelta() {
		return convergenceDelta;
	}

	public void setConvergenceDelta(double convergenceDelta) {
		this.convergenceDelta = convergenceDelta;
	}

	@Override
	public Object run() throws Exception {
		if (this.useRemote) {
			return this.getWsService().runKMeansRunner(this);
		}
		this.setupConfig();
		HadoopUtil.delete(config, this.fsOutputPath);
		DistanceMeasure measure = this.distanceMeasure.getDistanceObject();
		Path data = new Path(fsOutputPath, DIRECTORY_CONTAINING_CONVERTED_INPUT);
		InputDriver.runJob(fsInputPath, data, "org.apache.mahout.math.RandomAccessSparseVector");
		Path clustersIn;
		if (initializeWithCanopy) {
			Path canopies = new Path(fsOutputPath, "canopies");
			CanopyDriver.run(config, data, canopies, measure, t1, t2, false, 0.0, false);
			clustersIn = new Path(canopies, "clusters-0-final");
		} else {
			// the seeds stay out of clusters-0, where the k-means driver writes its prior clusters
			clustersIn = RandomSeedGenerator.buildRandom(config, data, new Path(fsOutputPath, "random-seeds"), k, measure);
		}
		KMeansDriver.run(config, data, clustersIn, fsOutputPath, measure, convergenceDelta, maxRuns, true, 0.0, false);
		return DisplayClustering.loadClustersWritable(config, fsOutputPath, runClustering, idIndex,
				initializeWithCanopy ? 0 : k);
	}
}
