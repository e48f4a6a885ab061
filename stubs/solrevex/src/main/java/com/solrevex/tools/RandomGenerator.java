// Stand-in for the SolreVex host core (not in this repository, served by no registry): the random numbers of operators: one global
// generator (seed 2001), or one of its own for an operator that asks for a local seed.
package com.solrevex.tools;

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
}
