// Stand-in for the SolreVex host core (not in this repository, served by no registry): checks on example sets.
package com.solrevex.example;

import java.util.Iterator;

import com.solrevex.operator.UserError;

public class Tools {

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
