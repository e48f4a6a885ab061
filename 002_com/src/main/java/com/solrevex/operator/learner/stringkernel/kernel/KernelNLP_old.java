package com.solrevex.operator.learner.stringkernel.kernel;

import com.solrevex.example.Example;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;

/**
 * Abstract kernel that computes kernel entries and whole kernel rows directly from the
 * SVM examples.
 */
public abstract class KernelNLP_old extends Kernel {

	/**
	 * Fills result in place for every example index from 0 to examples_total - 1 and returns the
	 * same array, so result needs at least examples_total entries.
	 */
	public double[] calculate_K_row(double[] result, int i) {
		SVMExample x = the_examples.get_example(i);
		for (int k = 0; k < examples_total; k++) {
			SVMExample y = the_examples.get_example(k);
			result[k] = calculate_K(x, y);
		}
		return result;
	}

	/**
	 * Both examples are looked up by index, and the subclass's example based calculate_K computes
	 * the value.
	 */
	@Override
	public double calculate_K(int i, int j) {
		SVMExample x = the_examples.get_example(i);
		SVMExample y = the_examples.get_example(j);
		return calculate_K(x, y);
	}

	@Override
	public abstract double calculate_K(SVMExample x, SVMExample y);

	/**
	 * Array based variant of calculate_K; not supported here, it prints a warning and
	 * returns 0.
	 */
	public double calculate_K(int[] x_index, double[] x_att, int[] y_index,
			double[] y_att) {
		// Always returns 0, so a caller that still uses the index and value arrays gets a zero
		// kernel entry instead of an exception.
		System.err.println("Call to old calculate_K");
		return 0;
	}

	/**
	 * Array based variant of calculate_K with comments; not supported here, it prints a
	 * warning and returns 0.
	 */
	public double calculate_K(int[] x_index, double[] x_att, String x_comment,
			int[] y_index, double[] y_att, String y_comment) {
		System.err.println("Call to old calculate_K");
		return 0;
	}

	/**
	 * Returns a candidate tree node for the given example.
	 */
	public abstract KTreeNode getCandidate(Example example);

}
