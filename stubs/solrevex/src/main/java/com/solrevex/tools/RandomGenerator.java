// Stand-in for the SolreVex host core (not in this repository, served by no registry): the random numbers of a process.
package com.solrevex.tools;

import java.util.Random;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final long DEFAULT_SEED = 2001;

	private static RandomGenerator global = new RandomGenerator(DEFAULT_SEED);

	public RandomGenerator(long seed) {
		super(seed);
	}

	public static RandomGenerator getGlobalRandomGenerator() {
		return global;
	}

	/** Starts the global generator again from the seed. */
	public static void init(long seed) {
		global = new RandomGenerator(seed);
	}
}
