// Stand-in for the SolreVex host core (not in this repository, served by no registry): what the genetic selection and the evolutionary
// weighting share, cut down to the smallest flow: the best individual goes on unchanged, the others are children of parents chosen by
// tournaments of two, for maximum_number_of_generations generations.
package com.solrevex.operator.features;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

public abstract class EvolutionarySearch extends FeatureOperator {

	public static final String PARAMETER_POPULATION_SIZE = "population_size";
	public static final String PARAMETER_MAXIMUM_NUMBER_OF_GENERATIONS = "maximum_number_of_generations";

	protected RandomGenerator random;

	public EvolutionarySearch(OperatorDescription description) {
		super(description);
	}

	protected abstract double[] randomIndividual(int numberOfAttributes);

	protected abstract double[] child(double[] parent1, double[] parent2);

	@Override
	protected Population createInitialPopulation(ExampleSet exampleSet) throws OperatorException {
		random = RandomGenerator.getRandomGenerator(this);
		Population population = new Population();
		for (int i = getParameterAsInt(PARAMETER_POPULATION_SIZE); i > 0; i--) {
			population.add(new Individual(randomIndividual(exampleSet.getAttributes().size())));
		}
		return population;
	}

	@Override
	protected Population nextGeneration(Population evaluated, int generation) throws OperatorException {
		if (generation >= getParameterAsInt(PARAMETER_MAXIMUM_NUMBER_OF_GENERATIONS)) {
			return null;
		}
		Population next = new Population();
		next.add(evaluated.getBest());
		while (next.getNumberOfIndividuals() < evaluated.getNumberOfIndividuals()) {
			next.add(new Individual(child(tournament(evaluated), tournament(evaluated))));
		}
		return next;
	}

	private double[] tournament(Population population) {
		Individual a = population.get(random.nextInt(population.getNumberOfIndividuals()));
		Individual b = population.get(random.nextInt(population.getNumberOfIndividuals()));
		return (a.getPerformance().getMainCriterionValue() >= b.getPerformance().getMainCriterionValue() ? a : b).getWeights();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_POPULATION_SIZE, "Individuals per generation.", 1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeInt(PARAMETER_MAXIMUM_NUMBER_OF_GENERATIONS, "Generations to run.", 1, Integer.MAX_VALUE, 10));
		types.add(new ParameterTypeBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED, "Use a seed of this operator.", false));
		types.add(new ParameterTypeInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED, "The local seed.", 1, Integer.MAX_VALUE, 1992));
		return types;
	}
}
