/*
 * Attaches textual evidence to Boolean conjunctive queries (BCQs). doWork first groups the rows of
 * the evidence set by their BCQ text, keeping the first row's pattern and every row's evidence
 * string. It then restores each BCQ from the incoming StoreBCQList, renders it as text and looks
 * that text up in the grouping. For each matched BCQ it may prepend its longest constant as an
 * extra evidence before storing the BCQ in a TripleEvidenceContainer. The evidence set is passed
 * on unchanged.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.owl.StoreBCQList;
import com.solrevex.operator.owl.TripleEvidenceContainer;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TripleEvidenceGenerator extends Operator {

	private final String PARAMETER_EVIDENCE_ATTRIBUTE = "evidence_attribute";

	private final String PARAMETER_PATTERN_ATTRIBUTE = "pattern_attribute";

	private final String PARAMETER_BCQ_TEXT_ATTRIBUTE = "BCQ_attribute";

	private InputPort evidencesInput = getInputPorts().createPort("evidence set",
			ExampleSet.class);

	/**
	 * Supplies the BCQ pairs and the restore mapping used to turn stored literals back into their
	 * textual form.
	 */
	private InputPort bcqListInput = getInputPorts().createPort("BCQs", StoreBCQList.class);

	private OutputPort containerOutput = getOutputPorts().createPort("container");

	private OutputPort evidencesOutput = getOutputPorts().createPort("evidence set");

	public TripleEvidenceGenerator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(containerOutput, TripleEvidenceContainer.class);
		// The evidence set leaves through its own output port unchanged, so its metadata is
		// forwarded as is.
		getTransformer().addPassThroughRule(evidencesInput, evidencesOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_EVIDENCE_ATTRIBUTE,
				"The name of the attribute that stores the text evidences.", evidencesInput,
				false, false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_PATTERN_ATTRIBUTE,
				"The name of the attribute that stores the query patterns.", evidencesInput,
				false, false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_BCQ_TEXT_ATTRIBUTE,
				"The name of the attribute that stores the text representation of BCQs.",
				evidencesInput, false, false, Ontology.NOMINAL));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {

		// --------------------------------------------
		// Extract attributes
		// --------------------------------------------

		ExampleSet evidenceSet = evidencesInput.getData(ExampleSet.class);
		Attribute evidenceAttr = evidenceSet.getAttributes().get(
				getParameterAsString(PARAMETER_EVIDENCE_ATTRIBUTE));
		Attribute patternAttr = evidenceSet.getAttributes().get(
				getParameterAsString(PARAMETER_PATTERN_ATTRIBUTE));
		Attribute bcqTextAttr = evidenceSet.getAttributes().get(
				getParameterAsString(PARAMETER_BCQ_TEXT_ATTRIBUTE));

		// --------------------------------------------
		// Generate map from BCQ text to BCQ metadata
		// --------------------------------------------

		Map<String, Pair<String, List<String>>> bcqMap = new TreeMap<String, Pair<String, List<String>>>();
		// Maps each BCQ text to the pattern of its first row and to all evidences in row order;
		// later rows with the same text add evidences but never replace the pattern.
		for (Example example : evidenceSet) {
			String bcqText = example.getNominalValue(bcqTextAttr);
			Pair<String, List<String>> patternEvidences = bcqMap.get(bcqText);
			if (patternEvidences == null) {
				List<String> evidences = new ArrayList<String>();
				patternEvidences = new Pair<String, List<String>>(
						example.getNominalValue(patternAttr), evidences);
				bcqMap.put(bcqText, patternEvidences);
			}
			List<String> evidences = patternEvidences.getSecond();
			evidences.add(example.getNominalValue(evidenceAttr));
		}

		// --------------------------------------------
		// Generate BCQ evidence container
		// --------------------------------------------

		StoreBCQList bcqList = bcqListInput.getData(StoreBCQList.class);
		List<Pair<Literal[], Literal[]>> bcqPairList = bcqList.getBCQPairList();
		TripleEvidenceContainer container = new TripleEvidenceContainer();
		for (Pair<Literal[], Literal[]> pair : bcqPairList) {
			// Only the second literal array is restored; the first is handed to the container as
			// stored.
			Literal[] bcq = pair.getSecond();
			Literal[] newBCQ = new Literal[bcq.length];
			for (int i = 0; i < newBCQ.length; i++) {
				newBCQ[i] = bcqList.restore(bcq[i]);
			}
			// The lookup succeeds only if this rendering equals the BCQ text attribute exactly;
			// unmatched BCQs are left out of the container.
			String bcqText = Literal.toString(newBCQ);
			Pair<String, List<String>> patternEvidences = bcqMap.get(bcqText);
			if (patternEvidences != null) {
				Set<String> names = getAllConstants(newBCQ);
				// Picks the longest constant. Since the TreeSet iterates in sorted order and the
				// test is strict, ties go to the alphabetically first name.
				String longestName = null;
				for (String name : names) {
					if (longestName == null || name.length() > longestName.length()) {
						longestName = name;
					}
				}
				// With no constants there is no candidate, so nothing is prepended.
				boolean isEvidence = longestName != null;
				if (longestName != null) {
					for (String name : names) {
						// Every other constant must occur inside the longest one, e.g. {"Paris",
						// "Paris Hilton"} qualifies with "Paris Hilton", while {"France", "Paris"}
						// does not.
						if (!(name.startsWith("?") || name == longestName || longestName
								.indexOf(name) >= 0)) {
							isEvidence = false;
							break;
						}
					}
				}
				// A fresh copy, because several BCQs can share one map entry and the prepended
				// name must not leak into the shared list.
				List<String> evidences = new ArrayList<String>(patternEvidences.getSecond());
				if (isEvidence) {
					evidences.add(0, longestName);
				}
				container.addBCQEvidences(patternEvidences.getFirst(), pair.getFirst(), newBCQ,
						evidences);
			}
		}

		// --------------------------------------------
		// Output
		// --------------------------------------------

		containerOutput.deliver(container);
		evidencesOutput.deliver(evidenceSet);

	}

	/**
	 * Collects the non-variable arguments of all literals into a sorted set, skipping the second
	 * argument of rdf:type literals because it names a class rather than an instance.
	 */
	private Set<String> getAllConstants(Literal[] bcq) {
		Set<String> constants = new TreeSet<String>();
		for (Literal lit : bcq) {
			if (!lit.arguments[0].startsWith("?")) {
				constants.add(lit.arguments[0]);
			}
			if (!lit.predicate.equals(RelationStore.RDF_TYPE) && !lit.arguments[1].startsWith("?")) {
				constants.add(lit.arguments[1]);
			}
		}
		return constants;
	}

}
