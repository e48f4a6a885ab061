// Stand-in for the SolreVex host core (not in this repository, served by no registry): a decision tree as a model.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

public class TreeModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final Tree root;

	public TreeModel(ExampleSet exampleSet, Tree root) {
		super(exampleSet);
		this.root = root;
	}

	public Tree getRoot() {
		return root;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) {
		for (Example example : exampleSet) {
			example.setValue(predictedLabel, predictedLabel.getMapping().mapString(root.predict(example)));
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		return "TreeModel" + root;
	}
}
