// Stand-in for the SolreVex host core (not in this repository, served by no registry): points with values, searched by distance.
package com.solrevex.tools.math.container;

import java.util.Collection;

import com.solrevex.tools.container.Tupel;

public interface GeometricDataCollection<T> {

	void add(double[] values, T storeValue);

	/** The k nearest points' distances and values, nearest first; a stored point equal to the query counts. */
	Collection<Tupel<Double, T>> getNearestValueDistances(int k, double[] values);
}
