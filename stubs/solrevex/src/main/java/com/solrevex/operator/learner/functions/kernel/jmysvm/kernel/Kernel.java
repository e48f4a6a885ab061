// Stand-in for the SolreVex host core (not in this repository, served by no registry): the kernel of an SVM over its examples, with a
// cache of kernel rows (kernel_cache rows at most).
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

	/** The kernel of two sparse vectors. */
	public abstract double calculate_K(int[] x_index, double[] x_att, int[] y_index, double[] y_att);

	public abstract String getDistanceFormula(double[] x, String[] attributeNames);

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

	/** The dot product of two sparse vectors (for the plain kernels). */
	protected static double innerproduct(int[] x_index, double[] x_att, int[] y_index, double[] y_att) {
		double result = 0;
		int i = 0, j = 0;
		while (i < x_index.length && j < y_index.length) {
			if (x_index[i] == y_index[j]) {
				result += x_att[i++] * y_att[j++];
			} else if (x_index[i] < y_index[j]) {
				i++;
			} else {
				j++;
			}
		}
		return result;
	}
}
