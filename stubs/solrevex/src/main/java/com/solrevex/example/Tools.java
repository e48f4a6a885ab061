// Stand-in for the SolreVex host core (not in this repository, served by no registry): helpers and checks for example sets.
package com.solrevex.example;

import java.util.Iterator;

import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.UserError;

public class Tools {

	/** Adds a new column of the type to the table, filled with missing values, and gives it the special role. */
	public static Attribute createSpecialAttribute(ExampleSet exampleSet, String name, int valueType) {
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().setSpecialAttribute(attribute, name);
		return attribute;
	}

	/** Whether the value is (almost) the default. */
	public static boolean isDefault(double defaultValue, double value) {
		if (Double.isNaN(defaultValue)) {
			return Double.isNaN(value);
		}
		return Math.abs(defaultValue - value) < 1e-10;
	}

	/** Raises a user error (139) when any value of the set is missing. */
	public static void onlyNonMissingValues(ExampleSet exampleSet, String task) throws UserError {
		for (Example example : exampleSet) {
			Iterator<Attribute> attributes = exampleSet.getAttributes().allAttributes();
			while (attributes.hasNext()) {
				Attribute attribute = attributes.next();
				if (Double.isNaN(example.getValue(attribute))) {
					throw new UserError(null, 139, task, attribute.getName());
				}
			}
		}
	}
}
