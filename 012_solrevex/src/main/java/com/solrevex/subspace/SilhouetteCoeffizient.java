package com.solrevex.subspace;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.math.similarity.DistanceMeasure;
import com.solrevex.tools.math.similarity.numerical.EuclideanDistance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SilhouetteCoeffizient implements Serializable {

	private static final long serialVersionUID = 1574317309576222124L;

	private final List<MinimalDescription> mds;
	private final DistanceMeasure distance;
	private final Map<MinimalDescription, List<Double>> coeffizient;

	public SilhouetteCoeffizient(List<MinimalDescription> mds) {
		this(mds, new EuclideanDistance());
	}

	public SilhouetteCoeffizient(List<MinimalDescription> mds,
			DistanceMeasure distance) {
		this.mds = mds;
		this.distance = distance;

		this.coeffizient = new HashMap<MinimalDescription, List<Double>>();
	}

	/**
	 * Every example is grouped under its MD, and each example's silhouette is stored in that MD's
	 * list. Entries from an earlier run are discarded.
	 */
	public void calculate(ExampleSet exampleSet) {
		Map<MinimalDescription, Set<Example>> assignments = this
				.getAssignments(exampleSet);

		this.coeffizient.clear();

		for (MinimalDescription md1 : assignments.keySet()) {
			if (md1 == null)
				continue;

			this.coeffizient.put(md1, new ArrayList<Double>());

			for (Example example : assignments.get(md1)) {

				// average distance to the unassigned examples as start value
				double min = averageDistance(example, assignments.get(null));

				// finding closest MD Distance
				for (MinimalDescription md2 : getDifference(md1, mds)) {
					double outerAvgDistance = averageDistance(example,
							assignments.get(md2));

					if (outerAvgDistance < min) {
						min = outerAvgDistance;
					}
				}

				// calculation silhouette for example
				// the example itself is not counted in its own group's average
				Set<Example> own = assignments.get(md1);
				double a = own.size() > 1 ? averageDistance(example, own)
						* own.size() / (own.size() - 1) : 0;
				double b = min;
				// This gives a value in [-1, 1]. For example, a = 2 and b = 4 gives (4 - 2) / 4 =
				// 0.5, so the example sits closer to its own MD.
				// A single example in its MD scores 0; no other group (b infinite) gives 1.
				double exampleSilhouette = own.size() == 1 ? 0
						: a < b ? 1 - a / b : b / a - 1;

				this.coeffizient.get(md1).add(exampleSilhouette);
			}
		}
	}

	/**
	 * This is the mean of the per-example values. Only an MD that received examples in the last
	 * calculate run has them; any other gives -2, the "unknown" marker of MinimalDescription.
	 */
	public double getSilhouette(MinimalDescription md) {
		if (!this.coeffizient.containsKey(md))
			return -2.0d;

		double sum = 0;

		for (double silhouette : this.coeffizient.get(md)) {
			sum += silhouette;
		}

		return sum / this.coeffizient.get(md).size();
	}

	/**
	 * This is an unweighted mean over MDs, not over examples. One MD with one example at 1.0 and
	 * one with 99 examples at 0.0 average to 0.5.
	 */
	public double getAvgSilhouette() {
		double sum = 0;

		for (MinimalDescription md : this.coeffizient.keySet()) {
			if (md == null)
				continue;

			sum += this.getSilhouette(md);
		}

		return sum / this.coeffizient.keySet().size();
	}

	/**
	 * An example goes to the first MD in list order that contains it. Examples no MD contains are
	 * collected under the null key, which HashMap permits.
	 */
	private Map<MinimalDescription, Set<Example>> getAssignments(
			ExampleSet exampleSet) {
		Map<MinimalDescription, Set<Example>> result = new HashMap<MinimalDescription, Set<Example>>();

		for (Example example : exampleSet) {

			MinimalDescription md = this.getMinimalDescription(example);

			if (md != null) {
				if (!result.containsKey(md))
					result.put(md, new HashSet<Example>());

				result.get(md).add(example);
			} else {
				if (!result.containsKey(null))
					result.put(null, new HashSet<Example>());

				result.get(null).add(example);
			}
		}

		return result;
	}

	/**
	 * A group without examples (no MD got them, or every example is covered) is infinitely far
	 * away, so it never becomes the closest other group.
	 */
	private double averageDistance(Example example, Set<Example> examples) {
		if (examples == null)
			return Double.POSITIVE_INFINITY;

		double sum = 0;

		for (Example other : examples) {
			sum += this.distance(example, other);
		}

		return sum / examples.size();
	}

	/**
	 * All distances use only the attributes of the first MD's subspace, so mds must be non-empty.
	 * The attribute is looked up through e1 and reused for e2.
	 */
	private double distance(Example e1, Example e2) {
		Subspace subspace = mds.get(0).getSubspace();
		double[] values1 = new double[subspace.size()];
		double[] values2 = new double[subspace.size()];

		int i = 0;
		for (String attributeName : subspace.getAttributeNames()) {
			Attribute attribute = e1.getAttributes().get(attributeName);

			values1[i] = e1.getNumericalValue(attribute);
			values2[i] = e2.getNumericalValue(attribute);
			i++;
		}

		return this.distance.calculateDistance(values1, values2);
	}

	private MinimalDescription getMinimalDescription(Example example) {
		for (MinimalDescription md : this.mds) {
			if (md.contains(example))
				return md;
		}

		return null;
	}

	/**
	 * List.remove(Object) drops only the first equal entry.
	 */
	private List<MinimalDescription> getDifference(MinimalDescription md,
			List<MinimalDescription> mds) {
		List<MinimalDescription> result = new ArrayList<MinimalDescription>(
				mds);
		result.remove(md);

		return result;
	}
}
