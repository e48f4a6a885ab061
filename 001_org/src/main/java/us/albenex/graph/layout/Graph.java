/*
 * Keeps cells keyed by their node id in insertion order, plus the edges added between them; both
 * getters return the live collections rather than copies.
 */
package us.albenex.graph.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cells by id and the edges between them.
 */
public class Graph<T extends Cell> {

	private final Map<String, T> cells = new LinkedHashMap<String, T>();
	private final List<Edge<T>> edges = new ArrayList<Edge<T>>();

	public Map<String, T> getCells() {
		return cells;
	}

	public List<Edge<T>> getEdges() {
		return edges;
	}

	public void addCell(T cell) {
		// A second cell with the same id replaces the first in the map, while existing edges keep
		// their old cell.
		cells.put(cell.getId(), cell);
	}

	public Edge<T> addEdge(String sourceId, String targetId, String name) {
		// Both ids must already be added, since the Edge constructor binds to the cells'
		// positions.
		Edge<T> edge = new Edge<T>(cells.get(sourceId), cells.get(targetId), name);
		edges.add(edge);
		return edge;
	}

	/** The edge between the two cells in either direction, or null. */
	public Edge<T> findUndirectedEdge(String id1, String id2) {
		// Scans in insertion order; the first edge that matches either way wins.
		for (Edge<T> edge : edges) {
			String s = edge.getSource().getId();
			String t = edge.getTarget().getId();
			if ((s.equals(id1) && t.equals(id2)) || (s.equals(id2) && t.equals(id1))) {
				return edge;
			}
		}
		return null;
	}
}
