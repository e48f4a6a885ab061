// Stand-in for the SolreVex host core (not in this repository, served by no registry): genetic feature selection, cut down to the smallest
// flow its subclasses need: bit vectors, uniform crossover and bit-flip mutation, never an empty attribute set.
package com.solrevex.operator.features.selection;

import java.util.List;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.features.EvolutionarySearch;
import com.solrevex.operator.features.Individual;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.UndefinedParameterError;

public class GeneticAlgorithm extends EvolutionarySearch {

	public static final String PARAMETER_P_INITIALIZE = "p_initialize";
	public static final String PARAMETER_P_MUTATION = "p_mutation";
	public static final String PARAMETER_P_CROSSOVER = "p_crossover";

	public GeneticAlgorithm(OperatorDescription description) {
		super(description);
	}

	@Override
	protected double[] randomIndividual(int n) {
		double[] weights = new double[n];
		double p = parameter(PARAMETER_P_INITIALIZE);
		for (int i = 0; i < n; i++) {
			weights[i] = random.nextDouble() < p ? 1.0d : 0.0d;
		}
		return nonEmpty(weights);
	}

	/** Uniform crossover with probability p_crossover, then each bit flips with p_mutation (-1: 1 / #attributes). */
	@Override
	protected double[] child(double[] parent1, double[] parent2) {
		double[] weights = parent1.clone();
		if (random.nextDouble() < parameter(PARAMETER_P_CROSSOVER)) {
			for (int i = 0; i < weights.length; i++) {
				if (random.nextBoolean()) {
					weights[i] = parent2[i];
				}
			}
		}
		double pMutation = parameter(PARAMETER_P_MUTATION);
		if (pMutation < 0) {
			pMutation = 1.0d / weights.length;
		}
		for (int i = 0; i < weights.length; i++) {
			if (random.nextDouble() < pMutation) {
				weights[i] = 1.0d - weights[i];
			}
		}
		return nonEmpty(weights);
	}

	private double[] nonEmpty(double[] weights) {
		if (new Individual(weights).getNumberOfUsedAttributes() == 0) {
			weights[random.nextInt(weights.length)] = 1.0d;
		}
		return weights;
	}

	private double parameter(String key) {
		try {
			return getParameterAsDouble(key);
		} catch (UndefinedParameterError e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_P_INITIALIZE, "Chance of an attribute in a first individual.", 0, 1, 0.5));
		types.add(new ParameterTypeDouble(PARAMETER_P_MUTATION, "Chance of a bit flip; -1 for 1 / #attributes.", -1, 1, -1.0));
		types.add(new ParameterTypeDouble(PARAMETER_P_CROSSOVER, "Chance of a crossover.", 0, 1, 0.5));
		return types;
	}
}
