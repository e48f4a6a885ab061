// Stand-in for the SolreVex host core (not in this repository, served by no registry): prunes a grown tree.
package com.solrevex.operator.learner.tree;

public interface Pruner {

	void prune(Tree root);
}
