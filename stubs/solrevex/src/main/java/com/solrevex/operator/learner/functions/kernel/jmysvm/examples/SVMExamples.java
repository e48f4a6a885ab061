// Stand-in for the SolreVex host core (not in this repository, served by no registry): the examples an SVM trains on: sparse rows,
// targets y, the (signed) alphas the SVM finds, the offset b and the scaling of the attributes.
package com.solrevex.operator.learner.functions.kernel.jmysvm.examples;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SVMExamples implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Mean and variance of one attribute, for scaling. */
	public static class MeanVariance implements Serializable {

		private static final long serialVersionUID = 1L;

		private final double mean;
		private final double variance;

		public MeanVariance(double mean, double variance) {
			this.mean = mean;
			this.variance = variance;
		}

		public double getMean() {
			return mean;
		}

		public double getVariance() {
			return variance;
		}
	}

	protected double[][] atts;
	protected int[][] index;
	protected String[] ids;
	private final double[] alphas;
	private final double[] ys;
	private double b;
	private int dim = 0;
	private final int trainSize;
	private Map<Integer, MeanVariance> meanVarianceMap = new HashMap<>();

	public SVMExamples(int size, double b) {
		this.trainSize = size;
		this.b = b;
		this.atts = new double[size][];
		this.index = new int[size][];
		this.ids = new String[size];
		this.alphas = new double[size];
		this.ys = new double[size];
	}

	public void setMeanVarianceMap(Map<Integer, MeanVariance> meanVarianceMap) {
		this.meanVarianceMap = meanVarianceMap;
	}

	public Map<Integer, MeanVariance> getMeanVariances() {
		return meanVarianceMap;
	}

	public int get_dim() {
		return dim;
	}

	public void set_dim(int dim) {
		this.dim = dim;
	}

	public double get_y(int i) {
		return ys[i];
	}

	public void set_y(int i, double y) {
		ys[i] = y;
	}

	public double[] get_ys() {
		return ys;
	}

	public double get_alpha(int i) {
		return alphas[i];
	}

	public void set_alpha(int i, double alpha) {
		alphas[i] = alpha;
	}

	public double[] get_alphas() {
		return alphas;
	}

	public double get_b() {
		return b;
	}

	public void set_b(double b) {
		this.b = b;
	}

	public int getTrain_size() {
		return trainSize;
	}

	public int getNumberOfSupportVectors() {
		int count = 0;
		for (double alpha : alphas) {
			if (alpha != 0.0d) {
				count++;
			}
		}
		return count;
	}

	public SVMExample get_example(int i) {
		return new SVMExample(index[i], atts[i]);
	}

	/** The first rows (only the support vectors if asked): y, alpha and the values. */
	public String toString(int rows, boolean onlySV) {
		StringBuilder result = new StringBuilder("b=").append(b).append(System.lineSeparator());
		for (int i = 0; i < Math.min(rows, trainSize); i++) {
			if (onlySV && alphas[i] == 0.0d) {
				continue;
			}
			result.append("y=").append(ys[i]).append(" alpha=").append(alphas[i]);
			for (int j = 0; atts[i] != null && j < atts[i].length; j++) {
				result.append(' ').append(index[i][j]).append(':').append(atts[i][j]);
			}
			result.append(System.lineSeparator());
		}
		return result.toString();
	}
}
