package com.solrevex.mapreduce;

import java.util.Collection;

/**
 * Combines all mapper results into the final output; called once per run.
 */
public interface Reducer<M, O> {

	/**
	 * Reduces the results of the mappers
	 * 
	 * @param input
	 *            results of the mappers
	 * @return the final result
	 * @throws MapReduceException
	 */
	public O reduce(Collection<M> input) throws MapReduceException;

}
