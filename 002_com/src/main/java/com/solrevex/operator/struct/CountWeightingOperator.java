package com.solrevex.operator.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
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

/**
 * Computes a weight for each example based on the value of a given attribute.
 * The result is a weight that is equal to the relative or the total number of
 * feature vectors describing the same object in the space. The weights returned
 * by this operator represent the number of examples represented by each feature
 * vector.
 * 
 * 
 */
public class CountWeightingOperator extends Operator {
	public static final String PARAMETER_INVERSE_WEIGHTS = "inverseWeighting";
	public static final String PARAMETER_RELATIVE_WEIGHTS = "relativeWeighting";
	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute";

	/**
	 * Constructor
	 * 
	 * @param description
	 *            Description of the operator
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public CountWeightingOperator(OperatorDescription description) throws OperatorException {
		super(description);
	}

	public IOObject[] apply() throws OperatorException {
		ExampleSet exampleSet = getInput(ExampleSet.class);
		boolean inverseWeights = getParameterAsBoolean(PARAMETER_INVERSE_WEIGHTS);
		boolean relativeWeights = getParameterAsBoolean(PARAMETER_RELATIVE_WEIGHTS);
		Map<Double, Double> wMap = new HashMap<Double, Double>();
		
		String parameter;
		
		
		parameter=getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		Attribute id = exampleSet.getAttributes().get(parameter);
		if(id==null)throw new OperatorException("No attribute \""+parameter+"\" given!");
		Attribute weight = exampleSet.getAttributes().getWeight();
		if (weight == null) {
			// Creates the weight attribute when absent so that setWeight has somewhere to store
			// its value.
			weight = Tools.createSpecialAttribute(exampleSet, Attributes.WEIGHT_NAME, Ontology.REAL);
		}
		
		// First pass counts examples per distinct value. Double keys compare by bit pattern, so
		// missing values (NaN) form one group, while 0.0 and -0.0 form two.
		for (Example ex : exampleSet) {
			Double cid = ex.getValue(id);
			Double count = wMap.get(cid);
			if (count == null) {
				count = 1d;
			} else {
				count++;
			}
			wMap.put(cid, count);
		}

		for (Example example : exampleSet) {
			Double cid = example.getValue(id);
			Double count = wMap.get(cid);
			// Pass one counted every value of this same set, so a count is always found; if the 0
			// default were ever used, inverting it would give infinity.
			if (count == null) {
				count = 0d;
			}
			if (relativeWeights) {
				// Divides by the number of examples. With values a, a, b the counts are 2 and 1,
				// and the relative weights are 2/3 and 1/3.
				count /= exampleSet.size();
			}
			if (inverseWeights) {
				// Inversion runs after the relative step. In the example above it gives 1.5 for a
				// and 3.0 for b.
				count = 1 / count;
			}
			example.setWeight(count);
		}

		return new IOObject[] { exampleSet };
	}

	public Class<?>[] getInputClasses() {
		return new Class[] { ExampleSet.class };
	}

	public Class<?>[] getOutputClasses() {
		return new Class[] { ExampleSet.class };
	}

	/**
	 * @return the parameter types provided by this operator
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "",false));
		
		types.add(new ParameterTypeBoolean(PARAMETER_INVERSE_WEIGHTS, "", false));
		types.add(new ParameterTypeBoolean(PARAMETER_RELATIVE_WEIGHTS, "", false));
		return types;
	}

}
