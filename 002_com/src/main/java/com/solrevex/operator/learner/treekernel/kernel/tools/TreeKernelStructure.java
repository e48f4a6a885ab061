package com.solrevex.operator.learner.treekernel.kernel.tools;

import com.solrevex.example.table.struct.tree.AbstractKTreeNode;

import edu.stanford.nlp.trees.Tree;

/**
 * The plain kernel structure of a parse tree: a node tree with the labels of the parse tree, which
 * the tree kernels read as {@link com.solrevex.example.table.struct.tree.KTreeNode}s.
 */
public class TreeKernelStructure extends AbstractKTreeNode {

	private static final long serialVersionUID = 1L;

	protected TreeKernelStructure() {
	}

	public TreeKernelStructure(Tree tree) {
		copy(tree, this);
	}

	/** Gives node the label of tree and a child node for each child of tree. */
	protected static void copy(Tree tree, AbstractKTreeNode node) {
		node.setLabel(tree.value());
		for (Tree child : tree.getChildrenAsList()) {
			TreeKernelStructure childNode = new TreeKernelStructure();
			node.addChild(childNode);
			copy(child, childNode);
		}
	}
}
