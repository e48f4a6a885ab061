package com.solrevex.mapreduce;

/**
 * Called once per input element, so each mapper serves exactly one element.
 */
public interface MapperFactory<I, M> {

	/**
	 * Creates a new mapper instance for a single run
	 * 
	 * @return a mapper instance
	 */
	public Mapper<I, M> createMapper();

}
