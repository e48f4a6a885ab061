package com.solrevex.example.table.struct.tree;

import com.solrevex.operator.learner.treekernel.kernel.tools.AbstractTreeKernelStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The common node of the trees the kernels compare. It is also a kernel structure, so the same
 * object can be read as a tree node by the kernels and as a candidate by the SVM examples.
 * Two nodes are equal when their productions are.
 */
public abstract class AbstractKTreeNode extends AbstractTreeKernelStructure implements KTreeNode {

	private static final long serialVersionUID = 1L;

	private String label;

	private KTreeNode parent;

	private final List<KTreeNode> children = new ArrayList<KTreeNode>();

	protected int depth = 0;

	protected int depthBelow = 0;

	public List<KTreeNode> children() {
		return children;
	}

	public KTreeNode getChild(int index) {
		return children.get(index);
	}

	public KTreeNode getParent() {
		return parent;
	}

	public void setParent(KTreeNode parent) {
		this.parent = parent;
	}

	/** Appends the child, sets its parent and depth and updates the heights of this node and its ancestors. */
	public void addChild(KTreeNode child) {
		children.add(child);
		child.setParent(this);
		if (child instanceof AbstractKTreeNode) {
			((AbstractKTreeNode) child).setDepthFrom(depth + 1);
		}
		KTreeNode below = child;
		for (KTreeNode node = this; node instanceof AbstractKTreeNode; below = node, node = node.getParent()) {
			AbstractKTreeNode n = (AbstractKTreeNode) node;
			if (n.depthBelow >= below.getDepthBelow() + 1) {
				break;
			}
			n.depthBelow = below.getDepthBelow() + 1;
		}
	}

	private void setDepthFrom(int newDepth) {
		depth = newDepth;
		for (KTreeNode child : children) {
			if (child instanceof AbstractKTreeNode) {
				((AbstractKTreeNode) child).setDepthFrom(newDepth + 1);
			}
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public int getDepth() {
		return depth;
	}

	public int getDepthBelow() {
		return depthBelow;
	}

	public String getProduction() {
		return getProduction(1);
	}

	/** Up to contextSize - 1 ancestor labels, then the label and the labels of the children: [[A][n[x y]]. */
	public String getProduction(int contextSize) {
		LinkedList<String> ancestors = new LinkedList<String>();
		KTreeNode ancestor = this;
		for (int m = contextSize; ancestor.getParent() != null && m > 1; m--) {
			ancestor = ancestor.getParent();
			ancestors.addFirst(ancestor.getLabel());
		}
		StringBuilder s = new StringBuilder("[");
		for (String a : ancestors) {
			s.append('[').append(a).append(']');
		}
		s.append('[').append(label).append('[');
		for (int i = 0; i < children.size(); i++) {
			if (i > 0) {
				s.append(' ');
			}
			s.append(children.get(i).getLabel());
		}
		return s.append("]]").toString();
	}

	public NodeList getProductionList(final int contextSize) {
		NodeList list = new NodeList();
		collectInner(this, list);
		Collections.sort(list, (a, b) -> a.getProduction(contextSize).compareTo(b.getProduction(contextSize)));
		return list;
	}

	private static void collectInner(KTreeNode node, NodeList list) {
		if (!node.isLeaf()) {
			list.add(node);
			for (KTreeNode child : node.children()) {
				collectInner(child, list);
			}
		}
	}

	public String printTree() {
		if (isLeaf()) {
			return String.valueOf(label);
		}
		StringBuilder s = new StringBuilder("(").append(label);
		for (KTreeNode child : children) {
			s.append(' ').append(child.printTree());
		}
		return s.append(')').toString();
	}

	public String toString2() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			s.append("  ");
		}
		s.append(label).append('\n');
		for (KTreeNode child : children) {
			s.append(child.toString2());
		}
		return s.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof KTreeNode && getProduction().equals(((KTreeNode) other).getProduction());
	}

	@Override
	public int hashCode() {
		return getProduction().hashCode();
	}

	@Override
	public String toString() {
		return printTree();
	}
}
