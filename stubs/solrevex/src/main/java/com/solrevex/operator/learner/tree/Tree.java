// Stand-in for the SolreVex host core (not in this repository, served by no registry): a node of a decision tree: a leaf label or children reached through split conditions.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.ExampleSet;

public class Tree implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ExampleSet trainingSet;
	private String label;
	private final Map<Tree, SplitCondition> children = new LinkedHashMap<>();

	public Tree(ExampleSet trainingSet) {
		this.trainingSet = trainingSet;
	}

	public ExampleSet getTrainingSet() {
		return trainingSet;
	}

	public void setLeaf(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public void addChild(Tree child, SplitCondition condition) {
		children.put(child, condition);
	}

	public List<Tree> getChildren() {
		return new ArrayList<>(children.keySet());
	}

	public SplitCondition getCondition(Tree child) {
		return children.get(child);
	}

	/** The tree as indented text, one line a node, the edge's condition before each child. */
	public String toString(String indent) {
		StringBuilder text = new StringBuilder(indent).append(label == null ? "" : label);
		for (Map.Entry<Tree, SplitCondition> child : children.entrySet()) {
			text.append(System.lineSeparator()).append(indent).append("|  ").append(child.getValue().getValueString())
					.append(System.lineSeparator()).append(child.getKey().toString(indent + "|  "));
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}
}
