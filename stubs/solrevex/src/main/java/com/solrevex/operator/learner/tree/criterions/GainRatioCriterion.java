// Stand-in for the SolreVex host core (not in this repository, served by no registry): gain ratio: the information gain divided by the entropy of the part sizes.
package com.solrevex.operator.learner.tree.criterions;

public class GainRatioCriterion extends InfoGainCriterion {

	public GainRatioCriterion(double minimalGain) {
		super(minimalGain);
	}

	@Override
	protected double benefit(double gain, double[] partSizes, double n) {
		double splitInfo = 0;
		for (double size : partSizes) {
			splitInfo -= size / n * Math.log(size / n) / Math.log(2);
		}
		return splitInfo > 0 ? gain / splitInfo : 0;
	}
}
