/*
 * Translates an OWL axiom list into logical rules through a temporary KAON2 ontology. doWork opens
 * a KAON2 connection and creates an ontology in it. It converts the axioms either faithfully or
 * weakened to SHIQ, translates that ontology with KAON2Rule, then appends any rules the conversion
 * produced directly. The static KAON2Rule.APPLY_OPTIMIZATION flag is set from the parameters just
 * before translation, so it is shared by every user of KAON2Rule. The connection is closed on both
 * the success and the failure path.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.KAON2Rule;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.OWL2KAON;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;

/**
 * This operator translates a list of OWL axioms into a list of logical rules by means of KAON2.
 * The axioms are first converted into a KAON2 ontology (optionally weakening the axioms not in
 * SHIQ), which is then translated into rules. The axioms are passed through unchanged.
 * 
 */

public class KAON2AxiomList2RuleList extends Operator {

	private final static String PARAMETER_ADOPT_UNA = "adopt_unique_name_assumption";

	private final static String PARAMETER_AXIOMATIZE_EQ = "axiomatize_equality";

	private final static String PARAMETER_WEAKEN_AXIOMS = "weaken_axioms_not_in_SHIQ";

	private final static String PARAMETER_MY_OPTIMIZE = "apply_specific_optimizations";

	private InputPort axiomListInput = getInputPorts().createPort("axioms",
			OWLAxiomList.class);

	private OutputPort ruleListOutput = getOutputPorts().createPort("rules");
	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	public KAON2AxiomList2RuleList(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(ruleListOutput,
				LogicalRuleList.class);
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types
				.add(new ParameterTypeBoolean(
						PARAMETER_ADOPT_UNA,
						"Indicates whether adopting the Unique Name Assumption.",
						false, false));
		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_AXIOMATIZE_EQ,
				"Indicates whether axiomatizing the equality predicate.", true,
				false);
		// The equality switch is tied to the unique name assumption being off, as in the direct
		// translator.
		type.registerDependencyCondition(new BooleanParameterCondition(this,
				PARAMETER_ADOPT_UNA, false, false));
		types.add(type);
		types
				.add(new ParameterTypeBoolean(
						PARAMETER_WEAKEN_AXIOMS, 
						"Indicates whether weakening the axioms not in SHIQ.", false, true));
		type = new ParameterTypeBoolean(
				PARAMETER_MY_OPTIMIZE, 
				"Indicates whether applying specific optimizations to remove function symbols.", true, false);
		// The optimization switch depends on weaken_axioms_not_in_SHIQ, and doWork honours it only
		// when weakening is on.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_WEAKEN_AXIOMS, false, true));
		types.add(type);
		return types;
	}

	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput
				.getData(OWLAxiomList.class);
		boolean adoptUNA = getParameterAsBoolean(PARAMETER_ADOPT_UNA);
		boolean axiomatizeEQ = getParameterAsBoolean(PARAMETER_AXIOMATIZE_EQ);
		List<LogicalRule> rules = null;
		// Declared outside the try block so the catch block can still close the connection if
		// setup or translation fails.
		KAON2Connection connection = null;
		try {
        	connection = KAON2Manager.newConnection();
        	DefaultOntologyResolver resolver = new DefaultOntologyResolver();
        	// The fixed ontology URI is mapped to a local file through the resolver before the
        	// ontology with that URI is created.
        	resolver.registerReplacement("http://localhost/NewOntology", "file:ontology.xml");
        	connection.setOntologyResolver(resolver);
        	Ontology kaon2Onto = connection.createOntology("http://localhost/NewOntology", new HashMap<String, Object>());
        	// Duplicate axioms coming from the conversion are accepted instead of aborting the
        	// run.
        	kaon2Onto.setDuplicateAxiomsThrowException(false);
        	// The conversion helpers may put rules here directly. They are appended after the
        	// translated rules, so they come last in the output list.
        	List<LogicalRule> extraRules = new ArrayList<LogicalRule>();
        	if (getParameterAsBoolean(PARAMETER_WEAKEN_AXIOMS)) {
        		kaon2Onto.addAxioms(OWL2KAON.getWeakenedKAON2Axioms(axiomList.getAxioms(), 
        				extraRules, adoptUNA, axiomatizeEQ));
        		// This static flag must be set before KAON2Rule.translate below runs. Being
        		// static, it holds the value from the most recent run for every caller.
        		KAON2Rule.APPLY_OPTIMIZATION = getParameterAsBoolean(PARAMETER_MY_OPTIMIZE);
        	} else {
        		kaon2Onto.addAxioms(OWL2KAON.getKAON2AxiomList(axiomList.getAxioms(), 
        				extraRules, adoptUNA, axiomatizeEQ));
        		// Reset explicitly so a true value left by an earlier weakened run cannot affect a
        		// faithful translation.
        		KAON2Rule.APPLY_OPTIMIZATION = false;
    		}
    	    rules = KAON2Rule.translate(kaon2Onto, adoptUNA, axiomatizeEQ);
    	    // The connection is no longer needed once the rules exist. Extra rules are added
    	    // afterwards because they do not depend on it.
    	    connection.close();
    	    rules.addAll(extraRules);
		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception closeException) {
					closeException.printStackTrace();
				}
			}
			// Only the original message is kept in the new OperatorException, after the connection
			// has been closed as far as possible.
			throw new OperatorException(e.getMessage());
		}

		LogicalRuleList ruleList = new LogicalRuleList(rules, axiomList
				.getRenderer());
		// The rule list takes over the axiom list's renderer and ontology IRI, so it is identified
		// like the source axioms.
		ruleList.setOntologyIRI(axiomList.getOntologyIRI());
		ruleListOutput.deliver(ruleList);
		axiomListOutput.deliver(axiomList);
	}

}
