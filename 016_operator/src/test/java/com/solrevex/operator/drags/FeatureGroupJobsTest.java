/*
 * Runs the CGS and DRAGS feature-group processes on genes.csv and expects the same weights, group
 * collection and reduced example set from both. It then drives the operators and DenseGroupFinder
 * directly. These direct tests cover an added constant gene, max_features of 0, the
 * k-nearest-neighbour bandwidth, flat versus wide grouping, and nominal input. Each operator test
 * reads a CSV with response as the label and hands the example set to the operator's "example set"
 * port before execute.
 */
package com.solrevex.operator.drags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.math.linear.MatrixUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.OperatorService;

/** CGS and DRAGS run from their process files, and the rules of the group finding. */
class FeatureGroupJobsTest {

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * Expected outputs in order: weights with a2 at 3, b1 at 2 and the other four at 0; a
	 * collection of three group weight vectors; and a best set of 2 attributes over 20 examples.
	 */
	private static void assertGroups(IOContainer results) {
		AttributeWeights weights = (AttributeWeights) results.getElementAt(0);
		assertEquals(3.0, weights.getWeight("a2"));
		// b1 and b2 fall as the response rises: the magnitude of the correlation (0.18) ranks them above c1 (0.09)
		assertEquals(2.0, weights.getWeight("b1"));
		assertEquals(0.0, weights.getWeight("a1") + weights.getWeight("a3") + weights.getWeight("b2") + weights.getWeight("c1"));
		@SuppressWarnings("unchecked")
		IOObjectCollection<AttributeWeights> groups = (IOObjectCollection<AttributeWeights>) results.getElementAt(1);
		assertEquals(3, groups.size());
		AttributeWeights first = groups.getObjects().get(0);
		// The first group's weights are compared as a string, in the order getAttributeNames
		// returns, so a change in that order fails the test even when the weights are equal.
		assertEquals("[1.0, 2.0, 1.0, 0.0, 0.0, 0.0]", java.util.Arrays.toString(first.getAttributeNames().stream()
				.mapToDouble(first::getWeight).boxed().toArray()));
		ExampleSet best = (ExampleSet) results.getElementAt(2);
		assertEquals(2, best.getAttributes().size());
		assertEquals(20, best.size());
	}

	@Test
	void cgsKeepsTheBestGeneOfTheTwoMostRelevantConsensusGroups() throws Exception {
		assertGroups(new Process(new File("process.xml")).run());
	}

	@Test
	void dragsKeepsTheBestGeneOfTheTwoMostRelevantDenseGroups() throws Exception {
		assertGroups(new Process(new File("process-drags.xml")).run());
	}

