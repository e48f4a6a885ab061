// Stand-in for the SolreVex host core (not in this repository, served by no registry): gives an attribute of an example set a role ("regular" takes it away); parameters name, target_role.
package com.solrevex.operator.preprocessing.filter;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

public class ChangeAttributeRole extends Operator {

	public ChangeAttributeRole(OperatorDescription description) {
		super(description);
	}

	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String name = getParameterAsString("name");
		String role = getParameterAsString("target_role");
		Attribute attribute = exampleSet.getAttributes().get(name);
		if (attribute == null) {
			throw new UserError(this, 111, name);
		}
		if (role == null || role.equals("regular")) {
			AttributeRole current = exampleSet.getAttributes().getRole(attribute);
			if (current != null) {
				current.changeToRegular();
			}
		} else {
			exampleSet.getAttributes().setSpecialAttribute(attribute, role);
		}
		return exampleSet;
	}
}
