// Stand-in for the SolreVex host core (not in this repository, served by no registry): a model that changes example sets, made from one example set and
// applied to others.
package com.solrevex.operator.preprocessing;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

public abstract class PreprocessingModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** A new example set; the given one stays as it is. */
	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;
}
