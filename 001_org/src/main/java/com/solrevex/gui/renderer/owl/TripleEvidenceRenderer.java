/*
 * Renders a TripleEvidenceContainer with a TripleEvidenceViewer, either sized to the requested
 * width and height for a report or returned directly for display. Each call creates its own
 * viewer, so report and display views do not share state.
 */
package com.solrevex.gui.renderer.owl;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.viewer.TripleEvidenceViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.TripleEvidenceContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

import javax.swing.JLabel;

public class TripleEvidenceRenderer extends AbstractRenderer {

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int width, int height) {
		// Anything other than a container yields null, so no report is produced for it.
		if (renderable instanceof TripleEvidenceContainer) {
			TripleEvidenceContainer container = (TripleEvidenceContainer) renderable;
			TripleEvidenceViewer plotter = new TripleEvidenceViewer(container);
			plotter.setSize(width, height);
			return plotter;
		} else {
			return null;
		}
	}

	@Override
	public String getName() {
		return "Paging View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (renderable instanceof TripleEvidenceContainer) {
			TripleEvidenceContainer container = (TripleEvidenceContainer) renderable;
			// Unlike the report path, this viewer is neither sized nor wrapped in a scroll pane.
			return new TripleEvidenceViewer(container);
		} else {
			// Other input types get a text label naming their runtime class.
			return new JLabel("No tree visualization supported for " + renderable.getClass());
		}
	}

}
