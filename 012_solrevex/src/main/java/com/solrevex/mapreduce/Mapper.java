package com.solrevex.mapreduce;

/**
 * Turns one input element into one interim result. In the local executor, mappers run at the same
 * time on pool threads.
 */
public interface Mapper<I, M> {

	/**
	 * Maps an element from the input to an intermediate result.
	 * 
	 * @param input
	 *            the input from data splitter
	 * @return interim result of the current input
	 * @throws MapReduceException
	 */
	public M map(I input) throws MapReduceException;

}
