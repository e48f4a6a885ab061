// Stand-in for the SolreVex host core (not in this repository, served by no registry): the registry of operators by key, filled from the plug-in descriptors.
package com.solrevex.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;

public class OperatorService {

	private static final Map<String, OperatorDescription> BY_KEY = new LinkedHashMap<>();

	public static void registerOperator(OperatorDescription description) {
		BY_KEY.put(description.getKey(), description);
	}

	public static OperatorDescription getOperatorDescription(String key) {
		return BY_KEY.get(key);
	}

	public static Map<String, OperatorDescription> getOperatorDescriptions() {
		return BY_KEY;
	}

	public static Operator createOperator(String key) throws OperatorCreationException {
		OperatorDescription description = BY_KEY.get(key);
		if (description == null) {
			throw new OperatorCreationException("Unknown operator key '" + key + "'.");
		}
		return description.createOperatorInstance();
	}

	/** An operator of the class, through its registered description, or an unregistered one. */
	@SuppressWarnings("unchecked")
	public static <T extends Operator> T createOperator(Class<T> operatorClass) throws OperatorCreationException {
		for (OperatorDescription description : BY_KEY.values()) {
			if (description.getOperatorClass() == operatorClass) {
				return (T) description.createOperatorInstance();
			}
		}
		return (T) new OperatorDescription(operatorClass.getSimpleName(), operatorClass).createOperatorInstance();
	}
}
