package com.solrevex.example.table.struct.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A labelled node of an ordered tree, as the tree kernels read it: children, productions (the label
 * with the labels of the children, optionally with ancestors as context) and depths.
 */
public interface KTreeNode extends Serializable {

	List<KTreeNode> children();

	KTreeNode getChild(int index);

	KTreeNode getParent();

	void setParent(KTreeNode parent);

	void addChild(KTreeNode child);

	String getLabel();

	void setLabel(String label);

	boolean isLeaf();

	/** The distance from the root. */
	int getDepth();

	/** The height of the subtree: 0 for a leaf, 1 for a node whose children are leaves. */
	int getDepthBelow();

	String getProduction();

	String getProduction(int contextSize);

	/** The inner nodes of the subtree, sorted by production. */
	NodeList getProductionList(int contextSize);

	/** The subtree in brackets, e.g. (S (NP John) (VP runs)). */
	String printTree();

	/** The subtree, one node a line. */
	String toString2();
}
