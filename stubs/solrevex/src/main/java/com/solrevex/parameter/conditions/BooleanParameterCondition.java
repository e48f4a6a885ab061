// Stand-in for the SolreVex host core (not in this repository, served by no registry): met when a boolean parameter has the given value.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class BooleanParameterCondition extends ParameterCondition {

	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionKey, boolean becomeMandatory,
			boolean conditionValue) {
		super(handler, conditionKey, becomeMandatory);
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		return handler.getParameterAsBoolean(conditionKey) == conditionValue;
	}
}
