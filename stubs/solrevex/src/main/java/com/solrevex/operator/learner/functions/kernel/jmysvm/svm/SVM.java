// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of the SVMs, in its smallest real
// flow: the dual is solved by coordinate descent with the offset b folded into the kernel (K + 1), so no equality
// constraint is needed; b is then the sum of the signed alphas. Parameters read from the learner: C (0: 1 / mean
// of K(i,i)), L_pos, L_neg, balance_cost, convergence_epsilon, max_iterations. The alphas kept in the examples are
// signed (alpha * y), so f(x) = b + sum of alpha_i K(x_i, x).
package com.solrevex.operator.learner.functions.kernel.jmysvm.svm;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.RandomGenerator;

public abstract class SVM implements SVMInterface {

	protected SVMExamples the_examples;
	protected int examples_total;
	protected Kernel the_kernel;
	protected double is_zero = 1e-10;
	protected double C = 0;
	protected double lPos = 1;
	protected double lNeg = 1;
	protected boolean balanceCost = false;
	protected double convergenceEpsilon = 1e-3;
	protected int maxIterations = 100000;
	protected Operator operator;

	public SVM() {
	}

	public SVM(Operator operator, Kernel kernel, SVMExamples examples, ExampleSet exampleSet, RandomGenerator random)
			throws UndefinedParameterError {
		this.operator = operator;
		C = parameter(operator, "C", 0);
		lPos = parameter(operator, "L_pos", 1);
		lNeg = parameter(operator, "L_neg", 1);
		balanceCost = operator.getParameterAsBoolean("balance_cost");
		convergenceEpsilon = parameter(operator, "convergence_epsilon", 1e-3);
		maxIterations = (int) parameter(operator, "max_iterations", 100000);
		init(kernel, examples);
	}

	/** The parameter's value, or the default where the learner has no such parameter. */
	protected static double parameter(Operator operator, String key, double defaultValue) throws UndefinedParameterError {
		return operator.getParameterType(key) == null ? defaultValue : operator.getParameterAsDouble(key);
	}

	@Override
	public void init(Kernel kernel, SVMExamples examples) {
		this.the_kernel = kernel;
		this.the_examples = examples;
		this.examples_total = examples.getTrain_size();
	}

	/** The complexity constant, with 0 meaning 1 / mean of K(i,i). */
	protected double complexity() {
		if (C > 0) {
			return C;
		}
		double sum = 0;
		for (int i = 0; i < examples_total; i++) {
			sum += the_kernel.get_row(i)[i];
		}
		return sum <= 0 ? 1 : examples_total / sum;
	}

	@Override
	public double predict(SVMExample example) {
		double sum = the_examples.get_b();
		for (int i = 0; i < examples_total; i++) {
			double alpha = the_examples.get_alpha(i);
			if (alpha > is_zero || alpha < -is_zero) {
				sum += alpha * the_kernel.calculate_K(the_examples.get_example(i), example);
			}
		}
		return sum;
	}

	@Override
	public double[] getAlphas() {
		return the_examples.get_alphas();
	}
}
