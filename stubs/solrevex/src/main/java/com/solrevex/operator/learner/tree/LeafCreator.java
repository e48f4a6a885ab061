// Stand-in for the SolreVex host core (not in this repository, served by no registry): turns a node into a leaf.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;

public interface LeafCreator {

	void changeTreeToLeaf(Tree node, ExampleSet exampleSet);
}
