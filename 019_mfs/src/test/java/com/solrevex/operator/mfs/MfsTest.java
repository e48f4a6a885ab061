/*
 * Tests exon_welch_test, whose weight for each attribute is the p-value of a Welch t-test between
 * two label classes, optionally Benjamini-Hochberg adjusted, and top_k, which sets the kept
 * attributes to 1 and the rest to 0. The first test chains both operators in a process read from
 * CSV. The others call calculateWeights or doWork directly on in-memory data built by data and
 * weights.
 */
package com.solrevex.operator.mfs;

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
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

class MfsTest {

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	@Test
	void processRanksExonsAndKeepsTheMostSignificant(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("d.csv"), "a,b,c,cls\n5.1,2.0,7.0,t\n4.9,2.2,7.2,t\n5.3,1.9,6.8,t\n"
				+ "3.1,2.1,7.1,n\n2.8,2.0,6.9,n\n3.3,1.8,7.0,n\n");
		File process = dir.resolve("p.xml").toFile();
		Files.writeString(process.toPath(), "<process>"
				+ "<operator name='R' class='read_csv'><parameter key='csv_file' value='d.csv'/>"
				+ "<parameter key='label_attribute' value='cls'/></operator>"
				+ "<operator name='W' class='exon_welch_test'><parameter key='normalize_weights' value='false'/></operator>"
				+ "<operator name='K' class='top_k'><parameter key='k' value='1'/><parameter key='inverse' value='true'/></operator>"
				+ "<connect from_op='R' from_port='output' to_op='W' to_port='example set'/>"
				+ "<connect from_op='W' from_port='weights' to_op='K' to_port='weights'/>"
				+ "<connect from_op='K' from_port='weights' to_port='result 1'/></process>");
		IOContainer results = new Process(process).run();
		AttributeWeights weights = (AttributeWeights) results.getElementAt(0);
		assertEquals(1.0, weights.getWeight("a"));
		assertEquals(0.0, weights.getWeight("b"));
		assertEquals(0.0, weights.getWeight("c"));
	}

	/**
	 * One REAL attribute x0, x1 and so on per column, then a binominal label last; every column
	 * needs at least labels.length values.
	 */
	private static ExampleSet data(String[] labels, double[]... columns) {
		Attribute label = AttributeFactory.createAttribute("label", Ontology.BINOMINAL);
		Attribute[] attributes = new Attribute[columns.length + 1];
		for (int i = 0; i < columns.length; i++) {
			attributes[i] = AttributeFactory.createAttribute("x" + i, Ontology.REAL);
		}
		attributes[columns.length] = label;
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int row = 0; row < labels.length; row++) {
			double[] values = new double[columns.length + 1];
			for (int i = 0; i < columns.length; i++) {
				values[i] = columns[i][row];
			}
			// The label value is stored as the index that the label mapping assigns to the string.
			values[columns.length] = label.getMapping().mapString(labels[row]);
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		return table.createExampleSet(label);
	}

	/**
	 * Four examples per class, so n is 4 on each side.
	 */
	private static final String[] TWO_CLASSES = { "p", "p", "p", "p", "q", "q", "q", "q" };

	@Test
	void welchPValuesAndBenjaminiHochberg() throws Exception {
		// x0 shifts by 10 between classes with the same spread; x1 holds 1 to 4 in both classes,
		// so its means are both 2.5, t is 0 and p is 1.
		ExampleSet set = data(TWO_CLASSES, new double[] { 1, 2, 3, 4, 11, 12, 13, 14 },
				new double[] { 1, 3, 2, 4, 2, 1, 4, 3 });
		ExonWelchTest welch = OperatorService.createOperator(ExonWelchTest.class);
		AttributeWeights raw = welch.calculateWeights(set);
		// equal variances 5/3 and n=4 each: t = 10 / sqrt(5/6) with 6 degrees of freedom
		double expected = 2 * (1 - new org.apache.commons.math.distribution.TDistributionImpl(6)
				.cumulativeProbability(10 / Math.sqrt(5.0 / 6)));
		assertEquals(expected, raw.getWeight("x0"), 1e-9);
		assertEquals(1.0, raw.getWeight("x1"), 1e-9);

		welch.setParameter(ExonWelchTest.PARAMETER_BH_KORREKTUR, "true");
		AttributeWeights adjusted = welch.calculateWeights(set);
		// With two attributes, the p-value of rank r is multiplied by 2/r: x0, the smallest, is
		// doubled, and x1 at rank 2 stays at 1.
		assertEquals(raw.getWeight("x0") * 2 / 1, adjusted.getWeight("x0"), 1e-12);
		assertEquals(raw.getWeight("x1") * 2 / 2, adjusted.getWeight("x1"), 1e-12);
	}

	@Test
	void benjaminiHochbergKeepsTheRankOrderAndStaysAtMostOne() throws Exception {
		// x2 shifts by only 0.3, giving three ranks with x0 first, so x0 is multiplied by 3.
		ExampleSet set = data(TWO_CLASSES, new double[] { 1, 2, 3, 4, 11, 12, 13, 14 },
				new double[] { 1, 3, 2, 4, 2, 1, 4, 3 }, new double[] { 1, 2, 3, 4, 1.3, 2.3, 3.3, 4.3 });
		ExonWelchTest welch = OperatorService.createOperator(ExonWelchTest.class);
		AttributeWeights raw = welch.calculateWeights(set);
		welch.setParameter(ExonWelchTest.PARAMETER_BH_KORREKTUR, "true");
		AttributeWeights adjusted = welch.calculateWeights(set);
		// x2 has rank 2 of 3 and a raw p-value above 2/3: p * 3 / 2 exceeds 1, so it takes x1's 1.0
		assertTrue(raw.getWeight("x2") * 3 / 2 > 1, raw.toString());
		assertEquals(raw.getWeight("x0") * 3, adjusted.getWeight("x0"), 1e-12);
		// x2's p times 3/2 exceeds 1 and is lowered to x1's adjusted 1.0, so the ranks stay in
		// order and no value rises above one.
		assertEquals(1.0, adjusted.getWeight("x2"), 1e-12);
		assertEquals(1.0, adjusted.getWeight("x1"), 1e-12);
	}

	@Test
	void welchWeighsAnAttributeConstantWithinBothClassesOfUnequalSize() throws Exception {
		// x0 has zero variance inside classes of sizes 3 and 5; both attributes must still get a
		// weight, and x1, which differs by about 11, must get a p-value below 0.001.
		ExampleSet set = data(new String[] { "p", "p", "p", "q", "q", "q", "q", "q" },
				new double[] { 1, 1, 1, 2, 2, 2, 2, 2 }, new double[] { 1, 2, 3, 11, 12, 13, 14, 15 });
		AttributeWeights weights = OperatorService.createOperator(ExonWelchTest.class).calculateWeights(set);
		assertEquals(2, weights.size());
		assertTrue(weights.getWeight("x1") < 1e-3, weights.toString());
	}

	@Test
	void welchRejectsMoreThanTwoClassesAndAnEmptyClass() throws Exception {
		Operator welch = OperatorService.createOperator("exon_welch_test");
		double[] column = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Three label values and a single label value both end in UserError 105; the same operator
		// instance serves both calls.
		UserError three = assertThrows(UserError.class, () -> ((ExonWelchTest) welch)
				.calculateWeights(data(new String[] { "p", "p", "p", "q", "q", "q", "r", "r" }, column)));
		assertEquals(105, three.getCode());
		UserError one = assertThrows(UserError.class, () -> ((ExonWelchTest) welch)
				.calculateWeights(data(new String[] { "p", "p", "p", "p", "p", "p", "p", "p" }, column)));
		assertEquals(105, one.getCode());
	}

	/**
	 * Parameters come as name/value pairs, so an odd count fails; doWork runs directly on the
	 * weights pushed into the input port.
	 */
	private static AttributeWeights topK(AttributeWeights weights, String... parameters) throws Exception {
		TopK topK = OperatorService.createOperator(TopK.class);
		for (int i = 0; i < parameters.length; i += 2) {
			topK.setParameter(parameters[i], parameters[i + 1]);
		}
		topK.getInputPorts().getPortByName("weights").receive(weights);
		topK.doWork();
		return topK.getOutputPorts().getPortByName("weights").getDataOrNull();
	}

	private static AttributeWeights weights(double... values) {
		AttributeWeights weights = new AttributeWeights();
		for (int i = 0; i < values.length; i++) {
			weights.setWeight("w" + i, values[i]);
		}
		return weights;
	}

	@Test
	void topKUsesTheFractionWhenKIsZeroAndCanRankByMagnitude() throws Exception {
		// k=0: floor(0.5 * 5) = 2 largest weights
		AttributeWeights byFraction = topK(weights(0.1, 0.9, 0.5, 0.7, 0.2), "k", "0", "p", "0.5");
		// The two largest weights, 0.9 (w1) and 0.7 (w3), are kept; w2 at 0.5 comes third and gets
		// 0.
		assertEquals(1.0, byFraction.getWeight("w1"));
		assertEquals(1.0, byFraction.getWeight("w3"));
		assertEquals(0.0, byFraction.getWeight("w2"));

		// By magnitude, -3 is the largest, so w0 is kept although it is the smallest signed
		// weight; all three names stay in the output, with the others at 0.
		AttributeWeights byMagnitude = topK(weights(-3, 1, 2), "k", "1", "absolute weights", "true");
		assertEquals(1.0, byMagnitude.getWeight("w0"));
		assertEquals(0.0, byMagnitude.getWeight("w2"));
		assertTrue(byMagnitude.size() == 3);
	}
}
