package com.solrevex.operator.bigdata.runner.helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * this class holds the results of clustering, a list of clusters and the a list mapping
 * vectorIds to cluster ids
 *
 * 
 */
public class ClusteringResult implements Serializable{
	private static final long serialVersionUID = 42342314231L;
	private ArrayList <Clusterz> clusters = new ArrayList<Clusterz>();
	private HashMap<Integer, Integer> clusterAssignments = new HashMap<Integer, Integer>();   // maps To vector.assign(recordId), clusterId

	// need to mapping from cluterId to 0,1,...
	private ArrayList<Integer> clusterIds = new ArrayList<Integer>(); //list of unique clusterIds
	private ArrayList<Integer> clusterIdIndexes = new ArrayList<Integer>(); //index assigned to each clusterId
	
	/**
	 * 
	 * Records cluster assignment.
	 * Generates clusterIdIndex of ints starting from 0
	 * @param id
	 * @param clusterId
	 */
	public void addClusterAssignment(Integer id, Integer clusterId) {
		if (!clusterIds.contains(clusterId)) {
			int insertPos = -Collections.binarySearch(clusterIds, clusterId) - 1;
			clusterIds.add(insertPos, clusterId);
			clusterIdIndexes.add(insertPos, clusterIds.size()-1);
		}
		// next retrieve the index of the cluster
		int clusterIdIndex=clusterIds.indexOf(clusterId);
		clusterAssignments.put(id,clusterIdIndexes.get(clusterIdIndex));
	}

	public ArrayList<Clusterz> getClusters() {
		return clusters;
	}

	public void setClusters(ArrayList<Clusterz> newClusters) {
		this.clusters=newClusters;
	}

	public HashMap<Integer, Integer> getClusterAssignments() {
		return clusterAssignments;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Clusterz cr: clusters) {
			for (Object d: cr.getCenter()) {
				sb.append(d);
				sb.append(",");
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
