// Stand-in for the SolreVex host core (not in this repository, served by no registry): met when a category parameter has one of the given indices.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public class EqualTypeCondition extends ParameterCondition {

	private final String[] options;
	private final int[] types;

	public EqualTypeCondition(ParameterHandler handler, String conditionKey, String[] options, boolean becomeMandatory,
			int... types) {
		super(handler, conditionKey, becomeMandatory);
		this.options = options;
		this.types = types;
	}

	public String[] getOptions() {
		return options;
	}

	@Override
	public boolean isConditionFullfilled() throws UndefinedParameterError {
		int index = handler.getParameterAsInt(conditionKey);
		for (int type : types) {
			if (type == index) {
				return true;
			}
		}
		return false;
	}
}
