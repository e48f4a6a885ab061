// Stand-in for the SolreVex host core (not in this repository, served by no registry): operators whose unconnected outputs are not warned about (writers).
package com.solrevex.gui.tools;

import java.util.LinkedHashSet;
import java.util.Set;

import com.solrevex.operator.Operator;

public class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> CLASSES = new LinkedHashSet<>();

	public static synchronized void addOperatorClass(Class<? extends Operator> operatorClass) {
		CLASSES.add(operatorClass);
	}

	public static synchronized boolean isResultWarningSuppressed(Operator operator) {
		for (Class<? extends Operator> operatorClass : CLASSES) {
			if (operatorClass.isInstance(operator)) {
				return true;
			}
		}
		return false;
	}
}
