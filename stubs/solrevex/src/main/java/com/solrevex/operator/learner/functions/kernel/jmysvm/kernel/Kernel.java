// Stand-in for the SolreVex host core (not in this repository, served by no registry): a kernel function of the support vector machine, evaluated on two dense vectors.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

import java.io.Serializable;

public abstract class Kernel implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract double calculate_K(double[] x, double[] y);

	public static double innerProduct(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i] * y[i];
		}
		return sum;
	}

	public static double squaredDistance(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			double difference = x[i] - y[i];
			sum += difference * difference;
		}
		return sum;
	}
}
