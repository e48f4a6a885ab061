// Stand-in for the SolreVex host core (not in this repository, served by no registry): a learned model that can be applied to an example set.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

public interface Model extends IOObject {

	ExampleSet apply(ExampleSet exampleSet) throws OperatorException;
}
