// Stand-in for the SolreVex host core (not in this repository, served by no registry): the neural kernel: tanh(a x.y + b).
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelNeural extends Kernel {

	private static final long serialVersionUID = 1L;

	private double a = 1.0d;
	private double b = 0.0d;

	public void setParameters(double a, double b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		return Math.tanh(a * innerProduct(x, y) + b);
	}
}
