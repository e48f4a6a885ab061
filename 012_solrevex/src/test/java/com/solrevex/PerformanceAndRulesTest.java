/*
 * Tests the performance sampling operators, the local map-reduce executor and the subspace rules:
 * how binominal columns become items, how nominal units form clusters and how silhouettes are
 * computed. The performance tests execute operators directly and sleep so their background threads
 * can sample, so they depend on wall-clock intervals of about a second. The rule tests build
 * one-column example sets through oneColumn and call the subspace classes without a process.
 */
package com.solrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.mapreduce.MapReduceExecutorLocal;
import com.solrevex.operator.Operator;
import com.solrevex.operator.preprocessing.association.StringItem;
import com.solrevex.operator.preprocessing.transformation.Transactionizer;
import com.solrevex.subspace.ClusterSearch;
import com.solrevex.subspace.Interval;
import com.solrevex.subspace.ItemParser;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.subspace.NominalInterval;
import com.solrevex.subspace.NumericalInterval;
import com.solrevex.subspace.Region;
import com.solrevex.subspace.Unit;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

/** The performance jobs, which sample on their own threads, and the rules the subspace jobs rest on. */
class PerformanceAndRulesTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	private Process process(String operators) throws Exception {
		Path file = dir.resolve("process.xml");
		// Single quotes are turned into double quotes, so tests can write XML attributes inside
		// Java strings without escaping them.
		Files.writeString(file, "<process>" + operators.replace('\'', '"') + "</process>");
		return new Process(file.toFile());
	}

	@Test
	void performanceMeasurementWritesALineEachIntervalUntilStopped() throws Exception {
		Process process = process("<operator name='Start' class='start_computing_performance_measurement'>"
				+ "<parameter key='csv_file' value='out/perf.csv'/><parameter key='interval' value='1'/></operator>"
				+ "<operator name='Stop' class='stop_computing_performance_measurement'/>"
				+ "<connect from_op='Start' from_port='performance' to_op='Stop' to_port='performance'/>");
		List<Operator> operators = process.getAllOperators();
		// Executing Start begins sampling at one-second intervals. The 1.5 s wait allows at least
		// one sample line before Stop runs.
		operators.get(0).execute();
		Thread.sleep(1500);
		operators.get(1).execute();
		List<String> lines = Files.readAllLines(dir.resolve("out/perf.csv"));
		// This wait is longer than the interval, so any line written after the stop would appear
		// in the second read.
		Thread.sleep(1100);
		assertEquals(lines, Files.readAllLines(dir.resolve("out/perf.csv")), "nothing is written after the stop");
		assertEquals("time;cpu;memory;operator", lines.get(0));
		assertTrue(lines.size() >= 2, lines.toString());
		String[] sample = lines.get(1).split(";");
		assertEquals(4, sample.length);
		assertEquals("Start", sample[3]);
		// The third field is the memory column, which must hold a positive count.
		assertTrue(Long.parseLong(sample[2]) > 0);
	}

	@Test
	void memoryLogPublishesThePeakHeapAndSamplesAgainInTheNextRun() throws Exception {
		Process process = process("<operator name='Log' class='memory_log'><parameter key='pooling-interval' value='1'/></operator>");
		Operator log = process.getAllOperators().get(0);
		process.run();
		Thread.sleep(1200);
		assertEquals("0", log.getValue("Max-Memory").getValue(), "the run ended before the first sample");
		// Executing the operator on its own starts sampling that continues after execute returns.
		// After 1.3 s a sample has raised the peak above 0.
		log.execute();
		Thread.sleep(1300);
		assertTrue(Long.parseLong((String) log.getValue("Max-Memory").getValue()) > 0);
		// This last run has no assertion and only has to complete without an exception.
		process.run();
	}

	@Test
	void mapReduceOfNoInputHandsTheReducerNothing() throws Exception {
		// With an empty input list no mapper input exists, and the reducer returns the size of an
		// empty interim list, which is 0.
		Integer result = new MapReduceExecutorLocal<Integer, Integer, Integer>(2).mapReduce(List.of(),
				() -> input -> input * input, () -> interim -> interim.size());
		assertEquals(0, result);
	}

	private static ExampleSet oneColumn(String name, int valueType, Object... values) {
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		MemoryExampleTable table = new MemoryExampleTable(attribute);
		for (Object value : values) {
			// A nominal value is stored as the double index its mapping assigns to the string, and
			// a real value is stored as itself. Any other type fails the cast to Double.
			table.addDataRow(new DoubleArrayDataRow(new double[] {
					value instanceof String ? attribute.getMapping().mapString((String) value) : (Double) value }));
		}
		return table.createExampleSet();
	}

	@Test
	void binominalValuesBecomeItemsThatDescribeTheirExamples() throws Exception {
		ExampleSet set = oneColumn("smoker", Ontology.BINOMINAL, "no", "yes", "yes");
		Transactionizer transactionizer = (Transactionizer) OperatorService.createOperator("transactionizer");
		ExampleSet transactions = transactionizer.apply(set);
		// The transactionizer names each item column by joining the attribute and the value with
		// fixed markers. Here that is the column for smoker = yes.
		Attribute yes = transactions.getAttributes().get("__!BOOL!__smoker__!SEP!__yes");
		// ItemParser turns that column name back into an interval. It must equal
		// NominalInterval(smoker, yes), which compares both the attribute and the value.
		Interval interval = new ItemParser().parseInterval(new StringItem(yes.getName()));
		assertEquals(new NominalInterval("smoker", "yes"), interval);
		MinimalDescription description = new MinimalDescription(new Region(Set.of(interval)));
		List<Boolean> contained = new ArrayList<>();
		List<String> flags = new ArrayList<>();
		int row = 0;
		// The row counter walks the transactions in step with the original examples, so each pair
		// refers to one example: no, yes, yes gives false, true, true on both sides.
		for (Example example : set) {
			contained.add(description.contains(example));
			flags.add(transactions.getExample(row++).getNominalValue(yes));
		}
		assertEquals(List.of(false, true, true), contained);
		assertEquals(List.of("false", "true", "true"), flags);
	}

	@Test
	void unitsOfDifferentNominalValuesAreSeparateClusters() {
		Unit x = new Unit(List.of(new NominalInterval("colour", "red")), 0.5);
		Unit y = new Unit(List.of(new NominalInterval("colour", "blue")), 0.5);
		Unit near = new Unit(List.of(new NumericalInterval("size", 0, 1)), 0.5);
		Unit next = new Unit(List.of(new NumericalInterval("size", 1, 2)), 0.5);
		// Red and blue are different values of one attribute, so their units stay apart as 2
		// clusters. The size intervals [0, 1] and [1, 2] are neighbours and form 1 cluster.
		assertEquals(2, new ClusterSearch().find(Set.of(x, y)).size());
		assertEquals(1, new ClusterSearch().find(Set.of(near, next)).size());
	}

	@Test
	void silhouetteOfDescriptionsWithoutExamplesIsUnknown() {
		ExampleSet set = oneColumn("a", Ontology.REAL, 1.0, 2.0, 3.0, 7.0);
		MinimalDescription low = new MinimalDescription(new Region(Set.of(new NumericalInterval("a", 0, 5))));
		MinimalDescription none = new MinimalDescription(new Region(Set.of(new NumericalInterval("a", 10, 20))));
		MinimalDescriptionCollection collection = new MinimalDescriptionCollection(List.of(low, none), 1);
		collection.calculateSilhouette(set);
		// The uncovered 7 is the nearest other group; an example's own distance is left out of a:
		// (6 - 1.5) / 6, (5 - 1) / 5 and (4 - 1.5) / 4.
		assertEquals((0.75 + 0.8 + 0.625) / 3, low.getSilhouette(), 1e-12);
		// A description that covers none of the examples gets -2.0, a value outside the usual
		// silhouette range of -1 to 1.
		assertEquals(-2.0, none.getSilhouette());
		// The collection average equals low's silhouette alone, so the -2.0 of none is left out of
		// the mean.
		assertEquals(low.getSilhouette(), collection.getAvgSilhouette(), 1e-12);
	}
}
