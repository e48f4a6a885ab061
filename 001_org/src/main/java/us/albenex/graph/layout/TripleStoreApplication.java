/*
 * Reads comma-separated triples from a file and gives each distinct first or second field a
 * sequential integer id. It then builds a graph from them and shows it in a JavaFX window. main
 * must run first, because it fills the static triples and e2iMap before launch, and start reads
 * them through buildGraph.
 */
package us.albenex.graph.layout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class TripleStoreApplication extends Application {

	private static List<String[]> triples;
	private static Map<String, Integer> e2iMap;

	private static final int WIDTH = 1280;
	private static final int HEIGHT = 800;

	@Override
	public void start(Stage primaryStage) throws Exception {
		BorderPane root = new BorderPane();
		Scene scene = new Scene(root, WIDTH, HEIGHT);
		primaryStage.setScene(scene);

		Graph<Cell> graph = buildGraph();

		// The last argument scales with the entity count, so 50 entities give 0.02 × 50 = 1.0.
		Layout layout = new ForcedLayout(root, graph, WIDTH, HEIGHT, 0.02 * e2iMap.size());
		MouseGestures mouseGestures = new MouseGestures(graph, layout);

		for (Cell cell : graph.getCells().values()) {
			mouseGestures.apply(cell, true);
		}

		for (Edge<Cell> edge : graph.getEdges()) {
			String tooltip = new StringBuilder(String.valueOf(edge.getName())).append("(")
					.append(edge.getSource().getName()).append(",")
					.append(edge.getTarget().getName()).append(")")
					.toString();
			Tooltip.install(edge, new Tooltip(tooltip));
		}

		layout.calculate();
		primaryStage.show();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || args.length > 3) {
			System.out.println("Usage java us.albenex.graph.layout.TripleStoreApplication <triple file> <encoding> [skip lines]");
			return;
		}

		int skipLines = 0;
		if (args.length == 3) {
			skipLines = Integer.parseInt(args[2]);
		}
		
		triples = new ArrayList<String[]>();
		e2iMap = new TreeMap<String, Integer>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(args[0]), args[1]));
		String line;
		int lines = 0;
		while ((line = in.readLine()) != null) {
			lines++;
			// Lines are counted from 1, so a skipLines of 2 drops the first two lines.
			if (lines > skipLines) {
				String[] triple = line.split(",");
				// Lines without exactly three fields are ignored, and split drops trailing empty
				// fields, so "a,b," yields only two.
				if (triple.length == 3) {
					if (!e2iMap.containsKey(triple[0])) {
						// The current map size is the next id, so ids run from 0 to n-1 in
						// first-seen order and serve as array indexes in buildGraph.
						e2iMap.put(triple[0], e2iMap.size());
					}
					if (!e2iMap.containsKey(triple[1])) {
						e2iMap.put(triple[1], e2iMap.size());
					}
					triples.add(triple);
				}
			}
		}
		in.close();

		launch(args);
	}

	private Graph<Cell> buildGraph() {
		Graph<Cell> graph = new Graph<Cell>();
		// Cells are placed by id because the TreeMap iterates in key order, not id order.
		Cell[] cells = new Cell[e2iMap.size()];
		for (Map.Entry<String, Integer> entry : e2iMap.entrySet()) {
			cells[entry.getValue()] = new Cell(entry.getValue().toString(),
					entry.getKey());
		}
		for (Cell cell : cells) {
			graph.addCell(cell);
		}
		for (String[] triple : triples) {
			int s = e2iMap.get(triple[0]);
			int t = e2iMap.get(triple[1]);
			graph.addEdge(cells[s].getId(), cells[t].getId(), triple[2]);
		}
		return graph;
	}

}
