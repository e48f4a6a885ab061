/*
 * Scores a set of intervals over one numerical attribute by weighted variance. Each example goes
 * to the first interval found whose contains accepts its value, and each interval collects its
 * values in a Statistic. The result is the sum of count times population variance over all
 * intervals, so tighter intervals give lower sums.
 */
package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.subspace.NumericalInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VOptimalDiscretization {

	public double computeVarianceSum(Attribute attribute, ExampleSet exampleSet, Collection<NumericalInterval> intervals) {

		if (!attribute.isNumerical())
			throw new IllegalArgumentException("No numerical attribute");

		// Compute Variance of each interval
		Map<NumericalInterval, Statistic> statistics = new HashMap<NumericalInterval, Statistic>();
		// Intervals whose attribute name differs from the attribute are skipped with a warning and
		// take no part in the sum.
		for (NumericalInterval interval : intervals) {
			if (interval.getAttributeName().equals(attribute.getName())) {
				statistics.put(interval, new Statistic());
			} else {
				System.err.println("Warning - interval passed for wrong attribute");
			}
		}
		// Examples whose value lies in no interval are skipped and add nothing to any count.
		for (Example example : exampleSet) {
			double value = example.getNumericalValue(attribute);
			NumericalInterval interval = getInterval(value, statistics.keySet());
			if (interval == null) {
				System.err.println("Warning - no interval found, skipping this example");
				continue;
			}
			Statistic statistic = statistics.get(interval);
			statistic.add(value);
		}

		// Aggregate variance sum
		double sum = 0;
		for (Statistic statistic : statistics.values()) {
			// Example: values 1 and 3 have variance 1 and add 2 × 1 = 2.
			sum = sum + statistic.size() * statistic.getVariance();
		}

		return sum;
	}

	private NumericalInterval getInterval(double value, Collection<NumericalInterval> intervals) {
		for (NumericalInterval interval : intervals) {
			if (interval.contains(value)) {
				return interval;
			}
		}
		return null;
	}

	private static class Statistic {
		private Collection<Double> values = new ArrayList<Double>();

		public void add(double value) {
			values.add(value);
		}

		/**
		 * Population variance, dividing by n; zero when there are fewer than two values.
		 */
		public double getVariance() {
			if (values.size() <= 1)
				return 0;
			double sum = 0;
			for (double value : values) {
				sum = sum + value;
			}
			double avg = sum / values.size();
			sum = 0;
			for (double value : values) {
				sum = sum + Math.pow(value - avg, 2);
			}
			return sum / values.size();
		}

		public int size() {
			return values.size();
		}

		@Override
		public String toString() {
			return "<" + size() + "," + getVariance() + ">";
		}
	}
}
