// Stand-in for the SolreVex host core (not in this repository, served by no registry): one measure of a model's performance: its mean over the values added, their deviation, and a fitness
// where more is better.
package com.solrevex.operator.performance;

import java.io.Serializable;

public abstract class PerformanceCriterion implements Comparable<PerformanceCriterion>, Serializable {

	private static final long serialVersionUID = 1L;

	private double sum;
	private double squares;
	private int count;

	public abstract String getName();

	/** Adds one measured value (e.g. of a fold). */
	public void addValue(double value) {
		sum += value;
		squares += value * value;
		count++;
	}

	public double getAverage() {
		return count == 0 ? Double.NaN : sum / count;
	}

	public double getVariance() {
		return count < 2 ? 0 : Math.max(0, (squares - sum * sum / count) / (count - 1));
	}

	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}

	/** The average; a criterion where less is better gives its negative. */
	public double getFitness() {
		return getAverage();
	}

	/** 1 when this one is fitter, -1 when less fit, 0 when equal. */
	@Override
	public int compareTo(PerformanceCriterion other) {
		return Double.compare(getFitness(), other.getFitness());
	}

	@Override
	public String toString() {
		return getName() + ": " + getAverage() + " +/- " + getStandardDeviation();
	}
}
