// Stand-in for the SolreVex host core (not in this repository, served by no registry): the k-d tree of the host, cut down to the smallest
// flow its callers need: it keeps the points in a list and answers nearest-neighbour queries by a full scan.
package com.solrevex.tools.math.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.tools.container.Tupel;
import com.solrevex.tools.math.similarity.DistanceMeasure;

public class KDTree<T> implements GeometricDataCollection<T> {

	private final int dimensions;
	private final DistanceMeasure distance;
	private final List<double[]> points = new ArrayList<>();
	private final List<T> values = new ArrayList<>();

	public KDTree(int dimensions, DistanceMeasure distance) {
		this.dimensions = dimensions;
		this.distance = distance;
	}

	@Override
	public void add(double[] point, T storeValue) {
		if (point.length != dimensions) {
			throw new IllegalArgumentException("Point has " + point.length + " dimensions, not " + dimensions);
		}
		points.add(point.clone());
		values.add(storeValue);
	}

	@Override
	public LinkedList<Tupel<Double, T>> getNearestValueDistances(int k, double[] point) {
		List<Tupel<Double, T>> all = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			all.add(new Tupel<>(distance.calculateDistance(points.get(i), point), values.get(i)));
		}
		Collections.sort(all);
		return new LinkedList<>(all.subList(0, Math.min(k, all.size())));
	}

	public int size() {
		return points.size();
	}
}
