// Stand-in for the SolreVex host core (not in this repository, served by no registry): the anova kernel: (sum_i exp(-gamma (x_i-y_i)^2))^degree.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelAnova extends Kernel {

	private static final long serialVersionUID = 1L;

	private double gamma = 1.0d;
	private double degree = 2.0d;

	public void setParameters(double gamma, double degree) {
		this.gamma = gamma;
		this.degree = degree;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += Math.exp(-gamma * (x[i] - y[i]) * (x[i] - y[i]));
		}
		return Math.pow(sum, degree);
	}
}
