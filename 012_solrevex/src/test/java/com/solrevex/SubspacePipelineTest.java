/*
 * Runs the shipped process-subspace.xml once over twelve points and checks its result ports 0 to
 * 7. The process file is read from the working directory, and three parameter values are swapped
 * by exact text replacement before the copy runs. Every test then reads the shared results field.
 * The tests depend on the order of the process's outputs, not on one another.
 */
package com.solrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.subspace.Region;

/**
 * The subspace clustering pipeline of process-subspace.xml, run once: MAFIA bins, transactions, frequent item
 * sets, clusters, minimal descriptions, statistics and the operators that filter and export descriptions.
 */
class SubspacePipelineTest {

	@TempDir
	static Path dir;

	static IOContainer results;

	@BeforeAll
	static void runPipeline() throws Exception {
		SolreVex.loadPlugins(null);
		// Two clusters in (a, b), labelled x and y; c is noise.
		Files.writeString(dir.resolve("points.csv"), "a,b,c,cls\n0.2,0.5,0.5,x\n0.6,1.1,7.5,x\n1.0,0.3,3.0,x\n"
				+ "1.4,1.6,5.0,x\n1.8,0.9,1.0,x\n0.9,1.9,6.0,x\n6.1,6.5,2.0,y\n6.6,7.4,4.5,y\n7.0,6.2,7.0,y\n"
				+ "7.4,7.8,0.8,y\n7.9,6.9,3.5,y\n6.8,8.0,6.5,y\n");
		// String.replace leaves the text unchanged when a pattern is absent, so these edits rely
		// on the exact attribute spelling in the shipped file.
		String process = Files.readString(Path.of("process-subspace.xml"))
				.replace("<parameter key=\"min_support\" value=\"0.3\"/>", "<parameter key=\"min_support\" value=\"0.4\"/>")
				.replace("<parameter key=\"expected_percentage\" value=\"0.5\"/>", "<parameter key=\"expected_percentage\" value=\"1\"/>")
				.replace("<parameter key=\"epsilon\" value=\"0.3\"/>", "<parameter key=\"epsilon\" value=\"0.1\"/>");
		Files.writeString(dir.resolve("process.xml"), process);
		results = new Process(dir.resolve("process.xml").toFile()).run();
	}

	@SuppressWarnings("unchecked")
	static List<MinimalDescriptionCollection> collections(int result) {
		// The unchecked cast assumes the given port holds a collection of
		// MinimalDescriptionCollection objects.
		return ((IOObjectCollection<MinimalDescriptionCollection>) results.getElementAt(result)).getObjects();
	}

	static List<String> rows(ExampleSet set) {
		List<String> rows = new ArrayList<>();
		for (Example example : set) {
			rows.add(example.toString());
		}
		// Sorting makes the comparisons independent of the order in which examples come out.
		rows.sort(null);
		return rows;
	}

	@Test
	void statisticsRateEverySubspaceThatHoldsTwoClusters() {
		// {a}, {b} and {a, b} each hold an x and a y cluster; the lone cluster of {c} was pruned.
		assertEquals(List.of("1\t2\t1.0\t1.0\t1.0", "1\t2\t1.0\t1.0\t1.0", "2\t2\t1.0\t1.0\t1.0"),
				rows((ExampleSet) results.getElementAt(0)).stream().map(row -> row.substring(0, row.lastIndexOf('\t'))).toList());
		for (String row : rows((ExampleSet) results.getElementAt(0))) {
			double silhouette = Double.parseDouble(row.substring(row.lastIndexOf('\t') + 1));
			assertTrue(silhouette > 0.8 && silhouette <= 1, row);
		}
	}

	@Test
	void filterKeepsTheCollectionsOfTwoDimensions() {
		assertEquals(1, collections(1).size());
		assertEquals(2, collections(1).get(0).getDimension());
		assertEquals(1.0, collections(1).get(0).getJaccard());
	}

	@Test
	void labelDistributionPrunesTheDescriptionsAsExpectedAndKeepsTheOthers() {
		assertEquals(3, collections(2).size());
		for (MinimalDescriptionCollection collection : collections(2)) {
			assertEquals(1, collection.size());
			MinimalDescription kept = collection.getObjects().get(0);
			// Every kept description covers none of the x examples and all six y examples.
			assertEquals(0.0, kept.getPercentage("cls=x"));
			assertEquals(6, kept.getAbsoluteCoverage("cls=y"));
		}
	}

	@Test
	void highDimensionalClusterJoinsTheOneDimensionalIntervals() {
		MinimalDescription description = collections(3).get(0).getObjects().get(0);
		assertEquals(2, collections(3).get(0).getDimension());
		Region region = description.getRegions().iterator().next();
		assertEquals(4, region.getIntervals().size());
	}

	@Test
	void descriptionsExportAsRowsOfOneAndTwoDimensions() {
		// The bins start at the minimum and reach 1/4, 2/4 and 3/4 of the span: a 0.2 .. 7.9, b 0.3 .. 8.0.
		assertEquals(List.of("a\t-Infinity\t2.125", "a\t5.9750000000000005\tInfinity", "b\t-Infinity\t2.225",
				"b\t6.075\tInfinity"),
				rows((ExampleSet) results.getElementAt(4)));
		List<String> twoD = rows((ExampleSet) results.getElementAt(5));
		assertEquals(2, twoD.size());
		// One row is the low corner in both attributes, the other the high one.
		for (String row : twoD) {
			// A row is a corner when it holds two -Infinity lower bounds or two Infinity upper
			// bounds, which splits it into three pieces.
			assertTrue(row.split("\t-Infinity\t", -1).length == 3 || row.split("\tInfinity", -1).length == 3, row);
		}
	}

	@Test
	void attributesOutsideEverySubspaceArePrunedAndTheRestRenamed() {
		ExampleSet renamed = (ExampleSet) results.getElementAt(6);
		List<String> names = new ArrayList<>();
		for (Attribute attribute : renamed.getAttributes()) {
			names.add(attribute.getName());
		}
		// Only a and b fall inside a kept subspace, so c is pruned, and the remaining attributes
		// are renamed in order. Result 7 lists each old name beside its new one.
		assertEquals(List.of("G01", "G02"), names);
		assertEquals(List.of("a\tG01", "b\tG02"), rows((ExampleSet) results.getElementAt(7)));
		assertFalse(rows(renamed).isEmpty());
	}
}
