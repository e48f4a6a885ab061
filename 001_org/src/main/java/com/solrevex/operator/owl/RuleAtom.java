/*
 * Holds one atom of a rule, a predicate with one or two arguments, and prints it as name(args);
 * toExtString also puts the predicate group and id in front.
 */
package com.solrevex.operator.owl;

/**
 * This class denotes an Atom of a rule.
 * 
 */
public class RuleAtom {
	public int predGroup;

	public int predId;

	public String predName;

	public String arg1;

	public String arg2;

	public String toString() {
		if (arg2 == null) {
			return String.format("%s(%s)", predName, arg1);
		}
		return String.format("%s(%s,%s)", predName, arg1, arg2);
	}

	public String toExtString() {
		if (arg2 == null) {
			return String.format("[%d:%d]%s(%s)", predGroup, predId, predName, arg1);
		}
		return String.format("[%d:%d]%s(%s,%s)", predGroup, predId, predName, arg1, arg2);
	}

}
