// Stand-in for the SolreVex host core (not in this repository, served by no registry): a decision tree over nominal attributes whose split attribute is the one most relevant to the inner learner, cut
// down to the smallest flow its subclasses need: the relevance of an attribute is the accuracy, on the node's examples, of the model the
// "Learner" subprocess (inner source "training set", inner sink "model") learns from that attribute alone.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.ConcurrencyTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.features.FeatureOperator;
import com.solrevex.operator.learner.tree.criterions.GainRatioCriterion;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

public class RelevanceTreeLearner extends OperatorChain {

	public static final String PARAMETER_NO_PRE_PRUNING = "no_pre_pruning";
	public static final String PARAMETER_NUMBER_OF_PREPRUNING_ALTERNATIVES = "number_of_prepruning_alternatives";
	public static final String PARAMETER_MINIMAL_SIZE_FOR_SPLIT = "minimal_size_for_split";
	public static final String PARAMETER_MINIMAL_LEAF_SIZE = "minimal_leaf_size";

	private final InputPort trainingSetInput = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort innerTrainingSetSource = getSubprocess(0).getInnerSources().createPort("training set");
	private final InputPort innerModelSink = getSubprocess(0).getInnerSinks().createPort("model");

	public RelevanceTreeLearner(OperatorDescription description) {
		super(description, "Learner");
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, TreeModel.class));
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = trainingSetInput.getData(ExampleSet.class);
		if (exampleSet.getAttributes().getLabel() == null || !exampleSet.getAttributes().getLabel().isNominal()) {
			throw new UserError(this, 105, "a nominal label is needed");
		}
		modelOutput.deliver(learn(exampleSet));
	}

	public Model learn(ExampleSet exampleSet) throws OperatorException {
		TreeBuilder builder = new TreeBuilder(new GainRatioCriterion(0.0), getTerminationCriteria(exampleSet), getPruner(), null,
				new DecisionTreeLeafCreator(), getParameterAsBoolean(PARAMETER_NO_PRE_PRUNING),
				getParameterAsInt(PARAMETER_NUMBER_OF_PREPRUNING_ALTERNATIVES), getParameterAsInt(PARAMETER_MINIMAL_SIZE_FOR_SPLIT),
				getParameterAsInt(PARAMETER_MINIMAL_LEAF_SIZE)) {

			@Override
			public Benefit calculateBenefit(ExampleSet trainingSet, Attribute attribute) throws OperatorException {
				return RelevanceTreeLearner.this.calculateBenefit(trainingSet, attribute);
			}
		};
		return new TreeModel(exampleSet, builder.learnTree(exampleSet));
	}

	/** The accuracy of the inner learner's model on the attribute alone; null for a numerical attribute. */
	public Benefit calculateBenefit(ExampleSet exampleSet, Attribute attribute) throws OperatorException {
		if (!attribute.isNominal()) {
			return null;
		}
		double[] weights = new double[exampleSet.getAttributes().size()];
		int i = 0;
		for (Attribute regular : exampleSet.getAttributes()) {
			weights[i++] = regular == attribute ? 1.0d : 0.0d;
		}
		ExampleSet single = FeatureOperator.createCleanClone(exampleSet, weights);
		ConcurrencyTools.deliver(innerTrainingSetSource, single);
		executeInnerLearner();
		Object model = ConcurrencyTools.getData(innerModelSink);
		if (!(model instanceof Model)) {
			throw new UserError(this, 149, innerModelSink.getName());
		}
		ExampleSet applied = ((Model) model).apply(FeatureOperator.createCleanClone(exampleSet, weights));
		Attribute label = applied.getAttributes().getLabel();
		Attribute predicted = applied.getAttributes().getPredictedLabel();
		int correct = 0;
		for (Example example : applied) {
			if (example.getValueAsString(label).equals(example.getValueAsString(predicted))) {
				correct++;
			}
		}
		return new Benefit((double) correct / applied.size(), attribute);
	}

	protected void executeInnerLearner() throws OperatorException {
		getSubprocess(0).execute();
	}

	protected List<Terminator> getTerminationCriteria(ExampleSet exampleSet) {
		List<Terminator> terminators = new ArrayList<>();
		terminators.add(Terminator.singleLabel());
		terminators.add(Terminator.noAttributeLeft());
		return terminators;
	}

	protected Pruner getPruner() {
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_NO_PRE_PRUNING, "Split without pre-pruning.", false));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_PREPRUNING_ALTERNATIVES, "Further splits tried when pre-pruning refuses one.",
				0, Integer.MAX_VALUE, 3));
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_SIZE_FOR_SPLIT, "A node smaller than this is a leaf.", 1,
				Integer.MAX_VALUE, 4));
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_LEAF_SIZE, "The smallest leaf (with pre-pruning).", 1, Integer.MAX_VALUE, 2));
		return types;
	}
}
