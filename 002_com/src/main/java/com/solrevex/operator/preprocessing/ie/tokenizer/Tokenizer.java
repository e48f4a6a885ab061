/*
 * Contract for operators that turn an example set into a tokenized one.
 */
package com.solrevex.operator.preprocessing.ie.tokenizer;

import com.solrevex.example.ExampleSet;

public interface Tokenizer {
	public ExampleSet apply(ExampleSet eSet);
}
