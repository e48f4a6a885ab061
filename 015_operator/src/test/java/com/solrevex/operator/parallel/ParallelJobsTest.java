/*
 * Runs the parallel feature-selection, weighting and tree-learning processes from files in the
 * working directory and checks their outputs. It also drives pieces of the parallel code directly.
 * The evaluator test counts the threads that call a stubbed evaluation, and the tree-builder test
 * stubs one attribute's benefit to null. The last two tests check the user-error codes for
 * numerical attributes and for a relevance tree whose learner delivers no model. Plugins are
 * loaded once, before any process or operator is built.
 */
package com.solrevex.operator.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.features.Individual;
import com.solrevex.operator.features.ParallelPopulationEvaluator;
import com.solrevex.operator.features.Population;
import com.solrevex.operator.features.selection.ParallelBruteForceSelection;
import com.solrevex.operator.learner.tree.Benefit;
import com.solrevex.operator.learner.tree.DecisionTreeLeafCreator;
import com.solrevex.operator.learner.tree.ParallelTreeBuilder;
import com.solrevex.operator.learner.tree.Terminator;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.learner.tree.criterions.InfoGainCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.OperatorService;

/** The jobs of 015 run from their process files, and the rules the parallel code rests on. */
class ParallelJobsTest {

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * Relative file names resolve against the working directory, so the tests must run where the
	 * process files and CSVs lie.
	 */
	private static IOContainer run(String file) throws Exception {
		return new Process(new File(file)).run();
	}

	/**
	 * Shared check for the three selection processes: the first output must be weights with x1 at
	 * 1 and x2, x3 at 0, and the second a performance vector whose main criterion is exactly 1.0.
	 */
	private static void assertSelectsX1(String file) throws Exception {
		IOContainer results = run(file);
		AttributeWeights weights = (AttributeWeights) results.getElementAt(0);
		assertEquals(1.0, weights.getWeight("x1"));
		assertEquals(0.0, weights.getWeight("x2"));
		assertEquals(0.0, weights.getWeight("x3"));
		assertEquals(1.0, ((PerformanceVector) results.getElementAt(1)).getMainCriterionValue());
	}

	@Test
	void forwardSelectionKeepsTheMeasureThatTellsTheClass() throws Exception {
		assertSelectsX1("process.xml");
	}

	@Test
	void geneticSelectionKeepsTheMeasureThatTellsTheClass() throws Exception {
		assertSelectsX1("process-genetic.xml");
	}

	@Test
	void bruteForceKeepsTheMeasureThatTellsTheClass() throws Exception {
		assertSelectsX1("process-brute-force.xml");
	}

	@Test
	void evolutionaryWeightingGivesWeightsOfAPerfectIndividual() throws Exception {
		IOContainer results = run("process-weighting.xml");
		AttributeWeights weights = (AttributeWeights) results.getElementAt(0);
		// Only the count and the range [0, 1] of each weight are fixed here, not their exact
		// values.
		assertEquals(3, weights.size());
		for (String name : weights.getAttributeNames()) {
			assertTrue(weights.getWeight(name) >= 0 && weights.getWeight(name) <= 1);
		}
		assertEquals(1.0, ((PerformanceVector) results.getElementAt(1)).getMainCriterionValue());
	}

	@Test
	void id3LearnsTheWeatherTree() throws Exception {
		TreeModel model = (TreeModel) run("process-id3.xml").getElementAt(0);
		assertEquals(5, model.getRoot().getNumberOfLeaves());
		// The root must split on outlook, and the tree must end in exactly five leaves.
		assertTrue(model.toString().startsWith("TreeModel" + System.lineSeparator() + "outlook = sunny"));
	}

	@Test
	void numericalId3SplitsTheMeasureAndPredictsEveryExample() throws Exception {
		IOContainer results = run("process-id3-numerical.xml");
		// The first output's text must hold a threshold split on x1 at 5.0 leading to low; the
		// second output is the labelled set.
		assertTrue(results.getElementAt(0).toString().contains("x1 <= 5.0: low"));
		ExampleSet labelled = (ExampleSet) results.getElementAt(1);
		Attribute label = labelled.getAttributes().getLabel();
		Attribute predicted = labelled.getAttributes().getPredictedLabel();
		// Values are compared as strings, so label and prediction match by nominal value rather
		// than by internal index.
		labelled.forEach(e -> assertEquals(e.getValueAsString(label), e.getValueAsString(predicted)));
	}

	@Test
	void relevanceTreeSplitsFirstOnTheAttributeTheInnerLearnerFindsMostAccurate() throws Exception {
		TreeModel model = (TreeModel) run("process-relevance-tree.xml").getElementAt(0);
		assertTrue(model.toString().startsWith("TreeModel" + System.lineSeparator() + "humidity = high"));
	}

