package com.solrevex.operator.performance;

import com.solrevex.ProcessListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.Value;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The value MemoryLog values max-value can be used to check if a certain
 * process uses to much memory.
 */
public class MemoryLog extends Operator implements Runnable {

	private static final String PK_POOLING_INTERVAL = "pooling-interval";

	/**
	 * Peak heap usage in bytes; written by the sampling thread and read through the Max-Memory
	 * value.
	 */
	private volatile long maxMemory = 0;

	private ScheduledExecutorService service;

	public MemoryLog(OperatorDescription description) {
		super(description);
		addValue(new Value("Max-Memory", "The maximal memory used") {
			public boolean isNominal() {
				return true;
			}

			public Object getValue() {
				return Long.toString(maxMemory);
			}
		});
	}

	public void doWork() throws OperatorException {
		// The executor is created once per process run, so later executions in the same run
		// neither reschedule nor pick up a changed interval.
		if (service == null) {
			service = Executors.newScheduledThreadPool(1);
			service.scheduleAtFixedRate(this, 1, getParameterAsInt(PK_POOLING_INTERVAL), TimeUnit.SECONDS);
			// to make sure that the service can be stopped when the process is
			// stopped.
			getProcess().getRootOperator().addProcessListener(new ProcessListener() {
				@Override
				public void processStarts(com.solrevex.Process process) {
				}

				@Override
				public void processStartedOperator(com.solrevex.Process process, Operator op) {
				}

				@Override
				public void processFinishedOperator(com.solrevex.Process process, Operator op) {
				}

				@Override
				public void processEnded(com.solrevex.Process process) {
					if (service != null) {
						service.shutdown();
						service = null;
					}
					// The listener removes itself; the next run registers a new one with its
					// new executor.
					process.getRootOperator().removeProcessListener(this);
				}
			});
		}
	}

	@Override
	public void run() {
		long currentlyUsedMemory = getCurrentlyUsedMemory();
		// Keeps a running maximum; the value never decreases while sampling continues.
		if (maxMemory < currentlyUsedMemory) {
			maxMemory = currentlyUsedMemory;
		}
	}

	private long getCurrentlyUsedMemory() {
		// Occupied heap in bytes, including garbage not yet collected, unlike the megabytes of
		// ComputingPerformance.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The minimum of 1 matters because scheduleAtFixedRate throws IllegalArgumentException for
		// a period of zero or less.
		types.add(new ParameterTypeInt(PK_POOLING_INTERVAL,
				"The interval in which the memory will be measured (in seconds)", 1, Integer.MAX_VALUE));
		return types;
	}

}
