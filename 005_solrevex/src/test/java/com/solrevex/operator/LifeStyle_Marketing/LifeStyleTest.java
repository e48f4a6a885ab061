/*
 * Runs the life_style_targeting operator end to end on a generated purchase file and checks its
 * model, scores, HTML report, segment tree and renderers. Once for the class, runModelMode builds
 * a work folder whose bin holds a shell script that starts SegmentationEngine in the test JVM. It
 * then runs one process where M builds the model and offers and P scores the same data with them.
 * Most tests read that run's results and the model P received; the last two run small processes of
 * their own that must fail. Process files and t.csv all live in the class's temporary folder.
 */
package com.solrevex.operator.LifeStyle_Marketing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.datatable.DataTable;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.LifeStyle_Marketing.LifeStyleDataRenderer;
import com.solrevex.gui.renderer.LifeStyle_Marketing.LifeStyleTreeRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.Tree;

/** The LifeStyle jobs through the plug-in descriptor and the launcher's process, with the stand-in engine. */
class LifeStyleTest {

	/**
	 * Appended to every life_style_targeting operator, so the Model and Prognosis runs use the
	 * same column roles, periods and level count.
	 */
	private static final String TARGETING = "<parameter key='ID Field' value='customer'/>"
			+ "<parameter key='Date Field' value='date'/><parameter key='Value Field' value='amount'/>"
			+ "<parameter key='Offer Fields' value='offer'/><parameter key='Target Period' value='30'/>"
			+ "<parameter key='History Period' value='60'/><parameter key='Levels' value='3'/>";

	@TempDir
	static Path dir;
	/**
	 * Results of runModelMode: index 0 is M's profits, 1 is P's scores and 2 is M's observations.
	 */
	static IOContainer modelRun;
	/**
	 * The model as P received it on its mod port; it stays null if no operator named P is found.
	 */
	static LifeStyleModel model;

