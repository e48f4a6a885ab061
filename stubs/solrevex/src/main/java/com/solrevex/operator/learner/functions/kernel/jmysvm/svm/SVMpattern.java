// Stand-in for the SolreVex host core (not in this repository, served by no registry): the SVM for two classes (y = +1 / -1), on the
// smallest flow of its base SVM: coordinate descent on 0 <= a_i <= C_i with C_i = C * L_pos or C * L_neg.
package com.solrevex.operator.learner.functions.kernel.jmysvm.svm;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.RandomGenerator;

public class SVMpattern extends SVM {

	public SVMpattern() {
	}

	public SVMpattern(Operator operator, Kernel kernel, SVMExamples examples, ExampleSet exampleSet, RandomGenerator random)
			throws UndefinedParameterError {
		super(operator, kernel, examples, exampleSet, random);
	}

	@Override
	public void train() {
		int n = examples_total;
		double c = complexity();
		int positives = 0;
		for (int i = 0; i < n; i++) {
			positives += the_examples.get_y(i) > 0 ? 1 : 0;
		}
		double[] upper = new double[n];
		for (int i = 0; i < n; i++) {
			boolean positive = the_examples.get_y(i) > 0;
			upper[i] = c * (positive ? lPos : lNeg);
			if (balanceCost && positives > 0 && positives < n) {
				upper[i] *= positive ? (double) (n - positives) / n : (double) positives / n;
			}
		}
		double[] a = new double[n];
		double[] f = new double[n];
		for (int iteration = 0; iteration < maxIterations; iteration++) {
			double maxChange = 0;
			for (int i = 0; i < n; i++) {
				double y = the_examples.get_y(i);
				double[] row = the_kernel.get_row(i);
				double q = row[i] + 1;
				if (q <= 0) {
					continue;
				}
				double gradient = y * f[i] - 1;
				double next = Math.min(upper[i], Math.max(0, a[i] - gradient / q));
				double delta = next - a[i];
				if (delta != 0) {
					a[i] = next;
					for (int j = 0; j < n; j++) {
						f[j] += delta * y * (row[j] + 1);
					}
					maxChange = Math.max(maxChange, Math.abs(delta));
				}
			}
			if (maxChange < convergenceEpsilon) {
				break;
			}
		}
		double b = 0;
		for (int i = 0; i < n; i++) {
			double alpha = a[i] * the_examples.get_y(i);
			the_examples.set_alpha(i, Math.abs(alpha) < is_zero ? 0 : alpha);
			b += the_examples.get_alpha(i);
		}
		the_examples.set_b(b);
	}

	/**
	 * The xi-alpha estimate of the leave-one-out performance: example i counts as an error when
	 * 2 * |alpha_i| * R^2 + xi_i >= 1, with R^2 the largest K(i,i) and xi_i the slack of i. Gives error,
	 * precision and recall (of the positive class).
	 */
	public double[] getXiAlphaEstimation(Kernel kernel) {
		double r2 = 0;
		for (int i = 0; i < examples_total; i++) {
			r2 = Math.max(r2, kernel.get_row(i)[i]);
		}
		int errors = 0, truePositives = 0, falsePositives = 0, falseNegatives = 0;
		for (int i = 0; i < examples_total; i++) {
			double y = the_examples.get_y(i);
			double xi = Math.max(0, 1 - y * predict(the_examples.get_example(i)));
			boolean error = 2 * Math.abs(the_examples.get_alpha(i)) * r2 + xi >= 1;
			if (error) {
				errors++;
			}
			if (y > 0) {
				if (error) {
					falseNegatives++;
				} else {
					truePositives++;
				}
			} else if (error) {
				falsePositives++;
			}
		}
		double precision = truePositives + falsePositives == 0 ? 0 : (double) truePositives / (truePositives + falsePositives);
		double recall = truePositives + falseNegatives == 0 ? 0 : (double) truePositives / (truePositives + falseNegatives);
		return new double[] { examples_total == 0 ? 0 : (double) errors / examples_total, precision, recall };
	}
}
