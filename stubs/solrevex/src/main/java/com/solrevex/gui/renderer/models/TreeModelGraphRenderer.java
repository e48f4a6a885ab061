// Stand-in for the SolreVex host core (not in this repository, served by no registry): draws the tree of a tree model as an expandable Swing tree of its nodes (an inner one by the attribute its edges test,
// a leaf by its label) and edge conditions.
package com.solrevex.gui.renderer.models;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import com.solrevex.gui.renderer.Renderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;

public class TreeModelGraphRenderer implements Renderer {

	@Override
	public String getName() {
		return "Graph";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		JTree view = new JTree(node(((TreeModel) renderable).getRoot(), null));
		for (int row = 0; row < view.getRowCount(); row++) {
			view.expandRow(row);
		}
		return new JScrollPane(view);
	}

	/** An inner node shows the attribute its children's edges test, a leaf its label. */
	private static DefaultMutableTreeNode node(Tree tree, String edge) {
		String text = tree.getChildren().isEmpty() ? tree.getLabel() : tree.getChildren().get(0).getAttributeName();
		DefaultMutableTreeNode node = new DefaultMutableTreeNode((edge == null ? "" : edge + "  \u2192  ") + (text == null ? "" : text));
		for (Tree.Edge child : tree.getChildren()) {
			node.add(node(child.getChild(), child.toString()));
		}
		return node;
	}
}
