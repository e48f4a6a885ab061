/*
 * Operator that reads a CSV file path and an interval in seconds from its parameters, builds a
 * ComputingPerformance bound to the running process, starts its sampling, and delivers it on the
 * performance port so a later stop operator can end the measurement.
 */
package com.solrevex.operator.performance;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;

import java.io.File;
import java.util.List;

public class StartComputingPerformanceMeasurement extends Operator {

	private static final String PK_CSV_FILE = "csv_file";
	private static final String PK_POOLING_INTERVAL = "interval";

	private OutputPort performanceOutput = getOutputPorts().createPort("performance");

	public StartComputingPerformanceMeasurement(OperatorDescription description) {
		super(description);
		// Declares ComputingPerformance as the port's output type, so metadata checks can connect
		// this port to the stop operator's input.
		getTransformer().addGenerationRule(performanceOutput, ComputingPerformance.class);
	}

	@Override
	public void doWork() throws OperatorException {
		File file = getParameterAsFile(PK_CSV_FILE, true);
		// The parameter type below bounds this to at least 1, so the scheduler never gets a zero
		// period.
		int interval = getParameterAsInt(PK_POOLING_INTERVAL);
		ComputingPerformance performance = new ComputingPerformance(getProcess(), file, interval);
		// If the file cannot be opened, start only prints a message and returns, and the
		// unscheduled object is still delivered.
		performance.start();
		performanceOutput.deliver(performance);
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PK_CSV_FILE, "File where the performance values will be stored", "csv", false));
		types.add(new ParameterTypeInt(PK_POOLING_INTERVAL,
				"The interval in which the performance will be measured (in seconds)", 1, Integer.MAX_VALUE));
		return types;
	}

}
