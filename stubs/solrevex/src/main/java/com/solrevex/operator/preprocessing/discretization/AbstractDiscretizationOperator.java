// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of discretization operators: makes a discretization model
// from the example set, applies it and delivers the discretized set and the model.
package com.solrevex.operator.preprocessing.discretization;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.PreprocessingModel;

public abstract class AbstractDiscretizationOperator extends Operator {

	private static final List<Class<? extends AbstractDiscretizationOperator>> DISCRETIZATION_OPERATORS = new ArrayList<>();

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");

	public AbstractDiscretizationOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(exampleSetOutput, ExampleSet.class);
		getTransformer().addGenerationRule(modelOutput, getPreprocessingModelClass());
	}

	public static void registerDiscretizationOperator(Class<? extends AbstractDiscretizationOperator> operatorClass) {
		DISCRETIZATION_OPERATORS.add(operatorClass);
	}

	public abstract PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException;

	public abstract Class<? extends PreprocessingModel> getPreprocessingModelClass();

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		PreprocessingModel model = createPreprocessingModel(exampleSet);
		exampleSetOutput.deliver(model.apply(exampleSet));
		modelOutput.deliver(model);
	}
}
