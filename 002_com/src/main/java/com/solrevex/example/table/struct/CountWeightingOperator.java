/*
 * Sets each example's weight from how often its value of a chosen attribute occurs in the example
 * set. A first pass counts occurrences per value in a map. A second pass reads each example's
 * count, optionally divides it by the example set size and optionally inverts it, then stores it
 * as the weight. If the set has no weight attribute yet, one is created first.
 */
package com.solrevex.example.table.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountWeightingOperator extends Operator {

	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute";
	public static final String PARAMETER_INVERSE_WEIGHTS = "inverseWeighting";
	public static final String PARAMETER_RELATIVE_WEIGHTS = "relativeWeighting";

	public CountWeightingOperator(OperatorDescription desc) throws OperatorException {
		super(desc);
	}

	public IOObject[] apply() throws OperatorException { 
		ExampleSet examples = getInput(ExampleSet.class);
		boolean inverse = getParameterAsBoolean(PARAMETER_INVERSE_WEIGHTS);
		boolean relative = getParameterAsBoolean(PARAMETER_RELATIVE_WEIGHTS);

		// Keys are the attribute's raw double values, so nominal values are counted by their
		// index, and because Double.equals treats NaN as equal to NaN, all missing values share
		// one count.
		Map<Double, Double> weights = new HashMap<Double, Double>();
		String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		Attribute id = examples.getAttributes().get(attributeName);
		// An unknown attribute name stops the operator before any weight attribute is created.
		if (id == null) {
			throw new OperatorException("No attribute \"" + attributeName + "\" given!"); 
		}

		Attribute weight = examples.getAttributes().getWeight();
		if (weight == null) {
			// The new attribute is only declared here; setWeight in the second pass fills it for
			// every example.
			weight = Tools.createSpecialAttribute(examples, "weight", Ontology.REAL);
		}

		for (Example ex : examples) {
			Double idValue = ex.getValue(id);
			// A value seen for the first time starts at 1.0, so values a, a, b give counts a=2.0
			// and b=1.0.
			Double weightValue = weights.get(idValue);
			if (weightValue == null)
				weightValue = 1.0;
			else 
				weightValue += 1.0;
			weights.put(idValue, weightValue);
		}

		for (Example example : examples) {
			Double idValue = example.getValue(id);
			Double weightValue = weights.get(idValue);
			if (weightValue == null) 
				weightValue = 0.0;
			// Divides by the number of examples: with a=2, b=1 this gives a=2/3, b=1/3.
			if(relative)
				weightValue = weightValue / examples.size();
			// Applied after the relative step, so both together give examples/count: a=1.5, b=3.0
			// in the example above.
			if (inverse)
				weightValue = 1 / weightValue;
			// With neither option set, the weight is the raw count, so each example of value a
			// gets 2.0.
			example.setWeight(weightValue);
		}
		return new IOObject[] {examples};
	}


	public Class<?>[] getInputClasses() {
		return new Class[] { ExampleSet.class };
	}

	public Class<?>[] getOutputClasses() {
		return new Class[] { ExampleSet.class };
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "", false));
		types.add(new ParameterTypeBoolean(PARAMETER_INVERSE_WEIGHTS, "", false));
		types.add(new ParameterTypeBoolean(PARAMETER_RELATIVE_WEIGHTS, "", false));
		return types;
	}



}
