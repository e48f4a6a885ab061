// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Gaussian combination kernel: the mean of exp(-|x-y|^2 / sigma_i) over three sigmas.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelGaussianCombination extends Kernel {

	private static final long serialVersionUID = 1L;

	private double sigma1 = 1.0d;
	private double sigma2 = 1.0d;
	private double sigma3 = 2.0d;

	public void setParameters(double sigma1, double sigma2, double sigma3) {
		this.sigma1 = sigma1;
		this.sigma2 = sigma2;
		this.sigma3 = sigma3;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		double distance = squaredDistance(x, y);
		return (Math.exp(-distance / sigma1) + Math.exp(-distance / sigma2) + Math.exp(-distance / sigma3)) / 3;
	}
}
