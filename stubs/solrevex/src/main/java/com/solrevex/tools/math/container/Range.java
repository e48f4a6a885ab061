// Stand-in for the SolreVex host core (not in this repository, served by no registry): a numeric range of values.
package com.solrevex.tools.math.container;

import java.io.Serializable;

public class Range implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double lower;
	private final double upper;

	public Range(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}
}
