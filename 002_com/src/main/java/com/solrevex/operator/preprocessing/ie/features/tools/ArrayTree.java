/*
 * Flattens a Stanford parse tree into parallel arrays indexed by pre-order position, so a node is
 * addressed by an int instead of an object. The constructor first collects every node through the
 * tree's iterator. It then fills each node's label, child indices and production string. toTree
 * walks those arrays from index 0 to rebuild an equivalent tree.
 */
package com.solrevex.operator.preprocessing.ie.features.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import edu.stanford.nlp.trees.LabeledScoredTreeFactory;
import edu.stanford.nlp.trees.Tree;

/**
 * A parse tree in array form: the nodes in pre-order, each with its label, the indices of its
 * children and its production (label and children's labels).
 */
public class ArrayTree implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] labels;

	private final int[][] children;

	private final String[] productions;

	public ArrayTree(Tree tree) {
		List<Tree> nodes = new ArrayList<Tree>();
		// The Tree iterator yields nodes in pre-order, so index 0 is the root and each parent
		// comes before its children; toTree starts from 0 for this reason.
		for (Tree node : tree) {
			nodes.add(node);
		}
		labels = new String[nodes.size()];
		children = new int[nodes.size()][];
		productions = new String[nodes.size()];
		for (int i = 0; i < nodes.size(); i++) {
			Tree node = nodes.get(i);
			labels[i] = node.value();
			Tree[] kids = node.children();
			children[i] = new int[kids.length];
			// For (S (NP John)) the productions are "S -> NP", "NP -> John" and "John ->", because
			// a leaf has nothing after the arrow.
			StringBuilder production = new StringBuilder(labels[i]).append(" ->");
			for (int k = 0; k < kids.length; k++) {
				// indexOf compares by identity, so two equal subtrees in different places keep
				// different indices. The search is linear, which makes construction quadratic in
				// the node count.
				children[i][k] = indexOf(nodes, kids[k]);
				production.append(' ').append(kids[k].value());
			}
			productions[i] = production.toString();
		}
	}

	private static int indexOf(List<Tree> nodes, Tree node) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i) == node) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return labels.length;
	}

	public String getLabel(int node) {
		return labels[node];
	}

	public int[] getChildren(int node) {
		return children[node];
	}

	public String getProduction(int node) {
		return productions[node];
	}

	/** The parse tree again. */
	public Tree toTree() {
		return toTree(0, new LabeledScoredTreeFactory());
	}

	private Tree toTree(int node, LabeledScoredTreeFactory factory) {
		// Any node stored with no children, leaf or not, comes back as a leaf built from its
		// label.
		if (children[node].length == 0) {
			return factory.newLeaf(labels[node]);
		}
		List<Tree> kids = new ArrayList<Tree>();
		for (int child : children[node]) {
			kids.add(toTree(child, factory));
		}
		return factory.newTreeNode(labels[node], kids);
	}
}
