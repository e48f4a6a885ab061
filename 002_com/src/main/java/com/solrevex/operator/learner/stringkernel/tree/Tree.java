package com.solrevex.operator.learner.stringkernel.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple labelled tree node for pruning: children in order and a link to the parent.
 */
public class Tree implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;

	private Tree parent;

	private final List<Tree> children = new ArrayList<Tree>();

	public Tree() {
	}

	/** The children, in order; changes to the list change the tree (parents are not set by it). */
	public List<Tree> children() {
		return children;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Tree getParent() {
		return parent;
	}

	public void setParent(Tree parent) {
		this.parent = parent;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** The leaves of the subtree, left to right. */
	public ArrayList<Tree> getLeafs() {
		ArrayList<Tree> leafs = new ArrayList<Tree>();
		collectLeafs(this, leafs);
		return leafs;
	}

	private static void collectLeafs(Tree node, List<Tree> leafs) {
		if (node.isLeaf()) {
			leafs.add(node);
		}
		for (Tree child : node.children) {
			collectLeafs(child, leafs);
		}
	}

	/** Puts the node between this node and its parent, in this node's place. */
	public void insertNodeAbove(Tree node) {
		if (parent != null) {
			int index = parent.children.indexOf(this);
			parent.children.set(index, node);
		}
		node.parent = parent;
		node.children.add(this);
		parent = node;
	}

	@Override
	public String toString() {
		if (isLeaf()) {
			return String.valueOf(label);
		}
		StringBuilder s = new StringBuilder("(").append(label);
		for (Tree child : children) {
			s.append(' ').append(child);
		}
		return s.append(')').toString();
	}
}
