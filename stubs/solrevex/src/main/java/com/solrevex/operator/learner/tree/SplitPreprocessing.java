// Stand-in for the SolreVex host core (not in this repository, served by no registry): prepares the example set of a node before its split is chosen.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;

public interface SplitPreprocessing {

	ExampleSet preprocess(ExampleSet exampleSet);
}
