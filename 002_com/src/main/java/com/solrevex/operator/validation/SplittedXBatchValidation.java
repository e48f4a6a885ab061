/*
 * Cross-validates a learner batch by batch. It splits the example set on its special "batch"
 * attribute, optionally groups the batches into X partitions, and uses each part once as the test
 * set. In each fold the training subprocess learns on all other parts and the apply subprocess
 * evaluates the held-out part. The AverageVector results of all folds are combined into one
 * performance vector. After the folds, a model is trained on the full set only if the model port
 * is connected, and the criteria of a performance vector are stored for logging.
 */
package com.solrevex.operator.validation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.Value;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LoggingHandler;
import com.solrevex.tools.math.AverageVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Validation chain that splits the input example set by its batch attribute
 * into X parts, trains a model on all parts but one and evaluates it on the
 * remaining part, for each part in turn.
 */
public class SplittedXBatchValidation extends ValidationChain {

	/**
	 * Ports linking the outer operator with the training subprocess (0) and the apply subprocess
	 * (1).
	 */
	private final InputPort trainingSetInput = getInputPorts().getPortByName("training");

	private final OutputPort trainingProcessExampleSetOutput = getSubprocess(0).getInnerSources().getPortByName(
			"training");

	private final InputPort trainingProcessModelInput = getSubprocess(0).getInnerSinks().getPortByName("model");

	/**
	 * Passes extra objects from the training subprocess's sinks to the apply subprocess's sources.
	 */
	private final PortPairExtender throughExtender = new PortPairExtender("through", getSubprocess(0).getInnerSinks(),
			getSubprocess(1).getInnerSources());

	private final OutputPort applyProcessModelOutput = getSubprocess(1).getInnerSources().getPortByName("model");

	private final OutputPort applyProcessExampleSetOutput = getSubprocess(1).getInnerSources().getPortByName("test set");

	/**
	 * Collects averagable results from the apply subprocess and maps them onto the outer output
	 * ports.
	 */
	private final PortPairExtender applyProcessPerformancePortExtender = new PortPairExtender("averagable",
			getSubprocess(1).getInnerSinks(), getOutputPorts(), new MetaData(AverageVector.class));

	private final OutputPort modelOutput = (OutputPort) getOutputPorts().getPortByName("model");

	private final OutputPort exampleSetOutput = (OutputPort) getOutputPorts().getPortByName("training");

	/**
	 * This is the result of the last
	 * {@link com.solrevex.operator.performance.PerformanceEvaluator}.
	 */
	private double lastMainPerformance = Double.NaN;
	/**
	 * setResult resets these to NaN before each update, so any value not found stays NaN.
	 */
	private double lastMainVariance = Double.NaN;
	private double lastMainDeviation = Double.NaN;
	private double lastFirstPerformance = Double.NaN;
	private double lastSecondPerformance = Double.NaN;
	private double lastThirdPerformance = Double.NaN;

	public static final String PARAMETER_AVERAGE_PERFORMANCES_ONLY = "average_performances_only";

	/**
	 * Counter for the number of iterations.
	 */
	private int iteration;

    
	public SplittedXBatchValidation(OperatorDescription description) {
		super(description);

		// Exposes the index of the current fold, as set by the loop in estimatePerformance.
		addValue(new Value("iteration", "The number of the current iteration.") {

			public Object getValue() {
				return iteration;
			}

			public boolean isNominal() {
				return false;
			}
		});
	}

	/**
	 * Cross-validation runs first. Only afterwards is a final model learned on the whole set, and
	 * only when someone consumes it.
	 */
	public void doWork() throws OperatorException {
		ExampleSet eSet = (ExampleSet) trainingSetInput.getData();

		estimatePerformance(eSet);		
		if (modelOutput.isConnected()) {
			learn(eSet);
			modelOutput.deliver(trainingProcessModelInput.getData());
		}
		exampleSetOutput.deliver(eSet);

		boolean success = false;
		// Every performance vector found is passed to setResult, so with several the last one
		// decides the stored values.
		for (IOObject result : applyProcessPerformancePortExtender.getData()) {
			if (result instanceof PerformanceVector) {
				setResult((PerformanceVector) result);
				success = true;
			}
		}

		if (!success) {
			getLogger().warning("No performance vector found among averagable results. Performance will not be loggable.");
		}
	}

	/**
	 * Falls back to the first criterion when no main one is set. E.g. two criteria and no main
	 * criterion give main equal to criterion 0, while the third value stays NaN.
	 */
	private final void setResult(PerformanceVector pv) {
		lastMainPerformance = Double.NaN;
		lastMainVariance = Double.NaN;
		lastMainDeviation = Double.NaN;
		lastFirstPerformance = Double.NaN;
		lastSecondPerformance = Double.NaN;
		lastThirdPerformance = Double.NaN;

		if (pv != null) {
			PerformanceCriterion mainCriterion = pv.getMainCriterion();
			if ((mainCriterion == null) && (pv.size() > 0))
				mainCriterion = pv.getCriterion(0);
			if (mainCriterion != null) {
				lastMainPerformance = mainCriterion.getAverage();
				lastMainVariance = mainCriterion.getVariance();
				lastMainDeviation = mainCriterion.getStandardDeviation();
			}
			if (pv.size() >= 1) {
				PerformanceCriterion criterion = pv.getCriterion(0);
				if (criterion != null)
					lastFirstPerformance = criterion.getAverage();
			}
			if (pv.size() >= 2) {
				PerformanceCriterion criterion = pv.getCriterion(1);
				if (criterion != null)
					lastSecondPerformance = criterion.getAverage();
			}
			if (pv.size() >= 3) {
				PerformanceCriterion criterion = pv.getCriterion(2);
				if (criterion != null)
					lastThirdPerformance = criterion.getAverage();
			}
		}
	}

