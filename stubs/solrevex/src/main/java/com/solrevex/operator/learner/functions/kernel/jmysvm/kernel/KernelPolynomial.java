// Stand-in for the SolreVex host core (not in this repository, served by no registry): the polynomial kernel: (x.y + 1)^degree.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelPolynomial extends Kernel {

	private static final long serialVersionUID = 1L;

	private double degree = 2.0d;

	public void setDegree(double degree) {
		this.degree = degree;
	}

	@Override
	public double calculate_K(double[] x, double[] y) {
		return Math.pow(innerProduct(x, y) + 1, degree);
	}
}
