// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Epanechnikov kernel: (1 - |x-y|^2 / sigma)^degree where positive, else 0.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelEpanechnikov extends Kernel {

	private static final long serialVersionUID = 1L;

	private double sigma = 1.0d;
	private double degree = 1.0d;

	public void setParameters(double sigma, double degree) {
		this.sigma = sigma;
		this.degree = degree;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		double value = 1 - squaredDistance(x, y) / sigma;
		return value > 0 ? Math.pow(value, degree) : 0;
	}
}
