// Stand-in for the SolreVex host core (not in this repository, served by no registry): a split condition on a named attribute.
package com.solrevex.operator.learner.tree;

public abstract class AbstractSplitCondition implements SplitCondition {

	private static final long serialVersionUID = 1L;

	private final String attributeName;

	public AbstractSplitCondition(String attributeName) {
		this.attributeName = attributeName;
	}

	@Override
	public String getAttributeName() {
		return attributeName;
	}

	@Override
	public String toString() {
		return attributeName + " " + getRelation() + " " + getValueString();
	}
}
