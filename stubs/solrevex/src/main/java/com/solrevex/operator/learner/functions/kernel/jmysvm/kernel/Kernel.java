// Stand-in for the SolreVex host core (not in this repository, served by no registry): a kernel function of the support vector machine,
// evaluated on two dense vectors or two sparse ones (positions and values); a kernel gives one form, the other is derived from
// it. Over the examples of an SVM (init) it gives kernel rows, kept in a cache of kernel_cache rows at most.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;

public abstract class Kernel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected SVMExamples the_examples;

	protected int examples_total;

	private transient Map<Integer, double[]> rows;

	/** The kernel of two dense vectors; by default the sparse form of them. */
	public double calculate_K(double[] x, double[] y) {
		return calculate_K(positions(x.length), x, positions(y.length), y);
	}

	/** The kernel of two sparse vectors; by default the dense form of them. */
	public double calculate_K(int[] x_index, double[] x_att, int[] y_index, double[] y_att) {
		int dimension = 0;
		for (int i : x_index) {
			dimension = Math.max(dimension, i + 1);
		}
		for (int i : y_index) {
			dimension = Math.max(dimension, i + 1);
		}
		return calculate_K(dense(x_index, x_att, dimension), dense(y_index, y_att, dimension));
	}

	private static int[] positions(int length) {
		int[] positions = new int[length];
		for (int i = 0; i < length; i++) {
			positions[i] = i;
		}
		return positions;
	}

	private static double[] dense(int[] index, double[] att, int dimension) {
		double[] result = new double[dimension];
		for (int i = 0; i < index.length; i++) {
			result[index[i]] = att[i];
		}
		return result;
	}

	public static double innerProduct(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i] * y[i];
		}
		return sum;
	}

	public static double squaredDistance(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			double difference = x[i] - y[i];
			sum += difference * difference;
		}
		return sum;
	}

	/** The formula of the distance to x, for a model's description; null where the kernel gives none. */
	public String getDistanceFormula(double[] x, String[] attributeNames) {
		return null;
	}

	public void init(SVMExamples examples, int cacheSize) {
		this.the_examples = examples;
		this.examples_total = examples.getTrain_size();
		final int capacity = Math.max(1, cacheSize);
		this.rows = new LinkedHashMap<Integer, double[]>(16, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, double[]> eldest) {
				return size() > capacity;
			}
		};
	}

	public double calculate_K(int i, int j) {
		return calculate_K(the_examples.get_example(i), the_examples.get_example(j));
	}

	public double calculate_K(SVMExample x, SVMExample y) {
		return calculate_K(x.index, x.att, y.index, y.att);
	}

	/** Fills result with the kernel of example i and every example. */
	public double[] calculate_K_row(double[] result, int i) {
		for (int k = 0; k < examples_total; k++) {
			result[k] = calculate_K(i, k);
		}
		return result;
	}

	/** The kernel row of example i, from the cache where it is. */
	public double[] get_row(int i) {
		double[] row = rows == null ? null : rows.get(i);
		if (row == null) {
			row = calculate_K_row(new double[examples_total], i);
			if (rows != null) {
				rows.put(i, row);
			}
		}
		return row;
	}
}
