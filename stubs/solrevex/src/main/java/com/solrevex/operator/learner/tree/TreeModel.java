// Stand-in for the SolreVex host core (not in this repository, served by no registry): a model holding a decision tree and the example set it was built on.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.ResultObjectAdapter;

public class TreeModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final ExampleSet trainingHeader;
	private final Tree root;

	public TreeModel(ExampleSet exampleSet, Tree root) {
		this.trainingHeader = exampleSet;
		this.root = root;
	}

	public Tree getRoot() {
		return root;
	}

	public ExampleSet getExampleSet() {
		return trainingHeader;
	}

	@Override
	public String toResultString() {
		return toString() + System.lineSeparator() + root;
	}
}
