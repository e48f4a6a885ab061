package com.solrevex.mapreduce;

import java.util.Collection;

/**
 * Runs one map-reduce pass: one mapper per input element, then a single reducer over all mapper
 * results.
 */
public interface MapReduceExecutor<I, M, O> {

	/**
	 * Performs a run of the MapReduce paradigm.
	 * 
	 * @param input
	 *            the input for map tasks. Each element will be used by a single mapper.
	 * @param mapperFactory
	 *            factory for mappers
	 * @param reducerFactory
	 *            factory for reducers
	 * @return the result of the reduce tasks.
	 * @throws MapReduceException
	 */
	public O mapReduce(Collection<I> input, MapperFactory<I, M> mapperFactory,
			ReducerFactory<M, O> reducerFactory) throws MapReduceException;

}
