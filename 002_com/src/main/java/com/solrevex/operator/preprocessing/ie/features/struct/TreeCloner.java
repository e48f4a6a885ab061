/*
 * Deep-copies a Stanford Tree node by node with a LabeledScoredTreeFactory, keeping only each
 * node's value string, so pruning can rebuild copies freely.
 */
package com.solrevex.operator.preprocessing.ie.features.struct;

import edu.stanford.nlp.trees.LabeledScoredTreeFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeFactory;

public class TreeCloner {

	public static Tree clone(Tree t) {

		TreeFactory lstf = new LabeledScoredTreeFactory();

		if (t.isLeaf()) {

			return lstf.newLeaf(t.value());
		} else {

			Tree temp = lstf.newTreeNode(t.value(), null);

			for (Tree child : t.getChildrenAsList()) {

				temp.addChild(clone(child));

			}

			return temp;

		}

	}
}
