// Stand-in for the SolreVex host core (not in this repository, served by no registry): a node of a decision tree: the label counts of its examples and its children, each behind a split condition.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class Tree implements Serializable {

	private static final long serialVersionUID = 1L;

	/** attribute = value (nominal), or attribute <= / > split value (numerical). */
	public static class Edge implements Serializable {

		private static final long serialVersionUID = 1L;

		final String attributeName;
		final String value;
		final double splitValue;
		final boolean lessOrEqual;
		final Tree child;
		final SplitCondition condition;

		Edge(String attributeName, String value, double splitValue, boolean lessOrEqual, Tree child) {
			this(attributeName, value, splitValue, lessOrEqual, child, null);
		}

		Edge(String attributeName, String value, double splitValue, boolean lessOrEqual, Tree child, SplitCondition condition) {
			this.attributeName = attributeName;
			this.value = value;
			this.splitValue = splitValue;
			this.lessOrEqual = lessOrEqual;
			this.child = child;
			this.condition = condition;
		}

		public Tree getChild() {
			return child;
		}

		/** The attribute the edge tests. */
		public String getAttributeName() {
			return attributeName;
		}

		/** The condition the edge was made with, or null for an edge by value or split value. */
		public SplitCondition getCondition() {
			return condition;
		}

		boolean accepts(Example example) {
			if (condition != null) {
				return condition.test(example);
			}
			Attribute attribute = example.getAttributes().get(attributeName);
			if (attribute == null) {
				return false;
			}
			if (value != null) {
				return value.equals(example.getValueAsString(attribute));
			}
			double x = example.getValue(attribute);
			return lessOrEqual ? x <= splitValue : x > splitValue;
		}

		@Override
		public String toString() {
			if (condition != null) {
				return condition.getValueString();
			}
			return attributeName + (value != null ? " = " + value : (lessOrEqual ? " <= " : " > ") + splitValue);
		}
	}

	private Map<String, Integer> counts = new LinkedHashMap<>();
	private boolean leaf;
	private String leafLabel;
	private final List<Edge> children = new ArrayList<>();

	public Tree() {
	}

	/** A node of a tree built on the example set. */
	public Tree(ExampleSet trainingSet) {
	}

	public static Map<String, Integer> countLabels(ExampleSet exampleSet) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		Attribute label = exampleSet.getAttributes().getLabel();
		for (Example example : exampleSet) {
			counts.merge(example.getValueAsString(label), 1, Integer::sum);
		}
		return counts;
	}

	public void setCounts(Map<String, Integer> counts) {
		this.counts = counts;
	}

	public Map<String, Integer> getCounts() {
		return counts;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	/** Names the node; the name stands for the majority label. */
	public void setLeaf(String label) {
		this.leafLabel = label;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void addChild(Tree child, SplitCondition condition) {
		children.add(new Edge(condition.getAttributeName(), null, Double.NaN, false, child, condition));
	}

	public void addChild(String attributeName, String value, Tree child) {
		children.add(new Edge(attributeName, value, Double.NaN, false, child));
	}

	public void addChild(String attributeName, double splitValue, boolean lessOrEqual, Tree child) {
		children.add(new Edge(attributeName, null, splitValue, lessOrEqual, child));
	}

	public List<Edge> getChildren() {
		return children;
	}

	/** The most frequent label (the first on ties). */
	public String getLabel() {
		if (leafLabel != null) {
			return leafLabel;
		}
		String best = null;
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (best == null || entry.getValue() > counts.get(best)) {
				best = entry.getKey();
			}
		}
		return best;
	}

	/** The label of the leaf the example reaches; where no edge fits, the majority label of that node. */
	public String predict(Example example) {
		for (Edge edge : children) {
			if (edge.accepts(example)) {
				return edge.child.predict(example);
			}
		}
		return getLabel();
	}

	public int getNumberOfLeaves() {
		if (children.isEmpty()) {
			return 1;
		}
		int leaves = 0;
		for (Edge edge : children) {
			leaves += edge.child.getNumberOfLeaves();
		}
		return leaves;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		write(result, "");
		return result.toString();
	}

	private void write(StringBuilder result, String indent) {
		if (children.isEmpty()) {
			result.append(": ").append(getLabel()).append(' ').append(counts);
			return;
		}
		for (Edge edge : children) {
			result.append(System.lineSeparator()).append(indent).append(edge);
			edge.child.write(result, indent + "|   ");
		}
	}
}
