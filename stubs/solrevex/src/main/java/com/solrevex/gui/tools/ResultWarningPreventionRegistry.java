// Stand-in for the SolreVex host core (not in this repository, served by no registry): the operators whose unconnected outputs give no warning (they act by side effect).
package com.solrevex.gui.tools;

import java.util.LinkedHashSet;
import java.util.Set;

import com.solrevex.operator.Operator;

public class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> CLASSES = new LinkedHashSet<>();

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		CLASSES.add(operatorClass);
	}

	public static boolean isResultWarningSuppressed(Operator operator) {
		return CLASSES.contains(operator.getClass());
	}
}
