/*
 * Runs one MapReduce pass on a local fixed thread pool. A fresh mapper is created and submitted
 * for each input element. Results are then collected in completion order, and a single reducer
 * gets them all. Any failure comes out as a MapReduceException.
 */
package com.solrevex.mapreduce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapReduceExecutorLocal<I, M, O> implements MapReduceExecutor<I, M, O> {

	private final int nrOfThreads;

	public MapReduceExecutorLocal(int nrOfThreads) {
		this.nrOfThreads = nrOfThreads;
	}

	/**
	 * Defaults to one pool thread per available processor.
	 */
	public MapReduceExecutorLocal() {
		this(Runtime.getRuntime().availableProcessors());
	}

	@Override
	public O mapReduce(Collection<I> input, MapperFactory<I, M> mapperFactory,
			ReducerFactory<M, O> reducerFactory) throws MapReduceException {
		try {
			ExecutorService executor = Executors.newFixedThreadPool(nrOfThreads);
			CompletionService<M> interimResultPool = new ExecutorCompletionService<M>(executor);

			// maps counts the submitted tasks, so the loop below takes exactly that many results;
			// with empty input the reducer gets an empty collection.
			int maps = 0;
			for (I i : input) {
				Mapper<I, M> mapper = mapperFactory.createMapper();
				interimResultPool.submit(new MapperCallable(mapper, i));
				maps++;
			}
			// shutdown refuses new tasks but lets the submitted mappers finish, so the pool
			// threads end after the last one.
			executor.shutdown();

			Collection<M> intermediateResults = new ArrayList<M>();
			// take() blocks until some mapper finishes, so results arrive in completion order, not
			// input order.
			while (maps-- > 0) {
				intermediateResults.add(interimResultPool.take().get());
			}

			Reducer<M, O> reducer = reducerFactory.createReducer();
			return reducer.reduce(intermediateResults);
		} catch (Exception e) {
			// A MapReduceException thrown directly, for example by the reducer, is passed on
			// unchanged; anything else, including an interrupt, is wrapped.
			if (MapReduceException.class.isInstance(e)) {
				throw (MapReduceException) e;
			}
			// A mapper's own failure arrives wrapped by the pool; it is handed on as thrown.
			if (e instanceof ExecutionException && e.getCause() instanceof MapReduceException) {
				throw (MapReduceException) e.getCause();
			}
			throw new MapReduceException(e);
		}
	}

	private class MapperCallable implements Callable<M> {
		private final Mapper<I, M> mapper;
		private final I input;

		public MapperCallable(Mapper<I, M> mapper, I input) {
			this.mapper = mapper;
			this.input = input;
		}

		@Override
		public M call() throws Exception {
			return mapper.map(this.input);
		}

	}
}
