/*
 * Runs the BAHSIC, t-test and quantile-filter operators, both from process files and directly on
 * CSVs written to temporary folders. It checks their weights, the attributes they keep and the
 * inputs they refuse. It also checks two MRMRFunctions measures against values worked out by hand.
 * read builds an example set with optional label and id roles. withInput creates an operator by
 * key, applies name/value parameter pairs and feeds the data to a named port, leaving execute to
 * the test.
 */
package com.solrevex.operator.bahsic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.mrmr.MRMRFunctions;
import com.solrevex.tools.OperatorService;

/** The BAHSIC, t-test and quantile filter jobs from their process files, their rules, and the MRMR measures. */
class FeatureSelectionJobsTest {

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * A null label or id leaves that role unset, so every column stays a regular attribute.
	 */
	static ExampleSet read(String file, String label, String id) throws Exception {
		Operator reader = OperatorService.createOperator("read_csv");
		reader.setParameter("csv_file", file);
		if (label != null) {
			reader.setParameter("label_attribute", label);
		}
		if (id != null) {
			reader.setParameter("id_attribute", id);
		}
		reader.execute();
		return reader.getOutputPorts().getPortByName("output").getDataOrNull();
	}

	private static Operator withInput(String key, String port, ExampleSet data, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator(key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		operator.getInputPorts().getPortByName(port).receive(data);
		return operator;
	}

	@Test
	void bahsicKeepsTheTwoGenesThatTellTheState() throws Exception {
		IOContainer results = new Process(new File("process.xml")).run();
		AttributeWeights weights = (AttributeWeights) results.getElementAt(0);
		// BAHSICFeatureSelector gives every remaining feature the rank of dropped features plus
		// one, so 3 for both g1 and g2 means two features went before them.
		assertEquals(3.0, weights.getWeight("g1"));
		assertEquals(3.0, weights.getWeight("g2"));
		ExampleSet best = (ExampleSet) results.getElementAt(1);
		assertEquals(2, best.getAttributes().size());
		assertTrue(best.getAttributes().get("g1") != null && best.getAttributes().get("g2") != null);
	}

	@Test
	void bahsicDropsTheFractionPerStepAndRanksByEliminationOrder() throws Exception {
		ExampleSet data = read("samples.csv", "state", null);
		Operator bahsic = withInput("bahsic_operator", "example set", data, "kernelx_type", "radial", "kernelx_gamma", "0.5",
				"desired_features", "1", "fraction_eliminated", "0.5");
		// Step one on 4 features: ceil(0.5 * 4) = 2, capped at 4 - 1 = 3, so 2 are dropped; step
		// two on 2: ceil(1) = 1, capped at 1, so 1 is dropped, leaving one feature.
		bahsic.execute();
		AttributeWeights weights = bahsic.getOutputPorts().getPortByName("weights").getDataOrNull();
		// 4 features: two go in the first step (ranks 1, 2), one in the second (3), g1 remains (4)
		assertEquals(4.0, weights.getWeight("g1"));
		assertEquals(3.0, weights.getWeight("g2"));
		assertEquals(3.0, weights.getWeight("g3") + weights.getWeight("g4"));
		// The input keeps all four attributes, since the best set is built from a copy.
		assertEquals(4, data.getAttributes().size());
	}

	@Test
	void bahsicKeepsEverythingWhenNoMoreFeaturesThanDesiredAndRefusesTinySets(@TempDir Path dir) throws Exception {
		// desired_features equals the feature count, so no step runs, nothing is eliminated and
		// each feature gets 0 + 1 = 1.
		Operator bahsic = withInput("bahsic_operator", "example set", read("samples.csv", "state", null), "desired_features", "4");
		bahsic.execute();
		AttributeWeights weights = bahsic.getOutputPorts().getPortByName("weights").getDataOrNull();
		for (String name : weights.getAttributeNames()) {
			assertEquals(1.0, weights.getWeight(name));
		}
		// Three rows, fewer than the four examples BAHSICFeatureSelector requires.
		Files.writeString(dir.resolve("t.csv"), "a,b,s\n1,2,x\n2,1,y\n3,3,x\n");
		Operator tiny = withInput("bahsic_operator", "example set", read(dir.resolve("t.csv").toString(), "s", null),
				"desired_features", "1");
		assertThrows(OperatorException.class, tiny::execute);
	}

	@Test
	void tTestGivesSmallPValuesForGenesThatDifferAndLargeOnesForNoise() throws Exception {
		AttributeWeights weights = (AttributeWeights) new Process(new File("process-t-test.xml")).run().getElementAt(0);
		// Small weights mark genes whose values differ between the two states; the noise gene g3
		// stays above 0.5.
		assertTrue(weights.getWeight("g1") < 1e-6);
		assertTrue(weights.getWeight("g2") < 0.01);
		assertTrue(weights.getWeight("g3") > 0.5);
		assertEquals(0.713, weights.getWeight("g4"), 1e-3);
	}

	@Test
	void tTestRefusesMoreThanTwoClasses(@TempDir Path dir) throws Exception {
		// The label has three values, x, y and z, one more than the test allows.
		Files.writeString(dir.resolve("t.csv"), "a,s\n1,x\n2,y\n3,z\n4,x\n");
		Operator test = withInput("exon_t_test", "example set", read(dir.resolve("t.csv").toString(), "s", null));
		assertThrows(OperatorException.class, test::execute);
	}

	@Test
	void quantileFilterKeepsTheGenesHalfOfWhichReachTheThreshold() throws Exception {
		ExampleSet result = (ExampleSet) new Process(new File("process-quantile.xml")).run().getElementAt(0);
		assertEquals(2, result.getAttributes().size());
		assertTrue(result.getAttributes().get("g1") != null && result.getAttributes().get("g2") != null);
	}

	@Test
	void quantileFilterTouchesSpecialAttributesOnlyWhenAsked(@TempDir Path dir) throws Exception {
		// With n as id and s as label, threshold 4 keeps a (5, 6, 7) and would drop n (1, 2, 3) if
		// special attributes are filtered; the label must stay either way.
		Files.writeString(dir.resolve("t.csv"), "n,a,s\n1,5,x\n2,6,y\n3,7,x\n");
		for (String special : new String[] { "false", "true" }) {
			ExampleSet data = read(dir.resolve("t.csv").toString(), "s", "n");
			Operator filter = withInput("feature_quantile_filter", "examples", data, "threshold", "4",
					"filter_special_features", special);
			filter.execute();
			ExampleSet result = filter.getOutputPorts().getPortByName("examples").getDataOrNull();
			assertEquals(1, result.getAttributes().size());
			assertEquals(special.equals("false"), result.getAttributes().getId() != null);
			assertTrue(result.getAttributes().getLabel() != null);
		}
	}

	@Test
	void symmetricalUncertaintyIsOneForAnAttributeWithItselfAndZeroForIndependentOnes(@TempDir Path dir) throws Exception {
		// c renames a (x to p, y to q), so it carries all of a's information, while b alternates u
		// and v within each value of a and carries none.
		Files.writeString(dir.resolve("t.csv"), "a,b,c\nx,u,p\nx,v,p\ny,u,q\ny,v,q\n");
		ExampleSet data = read(dir.resolve("t.csv").toString(), null, null);
		Attribute a = data.getAttributes().get("a");
		assertEquals(1.0, MRMRFunctions.SymmetricalUncertainty(data, a, a), 1e-12);
		assertEquals(1.0, MRMRFunctions.SymmetricalUncertainty(data, a, data.getAttributes().get("c")), 1e-12);
		assertEquals(0.0, MRMRFunctions.SymmetricalUncertainty(data, a, data.getAttributes().get("b")), 1e-12);
	}

	@Test
	void welchTestIsTheWelchStatisticOfTheGroupMeans(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("t.csv"), "v,g\n1,a\n3,a\n5,b\n7,b\n9,b\n");
		ExampleSet data = read(dir.resolve("t.csv").toString(), null, null);
		double t = MRMRFunctions.WelchTest(data, data.getAttributes().get("v"), data.getAttributes().get("g"));
		// Group a {1, 3} has mean 2 and variance 2, and group b {5, 7, 9} has mean 7 and variance
		// 4, so t = 5 / sqrt(2/2 + 4/3).
		assertEquals(5 / Math.sqrt(2.0 / 2 + 4.0 / 3), t, 1e-12);
		Files.writeString(dir.resolve("e.csv"), "v,g\n1,a\n3,a\n1,b\n3,b\n1,b\n3,b\n1,b\n3,b\n");
		ExampleSet equalMeans = read(dir.resolve("e.csv").toString(), null, null);
		// Both groups have mean 2, so the statistic is 0 despite the unequal group sizes.
		assertEquals(0.0, MRMRFunctions.WelchTest(equalMeans, equalMeans.getAttributes().get("v"),
				equalMeans.getAttributes().get("g")), 1e-12);
	}
}
