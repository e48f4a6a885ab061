// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator that gives an attribute of an example set a
// special role (or "regular"), to feed operators that look attributes up by role.
package com.solrevex.operator.preprocessing;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class SetRole extends Operator {

	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
	public static final String PARAMETER_TARGET_ROLE = "target_role";

	private final InputPort input = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set output");

	public SetRole(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(input, output);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class).copy();
		String name = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		Attribute attribute = exampleSet.getAttributes().get(name);
		if (attribute == null) {
			throw new UserError(this, 111, name);
		}
		String role = getParameterAsString(PARAMETER_TARGET_ROLE);
		exampleSet.getAttributes().remove(attribute);
		if ("regular".equals(role)) {
			exampleSet.getAttributes().addRegular(attribute);
		} else {
			exampleSet.getAttributes().setSpecialAttribute(attribute, role);
		}
		output.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The attribute whose role is set.", false));
		types.add(new ParameterTypeString(PARAMETER_TARGET_ROLE, "The role: regular or a special role name.", false));
		return types;
	}
}
