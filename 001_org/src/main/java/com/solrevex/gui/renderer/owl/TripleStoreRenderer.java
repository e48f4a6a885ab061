/*
 * Draws a TripleStore as an interactive force-directed graph inside a JavaFX panel embedded in
 * Swing. getVisualizationComponent first numbers every distinct subject and object, then returns
 * the panel at once. The scene, the graph and the layout are built later on the JavaFX thread.
 * Reports are not supported.
 */
package com.solrevex.gui.renderer.owl;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.TripleStore;
import com.solrevex.report.Reportable;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

import us.albenex.graph.layout.Cell;
import us.albenex.graph.layout.Edge;
import us.albenex.graph.layout.ForcedLayout;
import us.albenex.graph.layout.Graph;
import us.albenex.graph.layout.Layout;
import us.albenex.graph.layout.MouseGestures;

public class TripleStoreRenderer extends AbstractRenderer {

	/**
	 * These fields are replaced on every call. The pending JavaFX task reads copies taken when it
	 * is scheduled, not the fields when it runs.
	 */
	private JFXPanel fxPanel;

	/**
	 * Last store rendered; the deferred task reads its own local copy instead.
	 */
	private TripleStore store;

	// maps each subject/object entity to its cell index
	private Map<String, Integer> e2iMap;

	/**
	 * Fixed scene and layout size in pixels, whatever size the caller wants.
	 */
	private static final int WIDTH = 1000;
	private static final int HEIGHT = 1000;

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int width, int height) {
		return null;
	}

	@Override
	public String getName() {
		return "Graph View";
	}

	@Override
	public Component getVisualizationComponent(final Object renderable, IOContainer ioContainer) {
		if (renderable instanceof TripleStore) {
			this.store = (TripleStore) renderable;
			// Indices follow first appearance in the triple list, not the TreeMap's key order:
			// (A,p,B) then (B,q,C) give A=0, B=1, C=2, and predicates get no index.
			this.e2iMap = new TreeMap<>();
			for (String[] triple : store.getTripleList()) {
				if (!e2iMap.containsKey(triple[0])) {
					e2iMap.put(triple[0], e2iMap.size());
				}
				if (!e2iMap.containsKey(triple[2])) {
					e2iMap.put(triple[2], e2iMap.size());
				}
			}
			// Keeps the JavaFX runtime alive after its last window closes, so later panels can
			// still be shown.
			Platform.setImplicitExit(false);
			fxPanel = new JFXPanel();
			final JFXPanel fxPanel = this.fxPanel;
			final TripleStore store = this.store;
			final Map<String, Integer> e2iMap = this.e2iMap;

			// The scene must be built on the JavaFX application thread, so the panel is returned
			// empty and filled when this task runs.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					BorderPane root = new BorderPane();
					Scene scene = new Scene(root, WIDTH, HEIGHT);
					fxPanel.setScene(scene);

					Graph<Cell> graph = buildGraph(store.getTripleList());
					// The attraction passed to the layout grows with the entity count: a
					// coefficient of 0.5 with 3 entities gives 1.5.
					Layout layout = new ForcedLayout(root, graph, WIDTH, HEIGHT, store.getAttractionCoefficient() * e2iMap.size());
					MouseGestures mouseGestures = new MouseGestures(graph, layout);
					for (Cell cell : graph.getCells().values()) {
						mouseGestures.apply(cell, true);
					}

					for (Edge<Cell> edge : graph.getEdges()) {
						String tooltip = edge.getName() + "(" + edge.getSource().getName() + "," + edge.getTarget().getName() + ")";
						Tooltip.install(edge, new Tooltip(tooltip));
					}
					layout.calculate();
				}

				private Graph<Cell> buildGraph(List<String[]> triples) {
					Graph<Cell> graph = new Graph<Cell>();
					// Slot i holds the cell whose id is the text of index i and whose name is the
					// entity, so e2iMap values index cells directly.
					Cell[] cells = new Cell[e2iMap.size()];
					for (Map.Entry<String, Integer> entry : e2iMap.entrySet()) {
						cells[entry.getValue()] = new Cell(entry.getValue().toString(), entry.getKey());
					}
					for (Cell cell : cells) {
						graph.addCell(cell);
					}
					for (String[] triple : triples) {
						int s = e2iMap.get(triple[0]);
						int t = e2iMap.get(triple[2]);
						// predicates between the same pair of entities share one edge
						Edge<Cell> edge = graph.findUndirectedEdge(cells[s].getId(), cells[t].getId());
						if (edge != null) {
							// A repeated pair extends the existing edge name: (A,p,B) then (A,q,B)
							// yield one edge named p|q.
							edge.setName(edge.getName() + "|" + triple[1]);
						} else {
							graph.addEdge(cells[s].getId(), cells[t].getId(), triple[1]);
						}
					}

					return graph;
				}

			});

			return fxPanel;
		} else {
			// Non-store input yields no component at all.
			return null;
		}
	}

}
