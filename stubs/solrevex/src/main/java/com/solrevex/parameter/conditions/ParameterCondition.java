// Stand-in for the SolreVex host core (not in this repository, served by no registry): a condition under which a parameter matters.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class ParameterCondition {

	protected final ParameterHandler handler;
	protected final String conditionKey;
	protected boolean becomeMandatory;

	protected ParameterCondition(ParameterHandler handler, String conditionKey, boolean becomeMandatory) {
		this.handler = handler;
		this.conditionKey = conditionKey;
		this.becomeMandatory = becomeMandatory;
	}

	/** A condition that reads no single parameter: the subclass decides from what it sees. */
	protected ParameterCondition(ParameterHandler handler, boolean becomeMandatory) {
		this(handler, null, becomeMandatory);
	}

	public abstract boolean isConditionFullfilled() throws UndefinedParameterError;

	/** Whether the parameter that registered this condition is in use. */
	public boolean dependencyMet() {
		try {
			return isConditionFullfilled();
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public boolean becomeMandatory() {
		return becomeMandatory;
	}
}
