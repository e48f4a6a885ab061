// Stand-in for the SolreVex host core (not in this repository, served by no registry): the SVM for a numerical target, on the smallest
// flow of its base SVM: coordinate descent on -C <= beta_i <= C with the loss free within epsilon (epsilon_plus
// above, epsilon_minus below, each added to epsilon).
package com.solrevex.operator.learner.functions.kernel.jmysvm.svm;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.RandomGenerator;

public class SVMregression extends SVM {

	private double epsilonPlus = 0;
	private double epsilonMinus = 0;

	public SVMregression() {
	}

	public SVMregression(Operator operator, Kernel kernel, SVMExamples examples, ExampleSet exampleSet,
			RandomGenerator random) throws UndefinedParameterError {
		super(operator, kernel, examples, exampleSet, random);
		double epsilon = parameter(operator, "epsilon", 0);
		epsilonPlus = epsilon + parameter(operator, "epsilon_plus", 0);
		epsilonMinus = epsilon + parameter(operator, "epsilon_minus", 0);
	}

	@Override
	public void train() {
		int n = examples_total;
		double c = complexity();
		double[] beta = new double[n];
		double[] f = new double[n];
		for (int iteration = 0; iteration < maxIterations; iteration++) {
			double maxChange = 0;
			for (int i = 0; i < n; i++) {
				double[] row = the_kernel.get_row(i);
				double q = row[i] + 1;
				if (q <= 0) {
					continue;
				}
				// f[i] - y_i: a prediction above the target asks for a smaller beta (epsilonPlus), below for a larger one
				double u = beta[i] - (f[i] - the_examples.get_y(i)) / q;
				double next = u > epsilonMinus / q ? u - epsilonMinus / q : u < -epsilonPlus / q ? u + epsilonPlus / q : 0;
				next = Math.min(c * lPos, Math.max(-c * lNeg, next));
				double delta = next - beta[i];
				if (delta != 0) {
					beta[i] = next;
					for (int j = 0; j < n; j++) {
						f[j] += delta * (row[j] + 1);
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
			the_examples.set_alpha(i, Math.abs(beta[i]) < is_zero ? 0 : beta[i]);
			b += the_examples.get_alpha(i);
		}
		the_examples.set_b(b);
	}
}
