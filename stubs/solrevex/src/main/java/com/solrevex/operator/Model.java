// Stand-in for the SolreVex host core (not in this repository, served by no registry): a learnt model that applies to example sets.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

public interface Model extends IOObject {

	/** Adds the predictions of the model to the example set and returns it. */
	ExampleSet apply(ExampleSet exampleSet) throws OperatorException;
}
