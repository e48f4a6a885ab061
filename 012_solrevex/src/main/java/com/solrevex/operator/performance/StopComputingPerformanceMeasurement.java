/*
 * Operator that takes the ComputingPerformance delivered by the start operator, stops its sampling
 * thread and closes its CSV file.
 */
package com.solrevex.operator.performance;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;

public class StopComputingPerformanceMeasurement extends Operator {

	private InputPort performanceInput = getInputPorts().createPort("performance", ComputingPerformance.class);

	public StopComputingPerformanceMeasurement(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ComputingPerformance performance = performanceInput.getData();
		// stop checks the scheduler and writer for null, so it also returns quietly for an object
		// whose start failed.
		performance.stop();
	}

}
