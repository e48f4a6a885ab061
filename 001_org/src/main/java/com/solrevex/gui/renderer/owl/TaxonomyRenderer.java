/*
 * Renders a Taxonomy as a TaxonomyTree, either sized to the requested width and height for a
 * report or wrapped in a scrolling pane for display. Each path builds its own tree from the same
 * arguments, so the two views share nothing.
 */
package com.solrevex.gui.renderer.owl;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.viewer.TaxonomyTree;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.Taxonomy;
import com.solrevex.report.Reportable;

import java.awt.Component;

import javax.swing.JLabel;

public class TaxonomyRenderer extends AbstractRenderer {

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int width, int height) {
		// Any other input yields no reportable rather than an error.
		if (renderable instanceof Taxonomy) {
			Taxonomy taxonomy = (Taxonomy) renderable;
			TaxonomyTree plotter = new TaxonomyTree(taxonomy, "NIL");
			plotter.setSize(width, height);
			return plotter;
		} else {
			return null;
		}
	}

	@Override
	public String getName() {
		return "Tree View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (renderable instanceof Taxonomy) {
			Taxonomy taxonomy = (Taxonomy) renderable;
			return new ExtendedJScrollPane(new TaxonomyTree(taxonomy, "NIL"));
		} else {
			// Other input types get a text label naming their runtime class instead of a tree.
			return new JLabel("No tree visualization supported for " + renderable.getClass());
		}
	}

}
