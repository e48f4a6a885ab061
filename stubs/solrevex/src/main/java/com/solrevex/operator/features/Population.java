// Stand-in for the SolreVex host core (not in this repository, served by no registry): the individuals of one generation.
package com.solrevex.operator.features;

import java.util.ArrayList;
import java.util.List;

public class Population {

	private final List<Individual> individuals = new ArrayList<>();

	public void add(Individual individual) {
		individuals.add(individual);
	}

	public Individual get(int index) {
		return individuals.get(index);
	}

	public int getNumberOfIndividuals() {
		return individuals.size();
	}

	/** The evaluated individual with the highest main criterion; the first one on ties; null when none is evaluated. */
	public Individual getBest() {
		Individual best = null;
		for (Individual individual : individuals) {
			if (individual.getPerformance() != null && (best == null || individual.getPerformance().getMainCriterionValue() > best
					.getPerformance().getMainCriterionValue())) {
				best = individual;
			}
		}
		return best;
	}
}
