// Stand-in for the SolreVex host core (not in this repository, served by no registry): runs the tasks an operator submits on a pool of
// number_of_threads threads (the operator's parameter where it declares one, else one per processor) and waits for them.
package com.solrevex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

public abstract class ConcurrentOperationHelper<T> {

	private final Operator operator;
	private final boolean checkForStop;
	private final Lock lock = new ReentrantLock();
	private ExecutorService pool;
	private final List<Future<?>> futures = new ArrayList<>();

	public ConcurrentOperationHelper(Operator operator) {
		this(operator, true);
	}

	/** checkForStop: each task first checks whether the process was stopped. */
	public ConcurrentOperationHelper(Operator operator, boolean checkForStop) {
		this.operator = operator;
		this.checkForStop = checkForStop;
	}

	/** Submits the tasks for the data; calls executeAsynchronously. */
	protected abstract void run(T data) throws OperatorException;

	protected void executeAsynchronously(AsynchronousTask task) {
		futures.add(pool.submit(() -> {
			if (checkForStop) {
				operator.checkForStop();
			}
			task.run();
			return null;
		}));
	}

	/** Runs run(data) on a fresh pool; with wait, waits for every task and rethrows the first failure. */
	public synchronized void run(T data, boolean wait) throws OperatorException {
		pool = Executors.newFixedThreadPool(ConcurrencyTools.getNumberOfThreads(operator));
		futures.clear();
		try {
			run(data);
			if (wait) {
				OperatorException first = null;
				for (Future<?> future : futures) {
					try {
						future.get();
					} catch (ExecutionException e) {
						if (first == null) {
							first = e.getCause() instanceof OperatorException ? (OperatorException) e.getCause()
									: new OperatorException(String.valueOf(e.getCause()), e.getCause());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new OperatorException("Interrupted", e);
					}
				}
				if (first != null) {
					throw first;
				}
			}
		} finally {
			pool.shutdown();
		}
	}

	public Lock getLock() {
		return lock;
	}
}
