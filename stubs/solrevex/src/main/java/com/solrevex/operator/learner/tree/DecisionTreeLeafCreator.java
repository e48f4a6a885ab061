// Stand-in for the SolreVex host core (not in this repository, served by no registry): a leaf predicting the most frequent label of its examples.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;

public class DecisionTreeLeafCreator implements LeafCreator {

	@Override
	public void changeTreeToLeaf(Tree node, ExampleSet exampleSet) {
		node.setCounts(Tree.countLabels(exampleSet));
		node.setLeaf(true);
	}
}
