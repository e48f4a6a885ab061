/*
 * Compares a labelled example set with a set of cluster descriptions by counting pairs of
 * examples, then derives the Rand and Jaccard indices from those counts. The constructor fills all
 * four counters at once, so the getters and index methods only read finished values.
 */
package com.solrevex.operator.preprocessing.statistics;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;

public class ContingencyTable {

	/**
	 * Counts pairs whose labels differ and whose clusters differ; f11, f10 and f01 likewise encode
	 * same-label and same-cluster, in that order.
	 */
	private int f00 = 0;

	private int f11 = 0;

	private int f10 = 0;

	private int f01 = 0;

	public ContingencyTable(ExampleSet exampleSet,
			MinimalDescriptionCollection descriptions) {
		Attribute label = exampleSet.getAttributes().getLabel();
		if (label == null) {
			throw new IllegalArgumentException(
					"ExampleSet has no label set - can not comput contingency table");
		}

		// Visits every ordered pair, including each example paired with itself, so n examples give
		// n*n counts; for 10 examples the Rand denominator is 100.
		for (Example e1 : exampleSet) {
			for (Example e2 : exampleSet) {
				boolean sameLabel = sameLabel(e1, e2);
				boolean sameCluster = sameCluster(e1, e2, descriptions);

				if (sameLabel && sameCluster) {
					f11++;
				} else if (sameLabel && !sameCluster) {
					f10++;
				} else if (!sameLabel && sameCluster) {
					f01++;
				} else {
					f00++;
				}
			}
		}
	}

	public double getJaccardIndex() {
		return (double) f11 / (f01 + f10 + f11);
	}

	public double getRandIndex() {
		return (double) (f11 + f00) / (f00 + f10 + f01 + f11);
	}

	public boolean sameLabel(Example e1, Example e2) {
		return (e1.getLabel() == e2.getLabel());
	}

	public boolean sameCluster(Example e1, Example e2,
			MinimalDescriptionCollection descriptions) {
		// The first description that contains either example decides the answer. An example found
		// in no description is never in the same cluster as anything, not even itself.
		for (MinimalDescription description : descriptions.getObjects()) {
			boolean e1Contained = description.contains(e1);
			boolean e2Contained = description.contains(e2);

			if (e1Contained && !e2Contained)
				return false;
			if (e2Contained && !e1Contained)
				return false;
			if (e1Contained && e2Contained)
				return true;
		}

		return false;
	}

	public int getf00() {
		return f00;
	}

	public int getf11() {
		return f11;
	}

	public int getf10() {
		return f10;
	}

	public int getf01() {
		return f01;
	}
}
