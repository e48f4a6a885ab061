/*
 * Runs the subspace plug-in's operators through real process files. The tests cover lookup by key,
 * map-reduce mining of frequent item sets, false-positive pruning and the three discretizations.
 * Two CSV files are written once, before all tests, into a static temporary directory. Each run
 * writes its own process file there and returns the results. The helpers read, connect and
 * MAP_REDUCE build the XML, while frequency and column pull figures out of the results for
 * comparison.
 */
package com.solrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.associations.FrequentItemSet;
import com.solrevex.operator.learner.associations.FrequentItemSets;
import com.solrevex.operator.learner.associations.Item;
import com.solrevex.tools.OperatorService;

/** Runs the part's jobs as the launcher joins them: through the plug-in descriptor and process files. */
class SubspaceClusteringTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void plugins() throws Exception {
		SolreVex.loadPlugins(null);
		// the first basket holds bread and milk: true stays the positive value of their columns
		Files.writeString(dir.resolve("baskets.csv"), "bread,milk,eggs,beer\ntrue,true,false,false\n"
				+ "false,false,false,false\ntrue,true,true,false\ntrue,false,true,false\ntrue,true,false,true\n"
				+ "false,true,false,true\ntrue,true,true,false\ntrue,true,false,false\nfalse,false,true,true\n"
				+ "true,true,true,false\nfalse,true,true,false\ntrue,true,false,false\n");
		// gap.csv holds two groups of four values, 0 to 1.5 labelled x and 6 to 8 labelled y, with
		// nothing between them.
		Files.writeString(dir.resolve("gap.csv"), "a,cls\n0,x\n0.5,x\n1,x\n1.5,x\n6,y\n6.5,y\n7,y\n8,y\n");
	}

	static IOContainer run(String operatorsAndConnections) throws Exception {
		// A fresh temporary file per call lets tests share the static directory without
		// overwriting each other's processes.
		Path process = Files.createTempFile(dir, "process", ".xml");
		Files.writeString(process, "<process>" + operatorsAndConnections.replace('\'', '"') + "</process>");
		return new Process(process.toFile()).run();
	}

	static String read(String name, String file, String label) {
		return "<operator name='" + name + "' class='read_csv'><parameter key='csv_file' value='" + file + "'/>"
				+ (label == null ? "" : "<parameter key='label_attribute' value='" + label + "'/>") + "</operator>";
	}

	static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		// A null operator name drops from_op or to_op, so the port belongs to the enclosing
		// process, as in the inner processes of MAP_REDUCE.
		return "<connect " + (fromOp == null ? "" : "from_op='" + fromOp + "' ") + "from_port='" + fromPort + "' "
				+ (toOp == null ? "" : "to_op='" + toOp + "' ") + "to_port='" + toPort + "'/>";
	}

	/**
	 * The map-reduce operator runs on two threads and holds two inner processes. The first mines a
	 * chunk with min_support 0.5 and passes its sets on as the interim result. The second
	 * aggregates the interim collection into one output.
	 */
	static final String MAP_REDUCE = "<operator name='MR' class='map_reduce_operator'><parameter key='nr_of_threads' value='2'/>"
			+ "<process><operator name='Mine' class='frequent_item_sets'><parameter key='min_support' value='0.5'/></operator>"
			+ connect(null, "exampleSet", "Mine", "example set") + connect("Mine", "frequent sets", null, "interim result")
			+ "</process><process><operator name='Agg' class='frequent_item_sets_aggregation'/>"
			+ connect(null, "interim result", "Agg", "Collection of frequent itemsets")
			+ connect("Agg", "Frequent Itemsets", null, "output") + "</process></operator>";

	/**
	 * Finds the set whose item names match the given names exactly and returns its frequency, or
	 * -1 when no such set exists.
	 */
	static int frequency(FrequentItemSets sets, String... items) {
		Set<String> wanted = new TreeSet<>(List.of(items));
		for (FrequentItemSet set : sets) {
			Set<String> names = new TreeSet<>();
			for (Item item : set.getItems()) {
				names.add(item.toString());
			}
			if (names.equals(wanted)) {
				return set.getFrequency();
			}
		}
		return -1;
	}

	static List<String> column(ExampleSet set, String attributeName) {
		Attribute attribute = set.getAttributes().get(attributeName);
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getValueAsString(attribute));
		}
		return values;
	}

	@Test
	void descriptorRegistersEveryOperatorOfThePlugin() throws Exception {
		String[] keys = { "map_reduce_operator", "start_computing_performance_measurement",
				"stop_computing_performance_measurement", "memory_log", "frequent_item_sets_aggregation",
				"prune_false_positives", "mafia_discretization", "neighborhood_discretization",
				"v_optimal_discretization_operator", "subspace_cluster_statistics", "transactionizer",
				"frequent_itemset2_subspace_cluster", "find_minimal_description", "prune_single_cluster",
				"filter_minimal_descriptions", "prune_label_distribution", "construct_high_dimensional_subspace_cluster",
				"minimal_description2_example_set", "prune_attributes_by_subspace_cluster", "rename_genes" };
		for (String key : keys) {
			assertNotNull(OperatorService.createOperator(key), key);
		}
	}

	@Test
	void mapReduceMinesEachChunkAndAggregatesTheirItemSets() throws Exception {
		FrequentItemSets sets = (FrequentItemSets) run(read("R", "baskets.csv", null) + MAP_REDUCE
				+ connect("R", "output", "MR", "exampleSet") + connect("MR", "output", null, "result")).getElementAt(0);
		// The aggregate counts all 12 baskets as transactions, although each chunk is mined on its
		// own.
		assertEquals(12, sets.getNumberOfTransactions());
		assertEquals(8, frequency(sets, "bread"));
		assertEquals(9, frequency(sets, "milk"));
		assertEquals(7, frequency(sets, "bread", "milk"));
		// Eggs appear in 2 of the first six baskets and in 4 of the last six. Only the second
		// chunk reaches 0.5, so the aggregate carries just its count of 4.
		assertEquals(4, frequency(sets, "eggs"), "frequent in the second chunk only");
		// Beer appears in 2 of the first six baskets and 1 of the last six, frequent in neither
		// chunk, so no set holds it.
		assertEquals(-1, frequency(sets, "beer"));
	}

	@Test
	void mapReduceReportsAFailingMapperAsError935() {
		UserError error = assertThrows(UserError.class, () -> run(read("R", "gap.csv", null) + MAP_REDUCE
				+ connect("R", "output", "MR", "exampleSet") + connect("MR", "output", null, "result")));
		// The mapper's failure on gap.csv must reach the caller as user error 935.
		assertEquals(935, error.getCode());
	}

	@Test
	void pruneFalsePositivesKeepsFrequentSetsAndRecountsTheOthers() throws Exception {
		FrequentItemSets sets = (FrequentItemSets) run(read("R", "baskets.csv", null) + MAP_REDUCE
				+ read("All", "baskets.csv", null)
				+ "<operator name='P' class='prune_false_positives'><parameter key='min_support' value='0.5'/></operator>"
				+ connect("R", "output", "MR", "exampleSet") + connect("MR", "output", "P", "frequent sets")
				+ connect("All", "output", "P", "example set") + connect("P", "frequent sets", null, "result"))
				.getElementAt(0);
		// Counted again over all 12 baskets at 0.5, the survivors are bread (8), milk (9), bread
		// with milk (7) and eggs (6).
		assertEquals(4, sets.size());
		assertEquals(7, frequency(sets, "bread", "milk"));
		assertEquals(6, frequency(sets, "eggs"), "held by exactly half of the baskets: frequent");
		assertEquals(-1, frequency(sets, "eggs", "milk"), "held by 4 of 12");
	}

	static String discretize(String key, String parameters) {
		// Reads gap.csv with cls as the label and passes it through the discretization operator
		// named by key.
		return read("R", "gap.csv", "cls") + "<operator name='D' class='" + key + "'>" + parameters + "</operator>"
				+ connect("R", "output", "D", "example set input") + connect("D", "example set output", null, "result");
	}

	@Test
	void mafiaBinsMergeNeighboursOfLikeCountAndKeepTheGap() throws Exception {
		ExampleSet set = (ExampleSet) run(discretize("mafia_discretization",
				"<parameter key='initial_number_of_bins' value='4'/><parameter key='beta' value='0.3'/>")).getElementAt(0);
		// Initial bins [0, 2), [2, 4), [4, 6), [6, inf) hold 4, 0, 0 and 4 examples: the empty two merge.
		assertEquals(List.of("range1 [-\u221E - 2.0]", "range1 [-\u221E - 2.0]", "range1 [-\u221E - 2.0]",
				"range1 [-\u221E - 2.0]", "range3 [6.0 - \u221E]", "range3 [6.0 - \u221E]", "range3 [6.0 - \u221E]",
				"range3 [6.0 - \u221E]"), column(set, "a"));
		assertEquals(List.of("x", "x", "x", "x", "y", "y", "y", "y"), column(set, "cls"), "the label stays");
	}

	@Test
	void mafiaBoundariesAboveTheSmallestValueStillCountTheBins() throws Exception {
		ExampleSet set = (ExampleSet) run(discretize("mafia_discretization",
				"<parameter key='initial_number_of_bins' value='4'/><parameter key='define_boundaries' value='true'/>"
						+ "<parameter key='min_value' value='1'/><parameter key='max_value' value='8'/>"
						+ "<parameter key='range_name_type' value='short'/>")).getElementAt(0);
		// 0 and 0.5 lie below min_value; the bins from 1 hold 2, 0, 1, 2 and 1 examples, so the gap stays.
		assertEquals(List.of("range1", "range1", "range1", "range1", "range3", "range4", "range4", "range5"),
				column(set, "a"));
	}

	@Test
	void mafiaBoundaryErrorReachesTheUserAsItsOwnError() {
		UserError error = assertThrows(UserError.class, () -> run(discretize("mafia_discretization",
				"<parameter key='define_boundaries' value='true'/><parameter key='min_value' value='5'/>"
						+ "<parameter key='max_value' value='1'/>")));
		// A lower boundary of 5 above an upper boundary of 1 must surface with its own code, 116.
		assertEquals(116, error.getCode());
	}

	@Test
	void neighborhoodCutsAtTheEdgesOfTheGap() throws Exception {
		ExampleSet set = (ExampleSet) run(discretize("neighborhood_discretization",
				"<parameter key='epsilon' value='3'/><parameter key='range_name_type' value='interval'/>")).getElementAt(0);
		String low = "[-\u221E - 1.5]", middle = "[1.5 - 6.0]", high = "[6.0 - \u221E]";
		// With epsilon 3 the cuts fall at 1.5 and 6.0, so the value 1.5 alone lands in the middle
		// range between the two groups.
		assertEquals(List.of(low, low, low, middle, high, high, high, high), column(set, "a"));
	}

	@Test
	void vOptimalSweepsTheSplitPoint() throws Exception {
		Files.writeString(dir.resolve("sweep.csv"), "att1\n1.2\n1.8\n2.1\n2.4\n3.6\n3.9\n4.2\n4.5\n");
		ExampleSet set = (ExampleSet) run(read("R", "sweep.csv", null)
				+ "<operator name='V' class='v_optimal_discretization_operator'><parameter key='from' value='0'/>"
				+ "<parameter key='to' value='6'/></operator>" + connect("R", "output", "V", "example set")
				+ connect("V", "example set", null, "result")).getElementAt(0);
		List<String> points = column(set, "Split Point");
		List<String> sums = column(set, "Weighted Variance Sum");
		assertEquals(35, set.size(), "split points 1.5, 1.6, ... below 5");
		// At 3.0 the middle intervals [1, 3) and [3, 5) hold 1.2 .. 2.4 and 3.6 .. 4.5: 0.7875 + 0.45.
		int at3 = points.indexOf("3.0000000000000004");
		// Each figure is the sum of squared deviations from the interval's mean. For example, 1.2
		// to 2.4 around 1.875 gives 0.455625 + 0.005625 + 0.050625 + 0.275625 = 0.7875.
		assertEquals(1.2375, Double.parseDouble(sums.get(at3)), 1e-9);
	}
}