	@Test
	void evaluatorRunsEachUnevaluatedIndividualOnceOnTheThreadsAndSkipsEvaluatedOnes() throws Exception {
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		// The override records the calling thread and returns one criterion equal to the number of
		// attributes in the set it gets, so the score counts the individual's nonzero weights:
		// {1,0,0} gives 1.0 and {1,1,0} gives 2.0.
		ParallelBruteForceSelection operator = new ParallelBruteForceSelection(OperatorService.getOperatorDescription(
				"parallel_brute_force_selection")) {

			@Override
			public PerformanceVector executeEvaluationProcess(ExampleSet exampleSet) {
				threads.add(Thread.currentThread());
				PerformanceVector performance = new PerformanceVector();
				performance.addCriterion("attributes", exampleSet.getAttributes().size());
				return performance;
			}
		};
		operator.setParameter("number_of_threads", "2");
		ExampleSet data = read("weather.csv", "play");
		Population population = new Population();
		PerformanceVector known = new PerformanceVector();
		population.add(new Individual(new double[] { 1, 0, 0 }));
		// This individual already has a performance; assertSame below proves that object was kept,
		// so it was not evaluated again.
		Individual evaluated = new Individual(new double[] { 1, 1, 1 });
		evaluated.setPerformance(known);
		population.add(evaluated);
		// Six more individuals give more work than the two threads, so the threads must take
		// several each.
		for (int i = 0; i < 6; i++) {
			population.add(new Individual(new double[] { 1, 1, 0 }));
		}
		new ParallelPopulationEvaluator(operator, data).evaluate(population);
		assertEquals(1.0, population.get(0).getPerformance().getMainCriterionValue());
		assertSame(known, population.get(1).getPerformance());
		assertEquals(2.0, population.get(7).getPerformance().getMainCriterionValue());
		// At most two distinct threads did the work, and never the test thread itself.
		assertTrue(threads.size() <= 2 && !threads.contains(Thread.currentThread()));
	}

	/**
	 * Runs read_csv directly, outside any process, and takes its example set from the output port.
	 */
	private static ExampleSet read(String file, String label) throws Exception {
		com.solrevex.operator.Operator reader = OperatorService.createOperator("read_csv");
		reader.setParameter("csv_file", file);
		reader.setParameter("label_attribute", label);
		reader.execute();
		return reader.getOutputPorts().getPortByName("output").getDataOrNull();
	}

	@Test
	void treeBuilderCollectsTheBenefitsOfAllAttributesAndDropsMissingOnes() throws Exception {
		ExampleSet weather = read("weather.csv", "play");
		// The anonymous subclass returns null as the benefit of wind and exposes
		// calculateAllBenefits through all.
		Vector<Benefit> benefits = new ParallelTreeBuilder(new InfoGainCriterion(0), java.util.List.of(Terminator.singleLabel()),
				null, null, new DecisionTreeLeafCreator(), true, 0, 2, 1,
				OperatorService.createOperator("parallel_id3_learner")) {

			@Override
			public Benefit calculateBenefit(ExampleSet exampleSet, Attribute attribute) throws OperatorException {
				return attribute.getName().equals("wind") ? null : super.calculateBenefit(exampleSet, attribute);
			}

			Vector<Benefit> all(ExampleSet exampleSet) throws OperatorException {
				return calculateAllBenefits(exampleSet);
			}
		}.all(weather);
		// Only two benefits come back, so the null from wind does not appear among them.
		assertEquals(2, benefits.size());
		double outlook = benefits.stream().filter(b -> b.getAttribute().getName().equals("outlook")).findFirst().get().getBenefit();
		// Outlook's benefit under the info-gain criterion on the weather data, checked to four
		// decimals.
		assertEquals(0.2467, outlook, 1e-4);
	}

	@Test
	void id3RefusesNumericalAttributesAndTheNumericalVariantLearnsThem() throws Exception {
		ExampleSet measures = read("measures.csv", "class");
		com.solrevex.operator.Operator plain = OperatorService.createOperator("parallel_id3_learner");
		plain.getInputPorts().getPortByName("training set").receive(measures);
		// The plain learner must refuse the numerical measures with code 105, while the numerical
		// variant learns a tree from the same set.
		UserError error = assertThrows(UserError.class, plain::execute);
		assertEquals(105, error.getCode());
		com.solrevex.operator.Operator numerical = OperatorService.createOperator("parallel_id3_numerical_learner");
		numerical.getInputPorts().getPortByName("training set").receive(measures);
		numerical.execute();
		assertTrue(numerical.getOutputPorts().getPortByName("model").getDataOrNull() instanceof TreeModel);
	}

	@Test
	void relevanceTreeWithoutAModelFromItsLearnerFails(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		// Removes the connection that carries Learn's model and makes the CSV path absolute,
		// because the rewritten process lives in a temporary folder.
		String text = java.nio.file.Files.readString(new File("process-relevance-tree.xml").toPath())
				.replace("<connect from_op=\"Learn\" from_port=\"model\" to_port=\"model\"/>", "")
				.replace("weather.csv", new File("weather.csv").getAbsolutePath());
		File file = dir.resolve("p.xml").toFile();
		java.nio.file.Files.writeString(file.toPath(), text);
		UserError error = assertThrows(UserError.class, () -> new Process(file).run());
		// The process without that connection must fail with code 149.
		assertEquals(149, error.getCode());
	}
}