	@BeforeAll
	static void runModelMode() throws Exception {
		// Registers the operators that the process XML names, such as read_csv and
		// life_style_targeting.
		SolreVex.loadPlugins(null);
		Path work = dir.resolve("work");
		// The operator's temporary-data path points at this work folder, which gets a bin folder
		// for the engine and a Languages folder with an empty default language file.
		Files.createDirectories(work.resolve("bin"));
		Files.createDirectories(work.resolve("Languages"));
		Files.writeString(work.resolve("Languages/language_default.txt"), "");
		Path engine = work.resolve("bin/LifeStyleSegmentation.exe");
		// The .exe is a shell script that execs the running JVM with the test class path on
		// SegmentationEngine, so it needs /bin/sh; setExecutable lets the operator launch it.
		Files.writeString(engine, "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("java.class.path") + "' com.solrevex.stub.lsm.SegmentationEngine\n");
		engine.toFile().setExecutable(true);
		// 16 customers over 120 days; those buying tea spend about 30 a visit, the others about 8
		StringBuilder csv = new StringBuilder("customer,date,amount,offer\n");
		// Worked rows: c=10 is a tea buyer, so at k=0 the offer is cake (k%3==0), the date is
		// month 1, day 3+(10+0)%25=13, and the amount is 30+0, written 30.5. For c=11, k=1 the
		// offer is cake, the day 3+18=21 and the amount 8+11%5=9, written 9.5. Months run from 1
		// to 4 as k/2 goes from 0 to 3.
		for (int c = 10; c < 26; c++) {
			for (int k = 0; k < 8; k++) {
				boolean tea = c % 2 == 0;
				String offer = tea ? (k % 3 == 0 ? "cake" : "tea") : new String[] { "coffee", "cake", "juice" }[k % 3];
				csv.append("c").append(c).append(",2024-").append(String.format("%02d-%02d", 1 + k / 2, 3 + (c + 7 * k) % 25))
						.append(" 10:00,").append((tea ? 30 : 8) + (c * k) % 5).append(".5,").append(offer).append('\n');
			}
		}
		Files.writeString(dir.resolve("t.csv"), csv);
		// Both read_csv operators parse dates with the format the rows use. M's model and offers
		// feed P, and the three result ports collect M's profits, P's scores and M's observations.
		Process process = process("<operator name='R' class='read_csv'><parameter key='csv_file' value='t.csv'/>"
				+ "<parameter key='date_format' value='yyyy-MM-dd HH:mm'/></operator>"
				+ "<operator name='M' class='life_style_targeting'><parameter key='Mode' value='Model'/>" + TARGETING
				+ "<parameter key='Path to temporary data' value='" + work + "'/></operator>"
				+ "<operator name='R2' class='read_csv'><parameter key='csv_file' value='t.csv'/>"
				+ "<parameter key='date_format' value='yyyy-MM-dd HH:mm'/></operator>"
				+ "<operator name='P' class='life_style_targeting'><parameter key='Mode' value='Prognosis'/>" + TARGETING
				+ "<parameter key='Path to temporary data' value='" + work + "'/></operator>"
				+ "<connect from_op='R' from_port='output' to_op='M' to_port='trn'/>"
				+ "<connect from_op='R2' from_port='output' to_op='P' to_port='trn'/>"
				+ "<connect from_op='M' from_port='model' to_op='P' to_port='mod'/>"
				+ "<connect from_op='M' from_port='offers' to_op='P' to_port='inoffers'/>"
				+ "<connect from_op='M' from_port='pft' to_port='result 1'/>"
				+ "<connect from_op='P' from_port='pft' to_port='result 2'/>"
				+ "<connect from_op='M' from_port='obs' to_port='result 3'/>");
		modelRun = process.run();
		// M's model port is not a result, so the model is taken from P's input port after the run.
		for (com.solrevex.operator.Operator operator : process.getAllOperators()) {
			if (operator.getName().equals("P")) {
				model = operator.getInputPorts().getPortByName("mod").getDataOrNull();
			}
		}
	}

	private static Process process(String operators) throws Exception {
		// nanoTime keeps each process file name distinct within the shared folder.
		File process = dir.resolve("p" + System.nanoTime() + ".xml").toFile();
		Files.writeString(process.toPath(), "<process>" + operators + "</process>");
		return new Process(process);
	}

	private static IOContainer run(String operators) throws Exception {
		return process(operators).run();
	}

	/**
	 * Collects the distinct nominal values of the named attribute over all examples.
	 */
	private static Set<String> values(ExampleSet set, String name) {
		Set<String> values = new HashSet<>();
		Attribute attribute = set.getAttributes().get(name);
		for (Example example : set) {
			values.add(example.getNominalValue(attribute));
		}
		return values;
	}

	/**
	 * Makes the calling test fail plainly when runModelMode found no model.
	 */
	private static LifeStyleModel model() {
		assertNotNull(model);
		return model;
	}

	@Test
	void modelModeSegmentsTheObservationsThroughTheEngine() throws Exception {
		ExampleSet profits = (ExampleSet) modelRun.getElementAt(0);
		ExampleSet observations = (ExampleSet) modelRun.getElementAt(2);
		// One profit row per observation.
		assertEquals(observations.size(), profits.size());
		assertEquals("Profit", profits.getAttributes().getLabel().getName());
		assertEquals("Prognosis", profits.getAttributes().getPredictedLabel().getName());
		// more than two leaf segments: the segment column holds them all
		assertTrue(values(profits, "Segment").size() > 2, values(profits, "Segment").toString());
		Set<String> ids = values(model().getExampleSet(), "Seg_ID");
		// Expects the root R and its children R0 and R1 among the segment ids.
		assertTrue(ids.containsAll(Set.of("R", "R0", "R1")), ids.toString());
		// the tea buyers' observations are scored above the others'
		Attribute customer = profits.getAttributes().get("Customer");
		double tea = 0, other = 0;
		for (Example example : profits) {
			// Drops the leading c to recover the customer number; even numbers are the tea buyers,
			// as in the generated file.
			boolean isTea = Integer.parseInt(example.getNominalValue(customer).substring(1)) % 2 == 0;
			if (isTea) {
				tea = Math.max(tea, example.getValue(profits.getAttributes().get("Prognosis")));
			} else {
				other = Math.max(other, example.getValue(profits.getAttributes().get("Prognosis")));
			}
		}
		// Compares the highest prognosis of each group.
		assertTrue(tea > other, tea + " " + other);
	}

	@Test
	void prognosisModeScoresEveryCustomerAndOfferByTheSegmentTree() throws Exception {
		ExampleSet scored = (ExampleSet) modelRun.getElementAt(1);
		Set<String> leaves = values((ExampleSet) modelRun.getElementAt(0), "Segment");
		Set<String> offers = values(scored, "offer");
		// Each of the 16 customers is scored with every offer found in the scores; with tea,
		// coffee, cake and juice that would be 64 rows.
		assertEquals(16 * offers.size(), scored.size());
		assertTrue(offers.containsAll(Set.of("tea", "coffee")), offers.toString());
		Attribute prognosis = scored.getAttributes().get("Prognosis");
		Attribute customer = scored.getAttributes().get("Customer");
		for (Example example : scored) {
			assertTrue(leaves.contains(example.getNominalValue(scored.getAttributes().get("Segment"))));
			boolean isTea = Integer.parseInt(example.getNominalValue(customer).substring(1)) % 2 == 0;
			// A threshold of 20 separates the tea buyers' spend of about 30 from the others' of
			// about 8, whatever the offer.
			assertTrue(isTea ? example.getValue(prognosis) > 20 : example.getValue(prognosis) < 20);
		}
	}

	@Test
	void htmlReportShowsEverySegmentWithItsIcons() throws Exception {
		LifeStyleModel model = model();
		String html = model.getHTML();
		for (String id : values(model.getExampleSet(), "Seg_ID")) {
			// A segment id counts as shown when a colon follows it or when it stands alone between
			// tags.
			assertTrue(html.contains(id + ":") || html.contains(">" + id + "<"), id);
		}
		assertTrue(html.contains(LifeStyleModel.ACTION_SAVE_AND_OPEN_IN_EXCEL));
		assertFalse(model.getURLs().isEmpty());
		for (String icon : model.getURLs().keySet()) {
			// Each icon the model links must resolve as a class-path resource under /img.
			assertNotNull(LifeStyle_Targeting.class.getResource("/img/" + icon), icon);
		}
	}

	@Test
	void treeBuilderLinksEachSegmentBelowItsParent() throws Exception {
		ExampleSet segments = model().getExampleSet();
		// Builds the tree from the segment table, keyed by Seg_ID.
		Tree root = new LifeStyleTreeBuilder(segments.getAttributes().get("Seg_ID")).learnTree(segments);
		// The root has two children: the first leads to a node labelled from R0, and the second's
		// condition text starts with an opening bracket.
		assertEquals(2, root.getChildren().size());
		assertTrue(root.getChildren().get(0).getChild().getLabel().startsWith("R0"), root.getChildren().get(0).getChild().getLabel());
		assertTrue(root.getChildren().get(1).getCondition().getValueString().startsWith("["));
	}

	@Test
	void treeLineNamesFollowTheSideOfTheParentsBestParameter() {
		// The expected forms put the signed constant first and then the X term with spaces around
		// the star. GetTreeLinePrognose keeps the signed number before the first space after a
		// colon, and gives an empty string when there is no space.
		assertEquals("+2 + 0.5 * X", LifeStyleTreeBuilder.TransformFunc("0.5*X+2"));
		assertEquals("+2 +- 0.5 * X", LifeStyleTreeBuilder.TransformFunc("f -0.5*X+2"));
		assertEquals(": +1.5", LifeStyleTreeBuilder.GetTreeLinePrognose("1.5 gain"));
		assertEquals(": -2", LifeStyleTreeBuilder.GetTreeLinePrognose("-2 loss"));
		assertEquals("", LifeStyleTreeBuilder.GetTreeLinePrognose("nospace"));
		// IsLinearFormula accepts 2*X+3 but not 2*X-3.
		assertTrue(LifeStyle_Targeting.IsLinearFormula("2*X+3"));
		assertFalse(LifeStyle_Targeting.IsLinearFormula("2*X-3"));
		Double[] coefficient = new Double[1];
		// A bare number is not a threshold formula, and the coefficient slot is set to 0.0.
		assertFalse(LifeStyle_Targeting.ParseThresholdFormula("7", coefficient));
		assertEquals(0.0, coefficient[0]);
	}

	@Test
	void tableAndTreeRenderersDrawTheModel() throws Exception {
		// the text renderer opens a dialog, so it is seen with -gui only
		LifeStyleModel model = model();
		// One table row per segment, with Seg_ID as the first column.
		DataTable table = new LifeStyleDataRenderer().getDataTable(model, modelRun, false);
		assertEquals(model.getExampleSet().size(), table.getNumberOfRows());
		assertEquals("Seg_ID", table.getColumnName(0));
		// the root is drawn as the root segment, not as the label of a child
		Object root = ((JTree) ((JScrollPane) new LifeStyleTreeRenderer().getVisualizationComponent(model, modelRun))
				.getViewport().getView()).getModel().getRoot();
		assertTrue(root.toString().startsWith("R: "), root.toString());
	}

	@Test
	void prognosisModeRefusesAModelOfAnotherClass() throws Exception {
		// R2 feeds an ExampleSet into P's mod port, where a LifeStyleModel is expected; no
		// temporary-data path is given.
		assertThrows(OperatorException.class, () -> run("<operator name='R' class='read_csv'><parameter key='csv_file' value='t.csv'/>"
				+ "<parameter key='date_format' value='yyyy-MM-dd HH:mm'/></operator>"
				+ "<operator name='R2' class='read_csv'><parameter key='csv_file' value='t.csv'/></operator>"
				+ "<operator name='P' class='life_style_targeting'><parameter key='Mode' value='Prognosis'/>" + TARGETING
				+ "</operator>"
				+ "<connect from_op='R' from_port='output' to_op='P' to_port='trn'/>"
				+ "<connect from_op='R2' from_port='output' to_op='P' to_port='mod'/>"
				+ "<connect from_op='P' from_port='pft' to_port='result 1'/>"));
	}

	@Test
	void aDateFieldThatIsNoDateStopsTheRunBeforeTheEngine() throws Exception {
		// R reads the file without date_format, so the date column is no date. The temporary path
		// names a folder that must still not exist afterwards.
		assertThrows(OperatorException.class, () -> run("<operator name='R' class='read_csv'><parameter key='csv_file' value='t.csv'/></operator>"
				+ "<operator name='M' class='life_style_targeting'><parameter key='Mode' value='Model'/>" + TARGETING
				+ "<parameter key='Path to temporary data' value='" + dir.resolve("none") + "'/></operator>"
				+ "<connect from_op='R' from_port='output' to_op='M' to_port='trn'/>"
				+ "<connect from_op='M' from_port='pft' to_port='result 1'/>"));
		assertFalse(Files.exists(dir.resolve("none")));
	}
}
