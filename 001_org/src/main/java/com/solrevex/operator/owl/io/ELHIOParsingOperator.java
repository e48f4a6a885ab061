/*
 * Turns an axiom list into clauses with the ELHIO parser and keeps the constraints it reports
 * apart from them. The operator registers itself as the parser's ConstraintHandler. While
 * getClauses runs, each constraint body comes back through handleConstraint and is stored in the
 * constraints field as a clause with a fixed head. doWork resets that field before parsing and
 * delivers clauses, constraints and the unchanged axioms only after parsing has finished.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

import org.oxford.comlab.requiem.parser.ConstraintHandler;
import org.oxford.comlab.requiem.parser.ELHIOParser;
import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.FunctionalTerm;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Term;

/**
 *
 * This operator parses a list of OWL axioms with the ELHIO parser into a list of clauses.
 * Constraints reported by the parser are delivered as a separate list of clauses.
 * 
 */

public class ELHIOParsingOperator extends Operator implements ConstraintHandler {

	/**
	 * Every constraint clause gets this same head, Q applied to the constant "0", built from the
	 * Rewriter's shared term factory.
	 */
	private static final FunctionalTerm EMPTY_HEAD = Rewriter.m_termFactory
			.getFunctionalTerm("Q", Rewriter.m_termFactory
					.getConstant("0"));

	private InputPort axiomListInput = getInputPorts().createPort("axioms",
			OWLAxiomList.class);

	private OutputPort clauseListOutput = getOutputPorts()
			.createPort("clauses");

	private OutputPort constraintListOutput = getOutputPorts().createPort(
			"constraints");

	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	/**
	 * Filled only during a doWork call. It must be a fresh list before the parser runs, or the
	 * handler would fail on null or mix in constraints from an earlier run.
	 */
	private List<Clause> constraints;

	public ELHIOParsingOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(clauseListOutput,
				ClauseList.class);
		getTransformer().addGenerationRule(constraintListOutput,
				ClauseList.class);
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}

	@Override
	public void handleConstraint(Term[] body) {
		// The parser calls this during getClauses, so it depends on doWork having already assigned
		// a new list to constraints.
		constraints.add(new Clause(body, EMPTY_HEAD));
	}

	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput
				.getData(OWLAxiomList.class);
		constraints = new ArrayList<Clause>();
		// The parser uses the same static term factory as EMPTY_HEAD, so the parsed clauses and
		// the constraint clauses share one term space.
		ELHIOParser m_parser = new ELHIOParser(Rewriter.m_termFactory);
		m_parser.setConstraintHandler(this);
		try {
			List<Clause> clauses = m_parser.getClauses(axiomList
					.getAxioms());
			clauseListOutput.deliver(new ClauseList(clauses));
			// The constraints list is complete by now, because every handler callback happened
			// inside getClauses above.
			constraintListOutput.deliver(new ClauseList(constraints));
			axiomListOutput.deliver(axiomList);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
	}

}
