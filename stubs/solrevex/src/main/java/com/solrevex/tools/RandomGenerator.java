// Stand-in for the SolreVex host core (not in this repository, served by no registry): the random numbers of operators: one global
// generator (seed 2001), or one of its own for an operator that asks for a local seed.
package com.solrevex.tools;

import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterHandler;
import java.util.List;
import java.util.LinkedList;
import java.util.Random;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";

	private static final RandomGenerator GLOBAL = new RandomGenerator(2001);

	public RandomGenerator(long seed) {
		super(seed);
	}

	/** The operator's own generator where it declares use_local_random_seed and sets it, else the global one. */
	public static RandomGenerator getRandomGenerator(Operator operator) {
		if (operator != null && operator.getParameterType(PARAMETER_USE_LOCAL_RANDOM_SEED) != null
				&& operator.getParameterAsBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED)) {
			try {
				return new RandomGenerator(operator.getParameterAsInt(PARAMETER_LOCAL_RANDOM_SEED));
			} catch (UndefinedParameterError e) {
				return GLOBAL;
			}
		}
		return GLOBAL;
	}

	public static RandomGenerator getGlobalRandomGenerator() {
		return GLOBAL;
	}

	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int seed) {
		return useLocalSeed ? new RandomGenerator(seed) : GLOBAL;
	}

	/** The parameters use_local_random_seed and local_random_seed (shown when the first is set). */
	public static List<ParameterType> getRandomGeneratorParameters(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED,
				"Indicates if a local random seed should be used.", false, true));
		ParameterType type = new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "Specifies the local random seed", 1,
				Integer.MAX_VALUE, 1992, true);
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_LOCAL_RANDOM_SEED, true, true));
		types.add(type);
		return types;
	}

	/** An index drawn with the given (not necessarily normalised) probabilities. */
	public int randomIndex(double[] probabilities) {
		double sum = 0;
		for (double p : probabilities) {
			sum += p;
		}
		double r = nextDouble() * sum;
		for (int i = 0; i < probabilities.length; i++) {
			r -= probabilities[i];
			if (r < 0) {
				return i;
			}
		}
		return probabilities.length - 1;
	}
}
