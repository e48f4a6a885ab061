package com.solrevex.mapreduce;

/**
 * Called once per run, after all mappers have finished.
 */
public interface ReducerFactory<M, O> {

	/**
	 * Creates a new reducer instance for a single run
	 * 
	 * @return a reducer instance
	 */
	public Reducer<M, O> createReducer();

}
