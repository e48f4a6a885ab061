/*
 * Turns incoming attribute weights into a 0/1 selection mask. The k attributes with the highest
 * weights get 1, or those with the lowest when inverse is set, and all others get 0. When k is
 * below 1, the count comes from the fraction p of all attributes. The weights object read from the
 * input port is changed in place and delivered to the output port, and the pass-through rule
 * copies the input metadata to that port.
 */
package com.solrevex.operator.mfs;

import com.solrevex.example.AttributeWeights;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

public class TopK extends Operator {

	public static final String PARAMETER_K = "k";

	public static final String PARAMETER_P = "p";

	public static final String PARAMETER_INVERSE = "inverse";

	public static final String PARAMETER_ABSOLUTE = "absolute weights";

	public TopK(OperatorDescription description) {
		super(description);
		// The port fields are initialised before this constructor body runs, so weightsInput and
		// weightsOutput are non-null when the rule is added.
		getTransformer().addRule(new PassThroughRule(weightsInput, weightsOutput, false));
	}

	private final InputPort weightsInput = getInputPorts().createPort("weights", AttributeWeights.class);

	private final OutputPort weightsOutput = getOutputPorts().createPort("weights");

	public void doWork() throws OperatorException {
		AttributeWeights weights = weightsInput.getData();

		String[] attributeNames = new String[weights.getAttributeNames().size()];
		attributeNames = weights.getAttributeNames().toArray(attributeNames);

		int k = getParameterAsInt(PARAMETER_K);
		double p = getParameterAsDouble(PARAMETER_P);
		boolean inverse = getParameterAsBoolean(PARAMETER_INVERSE);
		boolean absolute = getParameterAsBoolean(PARAMETER_ABSOLUTE);
		// Given the parameter range, k can only be 0 here; k then becomes p times the attribute
		// count, truncated, e.g. p=0.1 with 25 attributes gives 2.
		if (k < 1) {
			k = (int) (p * weights.size());
		}
		// Direction -1 gives top-k order and 1 bottom-k order, following the inverse parameter;
		// the last argument selects comparison by absolute weight.
		weights.sortByWeight(attributeNames, inverse ? 1 : -1, absolute ? 1 : 0);
		for (int i = 0; i < k; i++) {
			// Guards a k larger than the attribute count; in that case every attribute gets 1 and
			// the zeroing loop below does not run.
			if (i < attributeNames.length) {
				weights.setWeight(attributeNames[i], 1.0D);
			}
		}
		for (int i = k; i < attributeNames.length; i++) {
			weights.setWeight(attributeNames[i], 0.0D);
		}
		weightsOutput.deliver(weights);
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeInt(PARAMETER_K, "The number of features to select. If k<1 percentage p is used.",
				0, Integer.MAX_VALUE, 100));
		types.add(new ParameterTypeDouble(PARAMETER_P,
				"The percentage of features to select. If k=0 percentage p is used.", 0.0D, 1.0D, 0.1D));
		types.add(new ParameterTypeBoolean(PARAMETER_INVERSE, "Use the bottom-k instead of top-k.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ABSOLUTE, "Use absolute weights.", false));
		return types;
	}
}
