// Stand-in for the SolreVex host core (not in this repository, served by no registry): met when a parameter has one of the given values.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public class EqualStringCondition extends ParameterCondition {

	private final String[] values;

	public EqualStringCondition(ParameterHandler handler, String conditionKey, boolean becomeMandatory,
			String... values) {
		super(handler, conditionKey, becomeMandatory);
		this.values = values;
	}

	@Override
	public boolean isConditionFullfilled() throws UndefinedParameterError {
		String value = handler.getParameterAsString(conditionKey);
		for (String candidate : values) {
			if (candidate.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
