package com.solrevex.operator.tools;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;

/**
 * This is the abstract super class for all operators writing example sets.
 * 
 */
public abstract class AbstractExampleSetWriter extends AbstractWriter<ExampleSet> {

	/**
	 * Fixes ExampleSet as the object type handled by AbstractWriter.
	 */
	public AbstractExampleSetWriter(OperatorDescription description) {
		super(description, ExampleSet.class);
	}
}
