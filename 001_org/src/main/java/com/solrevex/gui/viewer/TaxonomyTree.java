/*
 * Builds a Swing tree from a taxonomy's node list and lets the report code draw it as a static
 * image. The constructor hangs every node under a hidden root; nodes without direct parents become
 * the visible top level. Before painting, prepareRendering expands every row so the whole
 * hierarchy shows, and render then paints at the requested size.
 */
package com.solrevex.gui.viewer;

import com.solrevex.operator.owl.Taxonomy;
import com.solrevex.operator.owl.TaxonomyNode;
import com.solrevex.report.Renderable;

import java.awt.Graphics;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TaxonomyTree extends JTree implements Renderable {
	
	private static final long serialVersionUID = 5240933055797894484L;
	
	private static final String OWL_NOTHING = "http://www.w3.org/2002/07/owl#Nothing";
	
	public TaxonomyTree(Taxonomy taxonomy, String rootName) {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootName);
		rootNode.setAllowsChildren(true);
		
		createSubtree(rootNode, taxonomy.getNodes());
		
		this.setModel(new DefaultTreeModel(rootNode));
		this.setRootVisible(false);
	}
	
	@SuppressWarnings("unchecked")
	private void createSubtree(DefaultMutableTreeNode rootNode, List<TaxonomyNode> nodes) {
		// TreeMap with no comparator, so TaxonomyNode must be Comparable; it maps each node
		// already placed to its tree node.
		Map<TaxonomyNode, DefaultMutableTreeNode> nodeMap = new TreeMap<TaxonomyNode, DefaultMutableTreeNode>();
		for(int i=0;i<nodes.size();i++) {
			if(nodes.get(i).toString().equals(TaxonomyTree.OWL_NOTHING))
				continue;
			DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(nodes.get(i).toString());
			treeNode.setAllowsChildren(true);
			nodeMap.put(nodes.get(i), treeNode);
			List<TaxonomyNode> parents = nodes.get(i).getDirectParents();
			// A node is placed only if one of its parents appears earlier in the list, so parents
			// must come before their children in the list.
			if(parents.size() == 0)
				rootNode.add(treeNode);
			else {
				// Attach to the first parent that is already in the tree
				Iterator it = parents.iterator();
				while(it.hasNext()) {
					DefaultMutableTreeNode parentNode = nodeMap.get((TaxonomyNode)it.next());
					if(parentNode!=null) {
						parentNode.add(treeNode);
						break;
					}
				}
			}
		}
	}

	@Override
	public void finishRendering() {
		
	}

	@Override
	public int getRenderHeight(int preferredHeight) {
		return Math.max(this.getPreferredSize().height, preferredHeight);
	}

	@Override
	public int getRenderWidth(int preferredWidth) {
		return Math.max(this.getPreferredSize().width, preferredWidth);
	}

	@Override
	public void prepareRendering() {
		// getRowCount grows as rows expand, so the loop also reaches the rows each expansion
		// exposes.
		for(int i=0;i<this.getRowCount();i++)
			this.expandRow(i);
	}

	@Override
	public void render(Graphics graphics, int width, int height) {
		this.setSize(width, height);
		this.paint(graphics);
	}
	
}
