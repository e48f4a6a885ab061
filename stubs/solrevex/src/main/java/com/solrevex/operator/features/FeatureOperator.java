// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of the feature selection and weighting
// searches, cut down to the smallest flow its subclasses need: populations of attribute weight vectors are evaluated by running the
// "Evaluation Process" subprocess on a clean clone of the example set (inner source "example set", inner sink "performance"), the
// subclass makes the next generation, and the best individual ever found is delivered.
package com.solrevex.operator.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.ConcurrencyTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;

public abstract class FeatureOperator extends OperatorChain {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private final OutputPort weightsOutput = getOutputPorts().createPort("attribute weights");
	private final OutputPort performanceOutput = getOutputPorts().createPort("performance");
	private final OutputPort innerExampleSetSource = getSubprocess(0).getInnerSources().createPort("example set");
	private final InputPort innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance");

	public FeatureOperator(OperatorDescription description) {
		super(description, "Evaluation Process");
		getTransformer().addRule(new GenerateNewMDRule(exampleSetOutput, ExampleSet.class));
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
		getTransformer().addRule(new GenerateNewMDRule(performanceOutput, PerformanceVector.class));
	}

	/** The first generation; weights follow the order of the regular attributes. */
	protected abstract Population createInitialPopulation(ExampleSet exampleSet) throws OperatorException;

	/** The next generation after the evaluated one (generation counts from 1), or null when the search is done. */
	protected abstract Population nextGeneration(Population evaluated, int generation) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		PopulationEvaluator evaluator = getPopulationEvaluator(exampleSet);
		Population population = createInitialPopulation(exampleSet);
		Individual best = null;
		int generation = 0;
		while (population != null && population.getNumberOfIndividuals() > 0) {
			evaluator.evaluate(population);
			for (int i = 0; i < population.getNumberOfIndividuals(); i++) {
				if (population.get(i).getPerformance() == null) {
					throw new UserError(this, 149, innerPerformanceSink.getName());
				}
			}
			Individual generationBest = population.getBest();
			if (best == null || generationBest.getPerformance().getMainCriterionValue() > best.getPerformance()
					.getMainCriterionValue()) {
				best = generationBest;
			}
			checkForStop();
			population = nextGeneration(population, ++generation);
		}
		if (best == null) {
			throw new UserError(this, 125, "no individual to evaluate");
		}
		AttributeWeights weights = new AttributeWeights();
		int i = 0;
		for (Attribute attribute : exampleSet.getAttributes()) {
			weights.setWeight(attribute.getName(), best.getWeights()[i++]);
		}
		weights.setSource(getName());
		exampleSetOutput.deliver(createCleanClone(exampleSet, best.getWeights()));
		weightsOutput.deliver(weights);
		performanceOutput.deliver(best.getPerformance());
	}

	/** Evaluates the individuals without performance one after the other. */
	protected PopulationEvaluator getPopulationEvaluator(ExampleSet exampleSet) throws OperatorException {
		return population -> {
			for (int i = 0; i < population.getNumberOfIndividuals(); i++) {
				Individual individual = population.get(i);
				if (individual.getPerformance() == null) {
					individual.setPerformance(executeEvaluationProcess(createCleanClone(exampleSet, individual.getWeights())));
				}
			}
		};
	}

	/** Hands the set to the subprocess, runs it through runEvaluationProcess() and returns the performance it gave. */
	public PerformanceVector executeEvaluationProcess(ExampleSet exampleSet) throws OperatorException {
		ConcurrencyTools.deliver(innerExampleSetSource, exampleSet);
		runEvaluationProcess();
		Object performance = ConcurrencyTools.getData(innerPerformanceSink);
		if (!(performance instanceof PerformanceVector)) {
			throw new UserError(this, 149, innerPerformanceSink.getName());
		}
		return (PerformanceVector) performance;
	}

	protected void runEvaluationProcess() throws OperatorException {
		getSubprocess(0).execute();
	}

	/**
	 * A new example set on a table of its own: the regular attributes with weight > 0, numerical values multiplied by the
	 * weight, and the special attributes.
	 */
	public static ExampleSet createCleanClone(ExampleSet exampleSet, double[] weights) {
		List<Attribute> sources = new ArrayList<>();
		List<Double> factors = new ArrayList<>();
		List<String> roles = new ArrayList<>();
		int i = 0;
		for (Iterator<AttributeRole> it = exampleSet.getAttributes().allAttributeRoles(); it.hasNext();) {
			AttributeRole role = it.next();
			double weight = 1.0d;
			if (!role.isSpecial()) {
				weight = weights[i++];
				if (weight <= 0) {
					continue;
				}
			}
			sources.add(role.getAttribute());
			factors.add(role.getAttribute().isNumerical() && !role.isSpecial() ? weight : 1.0d);
			roles.add(role.getSpecialName());
		}
		List<Attribute> copies = new ArrayList<>();
		for (Attribute source : sources) {
			copies.add(new Attribute(source.getName(), source.getValueType(), source.getMapping()));
		}
		MemoryExampleTable table = new MemoryExampleTable(copies);
		for (Example example : exampleSet) {
			double[] values = new double[copies.size()];
			for (int j = 0; j < values.length; j++) {
				values[j] = example.getValue(sources.get(j)) * factors.get(j);
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		Attributes attributes = new Attributes();
		for (int j = 0; j < copies.size(); j++) {
			if (roles.get(j) == null) {
				attributes.addRegular(copies.get(j));
			} else {
				attributes.setSpecialAttribute(copies.get(j), roles.get(j));
			}
		}
		return new SimpleExampleSet(table, attributes);
	}
}
