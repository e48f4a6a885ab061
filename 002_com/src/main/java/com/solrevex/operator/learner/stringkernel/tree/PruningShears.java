/*
 * Cuts a parse tree down to the part around two word spans. prune finds the leaves that start and
 * end the spans by label matching, may add a verb leaf, removes leaves outside the border leaves
 * with a depth-first walk, and returns the smallest subtree covering the border leaves as a
 * detached root. extend instead inserts feature nodes above an ancestor of a named leaf. The
 * stack, state and border list are fields that prune resets, so one instance must not run two
 * prunes at once.
 */
package com.solrevex.operator.learner.stringkernel.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class PruningShears {

	public static final int NONE = 0;
	public static final int SPT = 1;
	public static final int VERB = 2;
	public static final int TOPNODE = 3;
	
	private Stack<Tree> stack;
	private int state;
	private ArrayList<Tree> borderNodes;

	/**
	 * Children are pushed onto and popped from the shared stack, so siblings are visited last to
	 * first, and a nested call keeps popping until the whole stack is empty, including entries
	 * pushed by its callers.
	 */
	public Tree dfs_spt_ex(Tree tree) {

		Iterator<Tree> i;

		if (tree.isLeaf()) {
			if (this.borderNodes.contains(tree)) {
				// state counts the border leaves visited so far; a non-border leaf is removed
				// while none or all of them have been seen.
				this.state++;
			}
			else if (this.state == 0 || this.state == this.borderNodes.size()) {
				tree.getParent().children().remove(tree);
			}
		} else {
			i = tree.children().iterator();
			while (i.hasNext()) {
				Tree child = i.next();
				this.stack.push(child);
			}

			while (!this.stack.isEmpty()) {
				dfs_spt_ex(this.stack.pop());
			}

			// An inner node left with no children is removed as well, except the root.
			if (tree.children().size() == 0 && tree.getParent() != null) {
				tree.getParent().children().remove(tree);
			}
		}
		return tree;
	}

	public int determineType(Tree aTree) {
		int type = NONE;
		return type;
	}

	public Tree getPredicateTerminalNode(Tree topNode) {
		Tree predicateTerminalNode = null;

		return predicateTerminalNode;
	}

	/**
	 * Climbs from the first border leaf until its subtree holds all border leaves or the root is
	 * reached; a null or empty border list returns the whole tree.
	 */
	public Tree getTopNode(Tree aTree, ArrayList<Tree> borderNodes) {
		if (borderNodes != null && !borderNodes.isEmpty()) {
			Tree spt = borderNodes.get(0);
			while (!spt.getLeafs().containsAll(borderNodes)
					&& spt.getParent() != null) {
				spt = spt.getParent();
			}
			return spt;
		}
		return aTree;
	}

	/**
	 * Walks up from node1 and returns the first leaf, in each ancestor's leaf order, whose parent
	 * label starts with "V"; returns null if there is none or if either node is null.
	 */
	public Tree getVerbNode(Tree aTree, Tree node1, Tree node2) {
		if (node1 != null && node2 != null) {
			Tree spt = node1;
			while (spt.getParent() != null) {
				spt = spt.getParent();
				Iterator<Tree> i = spt.getLeafs().iterator();
				while (i.hasNext()) {
					Tree leaf = i.next();
					if (leaf.getParent().getLabel().startsWith("V")) {
						return leaf;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds the first run of consecutive leaves whose labels contain the space-separated tokens in
	 * order, and returns the run's first index. After a partial match fails, the same leaf is
	 * retried as a new start, so tokens "a b" over leaves a, a, b match from index 1. Prints all
	 * labels and returns -1 if no run exists.
	 */
	public int getLeftLeafNode(Tree aTree, String aNode) {
		String[] sNode = aNode.split(" ");
		int cursor = 0;
		StringBuilder allLabels = new StringBuilder("");
		int theStartLeaf = -1;
		int leafCount = 0;
		ArrayList<Tree> treeSet = aTree.getLeafs();

		for (int i = 0; i < treeSet.size(); i++) {
			Tree leaf = treeSet.get(i);
			allLabels.append(leaf.getLabel() + " ");

			if (leaf.getLabel().contains(sNode[cursor])) {
				cursor++;

				if (theStartLeaf == -1) {
					theStartLeaf = leafCount;
				}

				if (cursor >= sNode.length) {
					return theStartLeaf;
				}
			} else {
				if (cursor != 0) {
					cursor = 0;
					i--;
					leafCount--;
				}
				// Nochmal auf Anfang
				if (theStartLeaf != -1) {
					theStartLeaf = -1;
				}
			}
			leafCount++;
		}
		System.err.println("Not Found left leaf: " + aNode + " ---> "
				+ allLabels.toString());
		return -1;
	}

	/**
	 * Same search as getLeftLeafNode, but returns the index of the run's last leaf.
	 */
	public int getRightLeafNode(Tree aTree, String aNode) {
		String[] sNode = aNode.split(" ");
		int cursor = 0;
		StringBuilder allLabels = new StringBuilder("");
		int theStartLeaf = -1;
		int leafCount = 0;

		 ArrayList<Tree> treeSet = aTree.getLeafs();

		for (int i = 0; i < treeSet.size(); i++) {
			Tree leaf = treeSet.get(i);

			allLabels.append(leaf.getLabel() + " ");

			if (leaf.getLabel().contains(sNode[cursor])) {
				cursor++;

				theStartLeaf = leafCount;

				if (cursor >= sNode.length) {
					return theStartLeaf;
				}
			} else {
				if (cursor != 0) {
					cursor = 0;
					i--;
					leafCount--;
				}
				// Nochmal auf Anfang
				if (theStartLeaf != -1) {
					theStartLeaf = -1;
				}
			}
			leafCount++;
		}

		System.err.println("Not Found right leaf: " + aNode + " ---> "
				+ allLabels.toString());
		return -1;
	}

	public Tree getLeafNode(Tree aTree, String aNode) {
		StringBuilder allLabels = new StringBuilder("");
		Iterator<Tree> it = aTree.getLeafs().iterator();
		while (it.hasNext()) {
			Tree leaf = it.next();
			allLabels.append(leaf.getLabel() + " ");
			if (leaf.getLabel().equals(aNode)) {
				return leaf;
			}
		}
		System.err.println("Not Found leaf: " + aNode + " ---> "
				+ allLabels.toString());
		return null;
	}

	// ------------------------------------------
	// public access
	// ------------------------------------------

	public Tree extend(Tree tree, String aNode, String[] featureList, int depth) {
		// If the leaf is found, climbs up to depth parents, stopping at the root, and inserts each
		// feature node above that ancestor; the original root is returned either way.
		Tree node = getLeafNode(tree, aNode);

		if (node != null) {
			while (depth > 0 && node.getParent() != null) {
				node = node.getParent();
				depth--;
			}

			if (featureList != null) {
				for (String feature : featureList) {
					Tree featureNode = new Tree();
					featureNode.setLabel(feature);
					node.insertNodeAbove(featureNode);
				}
			}
		}
		return tree;
	}

	
	public Tree prune(Tree tree, String aNode1, String aNode2, int mode) {
		if (mode == NONE)
			return tree;

		this.borderNodes = new ArrayList<Tree>();
		this.stack = new Stack<Tree>();
		this.state = 0;		

		int begin = getLeftLeafNode(tree, aNode1);
		int end = getRightLeafNode(tree, aNode2);
		// If the spans appear reversed, the roles are swapped so that aNode1 gives the right end
		// and aNode2 the left end.
		if (begin > end) {
			begin = getRightLeafNode(tree, aNode1);
			end = getLeftLeafNode(tree, aNode2);
		}

		Tree node1 = null;
		if (begin != -1) {
			node1 = tree.getLeafs().get(begin);
		}
		if (node1 != null) {
			this.borderNodes.add(node1);
		}

		Tree node2 = null;
		if (end != -1) {
			node2 = tree.getLeafs().get(end);
		}
		if (node2 != null) {
			this.borderNodes.add(node2);
		}

		if (mode == VERB) {
			Tree verb = getVerbNode(tree, node1, node2);
			if (verb != null)
				this.borderNodes.add(verb);
		}
			
		// TOPNODE only picks the covering subtree and keeps all its leaves, while the other modes
		// first remove outer leaves; setParent(null) makes the result a root.
		if (mode == TOPNODE) {
			tree = getTopNode(tree, this.borderNodes);
			tree.setParent(null);
		} else {

			tree = dfs_spt_ex(tree);
			tree = getTopNode(tree, this.borderNodes);
			tree.setParent(null);
		}
		
		return tree;
	}
}
