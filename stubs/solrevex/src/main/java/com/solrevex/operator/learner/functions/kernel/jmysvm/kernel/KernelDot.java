// Stand-in for the SolreVex host core (not in this repository, served by no registry): the dot kernel: x.y.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

public class KernelDot extends Kernel {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculate_K(double[] x, double[] y) {
		return innerProduct(x, y);
	}
}
