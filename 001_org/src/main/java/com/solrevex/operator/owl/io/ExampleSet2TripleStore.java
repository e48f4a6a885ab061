/*
 * Turns each row of an example set into a (head, relation, tail) string triple and collects the
 * triples into a TripleStore, which also carries an attraction coefficient for its force-directed
 * graph layout. Three nominal attribute parameters name the columns to read. doWork looks these
 * columns up by name and walks every example. It keeps only rows where all three values are
 * present, then delivers the store and the original example set.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.TripleStore;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * This operator converts a given example set into a triple store which stores the relations of
 * entities, i.e. the triples (head, relation, tail). Each example in the example set stands for a
 * triple, and the three nominal attributes holding the head, the relation and the tail of the
 * triples have to be specified.
 *
 */

public class ExampleSet2TripleStore extends Operator {

	private static final String PARAMETER_HEAD_ATTRIBUTE = "head_attribute";

	private static final String PARAMETER_RELATION_ATTRIBUTE = "relation_attribute";

	private static final String PARAMETER_TAIL_ATTRIBUTE = "tail_attribute";

	/**
	 * The coefficient is limited to the range 0.001 to 1 and defaults to 0.02. It is handed to the
	 * store as is and is not used while building the triples.
	 */
	private static final String PARAMETER_COEFFICIENT = "attraction_coefficient";

	private InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);

	private OutputPort storeOutput = getOutputPorts().createPort("store");

	private OutputPort exampleSetOutput = getOutputPorts().createPort(
			"example set");

	public ExampleSet2TripleStore(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(storeOutput,
				TripleStore.class);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Only nominal attributes are offered for the three columns, because doWork reads them
		// with getNominalValue.
		types
				.add(new ParameterTypeAttribute(
						PARAMETER_HEAD_ATTRIBUTE,
						"The name of the attribute that stores the names of head entities in the example set.",
						exampleSetInput, false, false,
						new int[] { Ontology.NOMINAL }));
		types
				.add(new ParameterTypeAttribute(
						PARAMETER_RELATION_ATTRIBUTE,
						"The name of the attribute that stores the names of relations in the example set.",
						exampleSetInput, false, false,
						new int[] { Ontology.NOMINAL }));
		types
				.add(new ParameterTypeAttribute(
						PARAMETER_TAIL_ATTRIBUTE,
						"The name of the attribute that stores the names of tail entities in the example set.",
						exampleSetInput, false, false,
						new int[] { Ontology.NOMINAL }));
		types
				.add(new ParameterTypeDouble(
						PARAMETER_COEFFICIENT,
						"The attraction coefficient for generating the force-directed graph.",
						0.001, 1, 0.02, true));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput
				.getData(ExampleSet.class);
		// Attributes are looked up by the names given in the parameters, so a rename upstream has
		// to be reflected in these settings.
		Attribute headAttr = exampleSet.getAttributes().get(
				getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
		Attribute relationAttr = exampleSet.getAttributes().get(
				getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
		Attribute tailAttr = exampleSet.getAttributes().get(
				getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
		List<String[]> tripleList = new ArrayList<String[]>();
		// Each example yields at most one triple, and the triples keep the order of the examples.
		for (Example example : exampleSet) {
			String triple[] = new String[3];
			triple[0] = example.getNominalValue(headAttr);
			triple[1] = example.getNominalValue(relationAttr);
			triple[2] = example.getNominalValue(tailAttr);
			// A row is skipped when any of the three lookups returns null. For example, the rows
			// (a, knows, b) and (c, null, d) give a store with the single triple (a, knows, b).
			if (triple[0] != null && triple[1] != null && triple[2] != null) {
				tripleList.add(triple);
			}
		}
		TripleStore store = new TripleStore(tripleList);
		store.setAttractionCoefficient(getParameterAsDouble(PARAMETER_COEFFICIENT));
		storeOutput.deliver(store);
		// The example set is passed through unchanged after the store has been built from it.
		exampleSetOutput.deliver(exampleSet);
	}

}