	/**
	 * Parameters come as name, value pairs applied in order; an odd count runs past the array at i
	 * + 1 and throws.
	 */
	private static Operator operator(String key, String... parameters) throws Exception {
		Operator reader = OperatorService.createOperator("read_csv");
		reader.setParameter("csv_file", "genes.csv");
		reader.setParameter("label_attribute", "response");
		reader.execute();
		Operator operator = OperatorService.createOperator(key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		operator.getInputPorts().getPortByName("example set").receive(reader.getOutputPorts().getPortByName("output").getDataOrNull());
		return operator;
	}

	@Test
	void aConstantGeneGetsNoWeightAndLeavesTheGroupsAsTheyWere(@TempDir Path dir) throws Exception {
		// Adds a column to every line: the line starting with a1 gets the name k, and each other
		// line gets 1.0, so k is constant.
		Files.write(dir.resolve("genes.csv"), Files.readAllLines(Path.of("genes.csv")).stream()
				.map(line -> line + (line.startsWith("a1") ? ",k" : ",1.0")).collect(Collectors.toList()));
		for (String key : new String[] { "cgs_operator", "drags_operator" }) {
			Operator reader = OperatorService.createOperator("read_csv");
			reader.setParameter("csv_file", dir.resolve("genes.csv").toString());
			reader.setParameter("label_attribute", "response");
			reader.execute();
			Operator groups = OperatorService.createOperator(key);
			// The bandwidth is fixed at 2.0 rather than found from nearest neighbours, and at most
			// two features are kept.
			groups.setParameter("find_h_from_kNN", "false");
			groups.setParameter("h", "2.0");
			groups.setParameter("max_features", "2");
			groups.getInputPorts().getPortByName("example set").receive(reader.getOutputPorts().getPortByName("output").getDataOrNull());
			groups.execute();
			// The operator key is the failure message, naming which of the two operators broke.
			assertEquals(0.0, ((AttributeWeights) groups.getOutputPorts().getPortByName("weights").getDataOrNull()).getWeight("k"), key);
			ExampleSet best = groups.getOutputPorts().getPortByName("example set best").getDataOrNull();
			assertEquals("[a2, b1]", Arrays.toString(StreamSupport.stream(best.getAttributes().spliterator(), false)
					.map(Attribute::getName).toArray()), key);
		}
	}

	@Test
	void noFeatureIsKeptWithMaxFeaturesZeroAndTheInputKeepsItsAttributes() throws Exception {
		Operator drags = operator("drags_operator", "max_features", "0", "find_h_from_kNN", "false", "h", "2.0");
		drags.execute();
		// With max_features 0 the best set has no attributes, while the passed-through input keeps
		// all six.
		assertEquals(0, ((ExampleSet) drags.getOutputPorts().getPortByName("example set best").getDataOrNull()).getAttributes().size());
		assertEquals(6, ((ExampleSet) drags.getOutputPorts().getPortByName("example set").getDataOrNull()).getAttributes().size());
	}

	@Test
	void bandwidthFromKNearestNeighboursIsTheMeanDistanceIncludingTheRowItself() throws Exception {
		// rows at 0, 1 and 3 on a line: the 2 nearest of each are at distances (0,1), (0,1), (0,2)
		DenseGroupFinder finder = new DenseGroupFinder(MatrixUtils.createRealMatrix(new double[][] { { 0 }, { 1 }, { 3 } }));
		finder.computeDenseFeatureGroups(2);
		// Each row's two nearest include itself at distance 0; the per-row means 0.5, 0.5 and 1.0
		// average to 2/3.
		assertEquals((0.5 + 0.5 + 1.0) / 3, finder.getBandwidth(), 1e-12);
	}

	@Test
	void flatKernelGroupsOnlyRowsWithinLambda() throws Exception {
		double[][] rows = { { 0, 0 }, { 0.1, 0 }, { 5, 5 }, { 5.1, 5 } };
		// With bandwidth 1.0, the two pairs are 0.1 apart inside each pair and about 7 apart from
		// each other, so they form two groups; the one-argument finder with bandwidth 20 joins all
		// four rows.
		Vector<Vector<Integer>> flat = new DenseGroupFinder(MatrixUtils.createRealMatrix(rows), 1e-5, 100, 0.5)
				.computeDenseFeatureGroups(1.0);
		assertEquals("[[0, 1], [2, 3]]", flat.toString());
		Vector<Vector<Integer>> wide = new DenseGroupFinder(MatrixUtils.createRealMatrix(rows)).computeDenseFeatureGroups(20.0);
		assertEquals("[[0, 1, 2, 3]]", wide.toString());
	}

	@Test
	void nominalAttributesAreRefused(@TempDir Path dir) throws Exception {
		java.nio.file.Files.writeString(dir.resolve("n.csv"), "colour,size\nred,1\nblue,2\nred,3\n");
		Operator reader = OperatorService.createOperator("read_csv");
		reader.setParameter("csv_file", dir.resolve("n.csv").toString());
		reader.setParameter("label_attribute", "size");
		reader.execute();
		ExampleSet weather = reader.getOutputPorts().getPortByName("output").getDataOrNull();
		// The constructor itself must throw, because colour is nominal.
		assertThrows(OperatorException.class, () -> new DRAGSFeatureGroupSelector(weather, 2));
	}
}
