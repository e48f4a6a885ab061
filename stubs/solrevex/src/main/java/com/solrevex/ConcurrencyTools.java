// Stand-in for the SolreVex host core (not in this repository, served by no registry): the thread-count parameter and the run of a subprocess
// on a copy, so that several threads can run one subprocess at once. Data a thread hands to a subprocess's inner source through
// deliver() goes to that thread's copy, and getData() gives a thread what its copy left on an inner sink.
package com.solrevex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

public class ConcurrencyTools {

	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";

	private static final ThreadLocal<Map<OutputPort, IOObject>> INPUTS = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<Map<ExecutionUnit, Map<String, IOObject>>> OUTPUTS = ThreadLocal.withInitial(HashMap::new);

	/** Declares number_of_threads (default: one per processor) where the operator does not declare it itself. */
	public static void installThreadPoolParameters(Operator operator) {
		if (operator.getParameterType(PARAMETER_NUMBER_OF_THREADS) == null) {
			operator.getParameters().addParameterType(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS,
					"The number of threads.", 1, Integer.MAX_VALUE, Runtime.getRuntime().availableProcessors()));
		}
	}

	public static int getNumberOfThreads(Operator operator) {
		if (operator != null && operator.getParameterType(PARAMETER_NUMBER_OF_THREADS) != null) {
			try {
				return Math.max(1, operator.getParameterAsInt(PARAMETER_NUMBER_OF_THREADS));
			} catch (UndefinedParameterError e) {
				// falls back to the processors
			}
		}
		return Runtime.getRuntime().availableProcessors();
	}

	/** Hands data to an inner source: to this thread's next copy of the subprocess, and to the port itself. */
	public static void deliver(OutputPort innerSource, IOObject data) {
		INPUTS.get().put(innerSource, data);
		innerSource.deliver(data);
	}

	/** What this thread's last copy of the subprocess left on the sink, else what is on the sink itself. */
	public static <T extends IOObject> T getData(InputPort innerSink) {
		ExecutionUnit unit = innerSink.getPorts().getExecutionUnit();
		Map<String, IOObject> outputs = OUTPUTS.get().get(unit);
		if (outputs != null && outputs.containsKey(innerSink.getName())) {
			@SuppressWarnings("unchecked")
			T data = (T) outputs.remove(innerSink.getName());
			return data;
		}
		return innerSink.getDataOrNull();
	}

	/**
	 * Copies the subprocess under the lock, with the data on its inner sources (this thread's where it delivered any),
	 * runs the copy outside the lock and returns what reached the copy's inner sinks; input and output are unused.
	 */
	public static IOContainer executeOnClone(Object input, ExecutionUnit unit, Object output, Lock lock, Logger logger)
			throws OperatorException {
		ExecutionUnit clone = new ExecutionUnit(unit.getEnclosingOperator(), unit.getName());
		lock.lock();
		try {
			clone.cloneExecutionUnitFrom(unit, true);
			for (OutputPort source : unit.getInnerSources().getAllPorts()) {
				IOObject data = INPUTS.get().remove(source);
				if (data != null) {
					clone.getInnerSources().getOrCreatePort(source.getName()).deliver(data);
				}
			}
		} finally {
			lock.unlock();
		}
		clone.execute();
		Map<String, IOObject> results = new HashMap<>();
		for (InputPort sink : clone.getInnerSinks().getAllPorts()) {
			results.put(sink.getName(), sink.getDataOrNull());
		}
		OUTPUTS.get().put(unit, results);
		return new IOContainer(results.values().stream().filter(o -> o != null).toArray(IOObject[]::new));
	}
}
