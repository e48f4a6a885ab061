/*
 * Runs process files, passes each result through the single renderer registered for it, and reads
 * back what the view shows: Swing components are searched depth first, and JavaFX scene graphs are
 * read on the JavaFX thread through onFx. Each test compares the shown cells, tree outline or
 * graph items with data taken from the same result object. The last test starts the graph program
 * itself and reads the stage it opens.
 */
package com.solrevex.gui.renderer.owl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.viewer.TaxonomyTree;
import com.solrevex.gui.viewer.TripleEvidenceViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.owl.Taxonomy;
import com.solrevex.operator.owl.TripleEvidenceContainer;
import com.solrevex.operator.owl.TripleStore;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.container.Pair;

import us.albenex.graph.layout.Cell;
import us.albenex.graph.layout.Edge;
import us.albenex.graph.layout.TripleStoreApplication;

/**
 * The part's results drawn as the launcher's window draws them: each through the renderer its descriptor registers
 * (RendererService), checked against the result's content. Swing stays headless; JavaFX runs on Monocle's Headless
 * platform, so no window opens.
 */
class ResultViewsTest {

	static {
		// These properties must be set before any AWT or JavaFX class loads, which is why they sit
		// in a static initializer rather than in the @BeforeAll method.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
	}

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
		// the graph views and the program share one JavaFX toolkit, which must outlive the program's stage
		Platform.startup(() -> {
		});
		Platform.setImplicitExit(false);
	}

	static IOContainer run(String processFile) throws Exception {
		return new Process(new File(processFile)).run();
	}

	/** The component of the one renderer the descriptor registers for the result, as the launcher asks for it. */
	static Component render(IOObject result, Class<?> rendererClass) {
		List<Renderer> renderers = RendererService.getRenderers(result);
		// Fails unless exactly one renderer is registered and it has the expected class; the
		// result is also wrapped as the container argument.
		assertEquals(1, renderers.size());
		assertInstanceOf(rendererClass, renderers.get(0));
		return renderers.get(0).getVisualizationComponent(result, new IOContainer(result));
	}

	static <T> T find(Component component, Class<T> type) {
		// Pre-order depth-first search: the component itself is tested before its children and the
		// first match wins; null means no match anywhere below.
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> column(Component component, int column) {
		JTable table = find(component, JTable.class);
		List<String> cells = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Values are read in the table's view row order; String.valueOf turns a null cell into
			// "null".
			cells.add(String.valueOf(table.getValueAt(row, column)));
		}
		return cells;
	}

	/** Runs on the JavaFX thread after the tasks queued before it. */
	static <T> T onFx(java.util.concurrent.Callable<T> task) throws Exception {
		AtomicReference<T> value = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// runLater keeps queue order, so the task sees what the renderer queued earlier;
		// exceptions are carried back and rethrown on the test thread, while an Error skips
		// countDown, so the 30-second wait ends and the assertion fails.
		Platform.runLater(() -> {
			try {
				value.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		if (failure.get() != null) {
			throw failure.get();
		}
		return value.get();
	}

	/** The graph a view laid out: "name" per cell, "edge(source,target)" per edge. */
	static Set<String> graph(Parent root) {
		// Only the root's direct children are read and the sorted set drops repeats, so two cells
		// of one name count once; cells a and b joined by an edge knows give {a, b, knows(a,b)}.
		Set<String> items = new TreeSet<>();
		for (Node node : root.getChildrenUnmodifiable()) {
			if (node instanceof Cell) {
				items.add(((Cell) node).getName());
			} else if (node instanceof Edge) {
				Edge<?> edge = (Edge<?>) node;
				items.add(edge.getName() + "(" + edge.getSource().getName() + "," + edge.getTarget().getName() + ")");
			}
		}
		return items;
	}

	@Test
	void tablesOfAxiomsRulesClausesAndArrays() throws Exception {
		OWLAxiomList axioms = (OWLAxiomList) run("process.xml").getElementAt(0);
		List<String> axiomCells = column(render(axioms, OWLAxiomListRenderer.class), 1);
		// Row i of column 1 must equal axiom i's string form, so the table keeps the list's order.
		assertEquals(axioms.size(), axiomCells.size());
		for (int i = 0; i < axioms.size(); i++) {
			assertEquals(axioms.getAxiomAsString(i), axiomCells.get(i));
		}
		assertTrue(axiomCells.contains("Student ⊑ Person"));

		LogicalRuleList rules = (LogicalRuleList) run("process-rules.xml").getElementAt(0);
		Component ruleTable = render(rules, LogicalRuleListRenderer.class);
		List<String> ruleCells = column(ruleTable, 1);
		List<String> originCells = column(ruleTable, 2);
		assertEquals(rules.size(), ruleCells.size());
		for (int i = 0; i < rules.size(); i++) {
			assertEquals(rules.getRule(i).toString(), ruleCells.get(i));
			// Rules with no origin show an empty cell; others show the origin as the list's own
			// renderer formats it.
			assertEquals(rules.getRule(i).origin == null ? "" : rules.getRenderer().render(rules.getRule(i).origin),
					originCells.get(i));
		}
		// Looks up the row of one known rule and checks the axiom it came from.
		assertEquals("SubClassOf(<http://example.org/univ#Student> <http://example.org/univ#Person>)",
				originCells.get(ruleCells.indexOf("Person(?X0) :- Student(?X0)")));

		// Element 2 of the output is the clause list, and this process yields 14 clauses.
		ClauseList clauses = (ClauseList) run("process-clauses.xml").getElementAt(2);
		List<String> clauseCells = column(render(clauses, ClauseListRenderer.class), 1);
		assertEquals(14, clauseCells.size());
		for (int i = 0; i < clauses.size(); i++) {
			assertEquals(clauses.getClause(i).m_canonicalRepresentation, clauseCells.get(i));
		}

		Operator diagnoses = OperatorService.createOperator("minimal_diagnosis_generator");
		diagnoses.getInputPorts().getPortByName("minimal inconsistent subsets")
				.receive(new IntArrayList(Arrays.asList(new int[] { 1, 2 }, new int[] { 2, 3 })));
		diagnoses.execute();
		IntArrayList arrays = (IntArrayList) diagnoses.getOutputPorts().getPortByIndex(0).getDataOrNull();
		assertEquals(new TreeSet<>(Arrays.asList("[2]", "[1,3]")),
				new TreeSet<>(column(render(arrays, IntArrayListRenderer.class), 1)));
	}

	@Test
	void taxonomyAsTree() throws Exception {
		Taxonomy taxonomy = (Taxonomy) run("process-taxonomy.xml").getElementAt(0);
		JTree tree = find(render(taxonomy, TaxonomyRenderer.class), TaxonomyTree.class);
		assertNotNull(tree);
		assertEquals("NIL(Person(Student,Professor(Dean)),Course)", outline((TreeNode) tree.getModel().getRoot()));
	}

	static String outline(TreeNode node) {
		// A leaf is written as its text alone; a node with children adds them in parentheses,
		// comma separated, e.g. Professor with child Dean gives Professor(Dean).
		StringBuilder text = new StringBuilder(node.toString());
		for (int i = 0; i < node.getChildCount(); i++) {
			text.append(i == 0 ? "(" : ",").append(outline(node.getChildAt(i)));
		}
		return node.getChildCount() > 0 ? text.append(")").toString() : text.toString();
	}

	@Test
	void tripleStoreAsGraph() throws Exception {
		TripleStore store = (TripleStore) run("process-assertions.xml").getElementAt(0);
		JFXPanel panel = (JFXPanel) render(store, TripleStoreRenderer.class);
		Set<String> expected = new TreeSet<>();
		// Each triple is subject, predicate, object: both ends become cells and the predicate
		// names the edge between them.
		for (String[] triple : store.getTripleList()) {
			expected.add(triple[0]);
			expected.add(triple[2]);
			expected.add(triple[1] + "(" + triple[0] + "," + triple[2] + ")");
		}
		// The scene is read on the JavaFX thread, after the work the renderer queued there.
		assertEquals(expected, onFx(() -> graph(panel.getScene().getRoot())));
	}

	@Test
	void evidencesPagedBesideTheirQueryGraph() throws Exception {
		TripleEvidenceContainer container = (TripleEvidenceContainer) run("process-evidence.xml").getElementAt(0);
		TripleEvidenceViewer viewer = (TripleEvidenceViewer) render(container, TripleEvidenceRenderer.class);
		List<Pair<Literal[], Pair<String, Boolean>[]>> pairs = container.getBCQEvidencePairList();
		assertTrue(pairs.get(0).getSecond().length > 0);
		// Only the first query page is drawn, so the expected set is built from pair 0.
		Set<String> shown = onFx(() -> graph(find(viewer, JFXPanel.class).getScene().getRoot()));

		Set<String> expected = new TreeSet<>();
		for (Literal triple : pairs.get(0).getFirst()) {
			expected.add(triple.arguments[0]);
			expected.add(triple.arguments[1]);
			expected.add(triple.predicate.getFragment() + "(" + triple.arguments[0] + "," + triple.arguments[1] + ")");
		}
		assertEquals(expected, shown);
		// The label reads page number over page count, e.g. "1/3 Query" for three pairs.
		assertEquals("1/" + pairs.size() + " Query", find(viewer, JLabel.class).getText());
		JEditorPane pane = find(viewer, JEditorPane.class);
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		for (Pair<String, Boolean> evidence : pairs.get(0).getSecond()) {
			// Each evidence line shows its truth value in capitals in parentheses before its text.
			assertTrue(text.contains("(" + (evidence.getSecond() ? "TRUE" : "FALSE") + ") " + evidence.getFirst()), text);
		}
	}

	@Test
	void programDrawsTheTriplesOfItsFile() throws Exception {
		Thread program = new Thread(() -> {
			try {
				TripleStoreApplication.main(new String[] { "triples.csv", "UTF-8", "1" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread keeps a main that does not return from holding the JVM open.
		program.setDaemon(true);
		program.start();
		Stage stage = null;
		// Polls every 100 ms, up to 300 times (about 30 seconds), for a showing Stage, checking
		// the window list on the JavaFX thread.
		for (int i = 0; i < 300 && stage == null; i++) {
			Thread.sleep(100);
			stage = onFx(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof Stage && window.isShowing()) {
						return (Stage) window;
					}
				}
				return null;
			});
		}
		assertNotNull(stage);
		Set<String> expected = new TreeSet<>();
		List<String> lines = Files.readAllLines(Path.of("triples.csv"));
		// The first line is a header; here the columns are source, target and edge name, unlike
		// the triple store's subject, predicate, object order.
		for (String line : lines.subList(1, lines.size())) {
			String[] triple = line.split(",");
			expected.add(triple[0]);
			expected.add(triple[1]);
			expected.add(triple[2] + "(" + triple[0] + "," + triple[1] + ")");
		}
		Stage shown = stage;
		assertEquals(expected, onFx(() -> graph(shown.getScene().getRoot())));
		onFx(() -> {
			// Hiding the stage leaves the toolkit running, because implicit exit is off.
			shown.hide();
			return null;
		});
	}
}
