// Stand-in for the SolreVex host core (not in this repository, served by no registry): the ID3 decision tree learner for nominal attributes (information gain), cut down to the smallest flow its
// subclasses need: the model is getTreeBuilder(trainingSet).learnTree(trainingSet).
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.tree.criterions.Criterion;
import com.solrevex.operator.learner.tree.criterions.InfoGainCriterion;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

public class ID3Learner extends Operator {

	public static final String PARAMETER_MINIMAL_SIZE_FOR_SPLIT = "minimal_size_for_split";
	public static final String PARAMETER_MINIMAL_LEAF_SIZE = "minimal_leaf_size";
	public static final String PARAMETER_MINIMAL_GAIN = "minimal_gain";

	private final InputPort trainingSetInput = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPassThroughPort("exampleSet");

	public ID3Learner(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, TreeModel.class));
		getTransformer().addPassThroughRule(trainingSetInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = trainingSetInput.getData(ExampleSet.class);
		if (exampleSet.getAttributes().getLabel() == null || !exampleSet.getAttributes().getLabel().isNominal()) {
			throw new UserError(this, 105, "a nominal label is needed");
		}
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNumerical() && !supportsCapability(OperatorCapability.NUMERICAL_ATTRIBUTES)) {
				throw new UserError(this, 105, "numerical attribute '" + attribute.getName() + "' is not supported");
			}
		}
		modelOutput.deliver(learn(exampleSet));
		exampleSetOutput.deliver(exampleSet);
	}

	public Model learn(ExampleSet exampleSet) throws OperatorException {
		return new TreeModel(exampleSet, getTreeBuilder(exampleSet).learnTree(exampleSet));
	}

	protected TreeBuilder getTreeBuilder(ExampleSet exampleSet) throws OperatorException {
		return new TreeBuilder(createCriterion(getParameterAsDouble(PARAMETER_MINIMAL_GAIN)), getTerminationCriteria(exampleSet),
				getPruner(), getSplitPreprocessing(), new DecisionTreeLeafCreator(), true, 0,
				getParameterAsInt(PARAMETER_MINIMAL_SIZE_FOR_SPLIT), getParameterAsInt(PARAMETER_MINIMAL_LEAF_SIZE));
	}

	protected Criterion createCriterion(double minimalGain) {
		return new InfoGainCriterion(minimalGain);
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

	protected SplitPreprocessing getSplitPreprocessing() {
		return null;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.NUMERICAL_ATTRIBUTES && capability != OperatorCapability.NUMERICAL_LABEL;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_SIZE_FOR_SPLIT, "A node smaller than this is a leaf.", 1,
				Integer.MAX_VALUE, 4));
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_LEAF_SIZE, "The smallest leaf (with pre-pruning).", 1, Integer.MAX_VALUE, 2));
		types.add(new ParameterTypeDouble(PARAMETER_MINIMAL_GAIN, "The smallest gain of a split.", 0, Double.POSITIVE_INFINITY, 0.1));
		return types;
	}
}
