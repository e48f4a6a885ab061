// Stand-in for the SolreVex host core (not in this repository, served by no registry): the test on an edge of a decision tree.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;

import com.solrevex.example.Example;

public interface SplitCondition extends Serializable {

	String getAttributeName();

	String getRelation();

	String getValue();

	String getValueString();

	boolean test(Example example);
}
