package com.solrevex.operator.preprocessing.ie.features.tools;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

/**
 * The base of the information-extraction preprocessing operators: for each example it computes one
 * new nominal value and stores it in a new attribute named by the parameter "operatorName". A
 * missing value (null) stays unknown.
 */
public abstract class PreprocessOperatorImpl extends Operator {

	public static final String PARAMETER_OPERATOR_NAME = "operatorName";

	protected InputPort exampleSetInput = getInputPorts().createPort("example set input");

	protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public PreprocessOperatorImpl(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	/** The value of the new attribute for the current example of the iteration, or null. */
	protected abstract String newValue(ExampleIteration iteration) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData();
		Attribute attribute = AttributeFactory.createAttribute(getParameterAsString(PARAMETER_OPERATOR_NAME),
				Ontology.NOMINAL);
		String[] values = new String[exampleSet.size()];
		ExampleIteration iteration = new ExampleIteration(exampleSet);
		while (iteration.hasNext()) {
			iteration.next();
			values[iteration.getIndex()] = newValue(iteration);
		}
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().addRegular(attribute);
		for (int i = 0; i < values.length; i++) {
			exampleSet.getExample(i).setValue(attribute, values[i]);
		}
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_OPERATOR_NAME, "The name of the new attribute.", false));
		return types;
	}
}
