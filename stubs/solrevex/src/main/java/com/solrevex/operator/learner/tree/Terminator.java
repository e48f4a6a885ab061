// Stand-in for the SolreVex host core (not in this repository, served by no registry): a rule that ends the growth of a tree at a node.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public interface Terminator {

	boolean shouldStop(ExampleSet exampleSet, int depth);

	/** All examples have one label. */
	static Terminator singleLabel() {
		return (exampleSet, depth) -> {
			double first = Double.NaN;
			for (Example example : exampleSet) {
				if (!Double.isNaN(first) && example.getLabel() != first) {
					return false;
				}
				first = example.getLabel();
			}
			return true;
		};
	}

	/** No regular attribute is left to split on. */
	static Terminator noAttributeLeft() {
		return (exampleSet, depth) -> exampleSet.getAttributes().size() == 0;
	}
}
