// Stand-in for the SolreVex host core (not in this repository, served by no registry): one example of an SVM in sparse form: the
// positions of its non-default values and the values.
package com.solrevex.operator.learner.functions.kernel.jmysvm.examples;

import java.io.Serializable;

public class SVMExample implements Serializable {

	private static final long serialVersionUID = 1L;

	public int[] index;

	public double[] att;

	public SVMExample() {
	}

	public SVMExample(int[] index, double[] att) {
		this.index = index;
		this.att = att;
	}
}
