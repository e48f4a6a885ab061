// Stand-in for the SolreVex host core (not in this repository, served by no registry): brute-force feature selection, cut down to the
// smallest flow its subclasses need: one generation holding every attribute subset within the size limits.
package com.solrevex.operator.features.selection;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.FeatureOperator;
import com.solrevex.operator.features.Individual;
import com.solrevex.operator.features.Population;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class BruteForceSelection extends FeatureOperator {

	public static final String PARAMETER_MIN_NUMBER_OF_ATTRIBUTES = "min_number_of_attributes";
	public static final String PARAMETER_MAX_NUMBER_OF_ATTRIBUTES = "max_number_of_attributes";

	public BruteForceSelection(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Population createInitialPopulation(ExampleSet exampleSet) throws OperatorException {
		int n = exampleSet.getAttributes().size();
		int min = getParameterAsInt(PARAMETER_MIN_NUMBER_OF_ATTRIBUTES);
		int max = getParameterAsInt(PARAMETER_MAX_NUMBER_OF_ATTRIBUTES);
		Population population = new Population();
		for (long subset = 1; subset < (1L << n); subset++) {
			int size = Long.bitCount(subset);
			if (size >= min && size <= max) {
				double[] weights = new double[n];
				for (int i = 0; i < n; i++) {
					weights[i] = (subset >> i & 1L) == 1L ? 1.0d : 0.0d;
				}
				population.add(new Individual(weights));
			}
		}
		return population;
	}

	@Override
	protected Population nextGeneration(Population evaluated, int generation) {
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_MIN_NUMBER_OF_ATTRIBUTES, "The smallest subset tried.", 1, Integer.MAX_VALUE, 1));
		types.add(new ParameterTypeInt(PARAMETER_MAX_NUMBER_OF_ATTRIBUTES, "The largest subset tried.", 1, Integer.MAX_VALUE,
				Integer.MAX_VALUE));
		return types;
	}
}
