// Stand-in for the SolreVex host core (not in this repository, served by no registry): the radial kernel: exp(-gamma |x-y|^2).
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelRadial extends Kernel {

	private static final long serialVersionUID = 1L;

	private double gamma = 1.0d;

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		return Math.exp(-gamma * squaredDistance(x, y));
	}
}
