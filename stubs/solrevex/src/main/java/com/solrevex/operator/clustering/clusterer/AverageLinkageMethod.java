// Stand-in for the SolreVex host core (not in this repository, served by no registry): average linkage: the distance of two clusters is
// the mean distance of their members; each step merges the closest two of the clusters in the caller's map.
package com.solrevex.operator.clustering.clusterer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.operator.clustering.HierarchicalClusterNode;

public class AverageLinkageMethod {

	private final DistanceMatrix matrix;
	private final Map<Integer, List<Integer>> members = new HashMap<>();

	/** clusterIds[i]: the cluster of matrix row i. */
	public AverageLinkageMethod(DistanceMatrix matrix, int[] clusterIds) {
		this.matrix = matrix;
		for (int i = 0; i < clusterIds.length; i++) {
			members.computeIfAbsent(clusterIds[i], id -> new ArrayList<>()).add(i);
		}
	}

	/** The closest pair of the clusters in the map (lower ids first on ties); they become the cluster newClusterId. */
	public Agglomeration getNextAgglomeration(int newClusterId, Map<Integer, HierarchicalClusterNode> clusters) {
		List<Integer> ids = new ArrayList<>(clusters.keySet());
		ids.sort(null);
		int best1 = -1, best2 = -1;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (int a = 0; a < ids.size(); a++) {
			for (int b = a + 1; b < ids.size(); b++) {
				double distance = averageDistance(members.get(ids.get(a)), members.get(ids.get(b)));
				if (best1 < 0 || distance < bestDistance) {
					bestDistance = distance;
					best1 = ids.get(a);
					best2 = ids.get(b);
				}
			}
		}
		List<Integer> merged = new ArrayList<>(members.get(best1));
		merged.addAll(members.get(best2));
		members.put(newClusterId, merged);
		return new Agglomeration(best1, best2, bestDistance);
	}

	private double averageDistance(List<Integer> cluster1, List<Integer> cluster2) {
		double sum = 0;
		for (int i : cluster1) {
			for (int j : cluster2) {
				sum += matrix.get(i, j);
			}
		}
		return sum / (cluster1.size() * cluster2.size());
	}
}
