// Stand-in for the SolreVex host core (not in this repository, served by no registry): a result value that can be averaged over several runs
// (mean and variance of the values taken in).
package com.solrevex.tools.math;

import java.io.Serializable;

public abstract class Averagable implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private double meanSum = 0;
	private double meanSquaredSum = 0;
	private int averageCount = 0;

	public abstract String getName();

	/** The value of this single run. */
	public abstract double getMikroAverage();

	/** The mean over the runs taken in, or the value itself when none were. */
	public double getAverage() {
		return averageCount == 0 ? getMikroAverage() : meanSum / averageCount;
	}

	public double getVariance() {
		if (averageCount == 0) {
			return Double.NaN;
		}
		double mean = getAverage();
		return Math.max(0, meanSquaredSum / averageCount - mean * mean);
	}

	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}

	/** Takes the average of the other into the mean of this one. */
	public void buildAverage(Averagable other) {
		if (averageCount == 0) {
			takeIn(getMikroAverage());
		}
		takeIn(other.getAverage());
	}

	private void takeIn(double value) {
		meanSum += value;
		meanSquaredSum += value * value;
		averageCount++;
	}

	@Override
	public Averagable clone() {
		try {
			return (Averagable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getName() + ": " + getAverage() + (averageCount > 1 ? " +/- " + getStandardDeviation() : "");
	}
}
