package com.solrevex.operator.bigdata.runner.helpers;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.WeightedVectorWritable;
import org.apache.mahout.clustering.iterator.ClusterWritable;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirIterable;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirValueIterable;

/**
 * Reads what a Mahout clustering driver wrote under its output path into a ClusteringResult: the
 * final clusters, and with runClustering the cluster of each point (keyed by the point's value at
 * idIndex).
 */
public class DisplayClustering {

	/**
	 * @param k the number of clusters asked for (0 when canopy chose it); the result holds the
	 *            clusters found
	 */
	public static ClusteringResult loadClustersWritable(Configuration conf, Path output, boolean runClustering,
			int idIndex, int k) throws IOException {
		ArrayList<Cluster> clusters = new ArrayList<Cluster>();
		for (ClusterWritable value : new SequenceFileDirValueIterable<ClusterWritable>(
				new Path(output, "clusters-*-final/part-*"), PathType.GLOB, conf)) {
			clusters.add(value.getValue());
		}
		ArrayList<ArrayList<Cluster>> clustersList = new ArrayList<ArrayList<Cluster>>();
		clustersList.add(clusters);
		ClusteringResult result = new ClusteringResult();
		result.setClusters(UtilRunner.convert(clustersList));
		if (runClustering) {
			for (Pair<IntWritable, WeightedVectorWritable> point : new SequenceFileDirIterable<IntWritable, WeightedVectorWritable>(
					new Path(output, "clusteredPoints/part-*"), PathType.GLOB, conf)) {
				result.addClusterAssignment((int) point.getSecond().getVector().get(idIndex), point.getFirst().get());
			}
		}
		return result;
	}
}
