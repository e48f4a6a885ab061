package com.solrevex.operator.preprocessing.ie.features.tools;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.example.table.struct.Structures;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import edu.stanford.nlp.trees.Tree;

/**
 * The base of relation features, computed on relation candidates (one example per pair of
 * mentions, see RelationCandidateExampleSet, where each attribute of the second mention carries the
 * suffix "2"). Where the example has a parse tree in "structID", the feature comes from the tree;
 * otherwise from the values of the parameter "attribute" for both mentions ("attribute" and
 * "attribute2").
 */
public abstract class RelationPreprocessOperatorImpl extends PreprocessOperatorImpl {

	public static final String PARAMETER_ATTRIBUTE = "attribute";

	public RelationPreprocessOperatorImpl(OperatorDescription description) {
		super(description);
	}

	/**
	 * The feature from the values of the two mentions. addAtts holds the values of the other regular
	 * attributes of the example, length the number of examples.
	 */
	protected abstract String newValueToInsert(String w1, String w2, List<String> addAtts, int length,
			ExampleIteration exIter);

	/** The feature from the parse tree of the candidate, whose mentions carry the labels E1-.. and E2-... */
	protected abstract String newValueToInsertTree(Tree t);

	@Override
	protected String newValue(ExampleIteration iteration) throws OperatorException {
		Example example = iteration.getExample();
		Attribute struct = example.getAttributes().get(Structures.ID_ATTRIBUTE);
		if (struct instanceof ObjectAttribute && !Double.isNaN(example.getValue(struct))) {
			Object tree = ((ObjectAttribute<?>) struct).getMapping().mapObjectIndex((int) example.getValue(struct));
			if (tree instanceof Tree) {
				return newValueToInsertTree((Tree) tree);
			}
		}
		String name = getParameterAsString(PARAMETER_ATTRIBUTE);
		Attribute first = example.getAttributes().get(name);
		Attribute second = example.getAttributes().get(name + "2");
		if (first == null || second == null) {
			throw new UndefinedParameterError(PARAMETER_ATTRIBUTE, this, "no attributes " + name + " and " + name + "2");
		}
		List<String> addAtts = new ArrayList<String>();
		for (Attribute attribute : example.getAttributes()) {
			if (attribute != first && attribute != second) {
				addAtts.add(example.getValueAsString(attribute));
			}
		}
		return newValueToInsert(example.getValueAsString(first), example.getValueAsString(second), addAtts,
				iteration.getExampleSet().size(), iteration);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE,
				"The attribute of the first mention; the second mention's is this name with the suffix 2.", "position"));
		return types;
	}
}