	/**
	 * Estimates the performance of the learner inside this validation chain.
	 * The batches of the input set are grouped into X partitions, each of
	 * which is used once as test set.
	 */
	public void estimatePerformance(ExampleSet inputSet) throws OperatorException {

		Attribute batchAttribute = inputSet.getAttributes().getSpecial("batch");
		if (batchAttribute == null)
			throw new UserError(this, 113, new Object[] { "batch" });
		SplittedExampleSet splittedES = SplittedExampleSet.splitByAttribute(inputSet, batchAttribute);

		// Without X each batch is its own fold.
		if (getParameter("X") != null) {			
			int numberOfPartitions = getParameterAsInt("X");

			splittedES.selectAllSubsets();
			
			// One slot per example, filled in batch order with the partition number of the
			// example's batch.
			int[] partitions = new int[splittedES.size()];
			// Integer division happens before rounding, e.g. 25 batches and X = 10 give 2 batches
			// per partition; fewer batches than X give 1, a partition each.
			int sentencesPerPartition = Math.max(1, Math.round(splittedES.getNumberOfSubsets() / numberOfPartitions));

			int partitionsCounter = 0;
			int currentPartition = 0;
			int counter = 0;
			for (int i=0; i<splittedES.getNumberOfSubsets(); i++){
				// Once a partition holds its share of batches the next one starts, capped at X-1.
				// E.g. 25 batches and X = 10 put batches 18 to 24 all into partition 9.
				if (counter >= sentencesPerPartition) {

					if (currentPartition < numberOfPartitions - 1)
						currentPartition++;

					counter = 0;
				}

				splittedES.selectSingleSubset(i);

				for (Iterator it = splittedES.iterator(); it.hasNext();) {
					it.next();
					partitions[partitionsCounter++] = currentPartition;
				}

				counter++;
			}

			splittedES.selectAllSubsets();

			// Partition numbers only rise, so the last entry plus one is the number of partitions
			// used, e.g. 3 for 3 batches and X = 10.
			Partition partition = new Partition(partitions, partitions[partitions.length - 1] + 1);
			splittedES = new SplittedExampleSet(splittedES, partition);
		}

		List<AverageVector> averageVectors = new ArrayList<AverageVector>();
		LoggingHandler logHandler = null;
		// Each fold trains on all subsets but one and then evaluates on that one.
		for (iteration = 0; iteration < splittedES.getNumberOfSubsets(); iteration++) {

			Runtime.getRuntime().gc();
			splittedES.selectAllSubsetsBut(iteration);			
			if (logHandler == null)
				logHandler = getLog();
			
			// Free memory counts both the free part of the heap and the heap not yet allocated up
			// to its maximum. It is logged at level 8 around learning and applying.
			long free = Runtime.getRuntime().freeMemory() + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory());
			logHandler.log("FREE MEM (vor Learn): " + new Long(free).toString(), 8);
			
			learn(splittedES);
			
			free = Runtime.getRuntime().freeMemory() + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory());
			logHandler.log("FREE MEM (nach Learn): " + new Long(free).toString(), 8);
			
			splittedES.selectSingleSubset(iteration);			
			
			evaluate(splittedES);
			for (IOObject result : applyProcessPerformancePortExtender.getData()) {
				if (result instanceof AverageVector) {
					averageVectors.add((AverageVector) result);
				}
			}

			free = Runtime.getRuntime().freeMemory() + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory());
			logHandler.log("FREE MEM (nach Apply): " + new Long(free).toString(), 8);
		}

		// Tools.getPerformanceVector combines the AverageVector results of all folds.
		PerformanceVector averagePerformance = Tools.getPerformanceVector(averageVectors);

		// The average goes out on the chain's first averagable port.
		if (!applyProcessPerformancePortExtender.getOutputPorts().isEmpty())
			applyProcessPerformancePortExtender.getOutputPorts().get(0).deliver(averagePerformance);

		AverageVector[] averageVectorArray = new AverageVector[averageVectors.size()];
		averageVectors.toArray(averageVectorArray);

		splittedES = null;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_AVERAGE_PERFORMANCES_ONLY,
				"Indicates if only performance vectors should be averaged or all types of averagable result vectors",
				true));	
		
		// X is limited to 1 to 100 and defaults to 10.
		types.add(new ParameterTypeInt("X", "Number of parts in which the exampleset is splitted.", 1, 100, 10));

		return types;
	}

	/**
	 * Gives no test set size metadata.
	 */
	protected MDInteger getTestSetSize(MDInteger trainingSetSize) throws UndefinedParameterError {
		return null;

	}

	/**
	 * Reports no capability, whatever is asked.
	 */
	public boolean supportsCapability(OperatorCapability lc) {
		return false;
	}

	/**
	 * Gives no training set size metadata.
	 */
	protected MDInteger getTrainingSetSize(MDInteger originalSize) throws UndefinedParameterError {
		return null;
	}

}
