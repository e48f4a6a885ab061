// Stand-in for the SolreVex host core (not in this repository, served by no registry): the meta data rules of one operator, run in the order added.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.LogService;

public class MDTransformer {

	private final Operator operator;
	private final List<MDTransformationRule> rules = new ArrayList<>();

	public MDTransformer(Operator operator) {
		this.operator = operator;
	}

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	public void addGenerationRule(OutputPort output, Class<? extends IOObject> objectClass) {
		addRule(new GenerateNewMDRule(output, objectClass));
	}

	/** A failing rule is reported and skipped: meta data only guides, the run decides. */
	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			try {
				rule.transformMD();
			} catch (RuntimeException e) {
				LogService.getRoot().fine("Meta data rule of '" + operator.getName() + "' failed: " + e);
			}
		}
	}
}
