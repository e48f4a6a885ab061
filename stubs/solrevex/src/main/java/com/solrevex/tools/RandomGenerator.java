// Stand-in for the SolreVex host core (not in this repository, served by no registry): the random numbers of operators: a global generator with a fixed
// seed, or a generator of its own for a local seed.
package com.solrevex.tools;

import java.util.Random;

import com.solrevex.operator.Operator;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_SEED = 2001;

	private static final RandomGenerator GLOBAL = new RandomGenerator(DEFAULT_SEED);

	public RandomGenerator(long seed) {
		super(seed);
	}

	/** The global generator; the operator declares no seed parameters of its own here. */
	public static RandomGenerator getRandomGenerator(Operator operator) {
		return getRandomGenerator(false, -1);
	}

	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int seed) {
		return useLocalSeed ? new RandomGenerator(seed) : GLOBAL;
	}
}
