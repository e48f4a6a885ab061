package com.solrevex.operator.visualization.tools;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;

import edu.stanford.nlp.trees.Tree;

/**
 * Draws a parse tree: each node's label centred above its children, lines from a node to its
 * children, the words in a row at the bottom. The mouse wheel zooms.
 */
public class TreeJZoomPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int LEVEL_HEIGHT = 40;

	private static final int GAP = 12;

	private Tree tree;

	private double zoom = 1.0;

	public TreeJZoomPanel() {
		setBackground(java.awt.Color.WHITE);
		addMouseWheelListener((MouseWheelEvent e) -> setZoom(zoom * (e.getWheelRotation() < 0 ? 1.1 : 1 / 1.1)));
	}

	public void setTree(Tree tree) {
		this.tree = tree;
		revalidate();
		repaint();
	}

	public Tree getTree() {
		return tree;
	}

	public void setZoom(double zoom) {
		this.zoom = Math.max(0.1, Math.min(10, zoom));
		revalidate();
		repaint();
	}

	public double getZoom() {
		return zoom;
	}

	@Override
	public Dimension getPreferredSize() {
		if (tree == null) {
			return new Dimension(100, 100);
		}
		FontMetrics metrics = getFontMetrics(getFont());
		int width = width(tree, metrics) + 2 * GAP;
		int height = (tree.depth() + 1) * LEVEL_HEIGHT + GAP;
		return new Dimension((int) (width * zoom), (int) (height * zoom));
	}

	/** The width of the subtree: the larger of its label and its children side by side. */
	private static int width(Tree t, FontMetrics metrics) {
		int label = metrics.stringWidth(t.value()) + GAP;
		if (t.isLeaf()) {
			return label;
		}
		int children = 0;
		for (Tree child : t.children()) {
			children += width(child, metrics);
		}
		return Math.max(label, children);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (tree == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.scale(zoom, zoom);
		paintTree(g2, tree, GAP, GAP + g2.getFontMetrics().getAscent(), g2.getFontMetrics());
		g2.dispose();
	}

	/** Paints the subtree in the band starting at left; returns the x of the label's centre. */
	private int paintTree(Graphics2D g, Tree t, int left, int y, FontMetrics metrics) {
		int w = width(t, metrics);
		int centre = left + w / 2;
		String label = t.value();
		g.drawString(label, centre - metrics.stringWidth(label) / 2, y);
		int childLeft = left + (w - childrenWidth(t, metrics)) / 2;
		for (Tree child : t.children()) {
			int childCentre = paintTree(g, child, childLeft, y + LEVEL_HEIGHT, metrics);
			g.drawLine(centre, y + 4, childCentre, y + LEVEL_HEIGHT - metrics.getAscent() - 2);
			childLeft += width(child, metrics);
		}
		return centre;
	}

	private static int childrenWidth(Tree t, FontMetrics metrics) {
		int sum = 0;
		for (Tree child : t.children()) {
			sum += width(child, metrics);
		}
		return sum;
	}
}
