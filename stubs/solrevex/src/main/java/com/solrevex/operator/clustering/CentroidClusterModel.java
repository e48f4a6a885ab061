// Stand-in for the SolreVex host core (not in this repository, served by no registry): a cluster model whose clusters have centroids over named dimensions: a centroid is the mean
// of the points assigned to it; apply() marks each example with its nearest centroid's cluster.
package com.solrevex.operator.clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.math.similarity.DistanceMeasure;

public class CentroidClusterModel extends ClusterModel {

	private static final long serialVersionUID = 1L;

	private final List<String> dimensions;
	private final DistanceMeasure measure;
	private final double[][] sums;
	private final int[] counts;
	private final double[][] centroids;

	public CentroidClusterModel(ExampleSet exampleSet, int k, Collection<String> dimensionNames, DistanceMeasure measure,
			boolean keepExampleSet, boolean addClusterAttribute) {
		super(exampleSet, k);
		this.dimensions = new ArrayList<>(dimensionNames);
		this.measure = measure;
		this.sums = new double[k][dimensions.size()];
		this.counts = new int[k];
		this.centroids = new double[k][dimensions.size()];
	}

	public void assignExample(int clusterIndex, double[] point) {
		for (int i = 0; i < point.length && i < dimensions.size(); i++) {
			sums[clusterIndex][i] += point[i];
		}
		counts[clusterIndex]++;
	}

	public void finishAssign() {
		for (int c = 0; c < counts.length; c++) {
			for (int i = 0; i < dimensions.size(); i++) {
				centroids[c][i] = counts[c] == 0 ? Double.NaN : sums[c][i] / counts[c];
			}
		}
	}

	public double[] getCentroidCoordinates(int clusterIndex) {
		return centroids[clusterIndex];
	}

	public List<String> getAttributeNames() {
		return dimensions;
	}

	public DistanceMeasure getDistanceMeasure() {
		return measure;
	}

	/** The examples with a special "cluster" attribute naming the nearest centroid's cluster (cluster_0 ...). */
	public ExampleSet apply(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		List<AttributeRole> roles = new ArrayList<>();
		for (java.util.Iterator<AttributeRole> it = exampleSet.getAttributes().allAttributeRoles(); it.hasNext();) {
			AttributeRole role = it.next();
			attributes.add(role.getAttribute().clone());
			roles.add(role);
		}
		Attribute cluster = AttributeFactory.createAttribute(Attributes.CLUSTER_NAME, Ontology.NOMINAL);
		attributes.add(cluster);
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (Example example : exampleSet) {
			double[] values = new double[attributes.size()];
			double[] point = new double[dimensions.size()];
			for (int i = 0; i < roles.size(); i++) {
				values[i] = example.getValue(roles.get(i).getAttribute());
			}
			for (int d = 0; d < dimensions.size(); d++) {
				point[d] = example.getValue(exampleSet.getAttributes().get(dimensions.get(d)));
			}
			int best = 0;
			for (int c = 1; c < centroids.length; c++) {
				if (measure.calculateDistance(point, centroids[c]) < measure.calculateDistance(point, centroids[best])) {
					best = c;
				}
			}
			values[values.length - 1] = cluster.getMapping().mapString("cluster_" + best);
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		Attributes result = new Attributes();
		for (int i = 0; i < roles.size(); i++) {
			AttributeRole role = roles.get(i);
			if (role.isSpecial()) {
				result.setSpecialAttribute(attributes.get(i), role.getSpecialName());
			} else {
				result.addRegular(attributes.get(i));
			}
		}
		result.setSpecialAttribute(cluster, Attributes.CLUSTER_NAME);
		return new SimpleExampleSet(table, result);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Centroid cluster model: " + centroids.length + " clusters over " + dimensions);
		for (int c = 0; c < centroids.length; c++) {
			text.append("\ncluster_").append(c).append(":");
			for (double value : centroids[c]) {
				text.append(' ').append(Math.round(value * 1000) / 1000.0);
			}
		}
		return text.toString();
	}
}
