// Stand-in for the SolreVex host core (not in this repository, served by no registry): the value of splitting on an attribute (at a split value for a numerical one).
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;

public class Benefit implements Comparable<Benefit> {

	private final double benefit;
	private final Attribute attribute;
	private final double splitValue;

	public Benefit(double benefit, Attribute attribute) {
		this(benefit, attribute, Double.NaN);
	}

	public Benefit(double benefit, Attribute attribute, double splitValue) {
		this.benefit = benefit;
		this.attribute = attribute;
		this.splitValue = splitValue;
	}

	public double getBenefit() {
		return benefit;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public double getSplitValue() {
		return splitValue;
	}

	/** Higher benefit first; on ties by attribute name, so the order does not depend on how the benefits were collected. */
	@Override
	public int compareTo(Benefit other) {
		int result = Double.compare(other.benefit, benefit);
		return result != 0 ? result : attribute.getName().compareTo(other.attribute.getName());
	}

	@Override
	public String toString() {
		return attribute.getName() + (Double.isNaN(splitValue) ? "" : " <= " + splitValue) + ": " + benefit;
	}
}
