// Stand-in for the SolreVex host core (not in this repository, served by no registry): the multiquadric kernel: sqrt(|x-y|^2 / sigma^2 + shift^2).
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelMultiquadric extends Kernel {

	private static final long serialVersionUID = 1L;

	private double sigma = 1.0d;
	private double shift = 1.0d;

	public void setParameters(double sigma, double shift) {
		this.sigma = sigma;
		this.shift = shift;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		return Math.sqrt(squaredDistance(x, y) / (sigma * sigma) + shift * shift);
	}
}
