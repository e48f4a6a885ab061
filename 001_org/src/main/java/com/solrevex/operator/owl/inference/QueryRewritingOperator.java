/*
 * Answers conjunctive queries over a clause list by rewriting them. Queries come from the optional
 * queries port and from the conjunctive_query parameter. Each query is appended to a fresh copy of
 * the input clauses and passed to the Requiem Rewriter. All resulting clauses are gathered into
 * one ClauseList on the rewritings port, and the input clauses are passed through to the original
 * port. If neither source supplies a query, an empty ClauseList is delivered.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.util.ArrayList;
import java.util.List;

import org.oxford.comlab.requiem.parser.ELHIOParser;
import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Rewriter;

public class QueryRewritingOperator extends Operator {
	
	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
	private InputPort queryListInput = getInputPorts().createPort("queries");
	private OutputPort rewritingOutput = getOutputPorts().createPort("rewritings");
	private OutputPort originalOutput = getOutputPorts().createPort("original");
	
	private static final String PARAMETER_QUERY = "conjunctive_query";


	public QueryRewritingOperator(OperatorDescription description) {
		super(description);
		
		// The false flag leaves the queries port optional, which is why doWork reads it with
		// getDataOrNull and checks for null.
		queryListInput.addPrecondition(new SimplePrecondition(queryListInput, new MetaData(ClauseList.class), false));
		
		getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
		getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		ParameterType type = null;
		
		type = new ParameterTypeString(PARAMETER_QUERY, 
				"The conjunctive query of the form Q(X)&lt;-P1(X1),P2(X2),...,Pn(Xn) to be answered, where X are list of variables of the form ?number which are contained in X1,X2,...,Xn, and X1,...,X_n are lists of variables of the form ?number or constants of the form \"string\".", true, false);
		PortProvider provider = new PortProvider() {
			public Port getPort() {
				return queryListInput;
			}
		};
		// Ties the parameter's dependency to whether the queries port is connected; the anonymous
		// provider exists only to hand that port to the condition.
		type.registerDependencyCondition(new PortConnectedCondition(this, provider, true, false));
		types.add(type);
		
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
		
		Rewriter rewriter = new Rewriter();
		List<Clause> rewritings = new ArrayList<Clause>();
		ClauseList queryList = queryListInput.getDataOrNull(ClauseList.class);
		
		if (queryList != null) {
			for (Clause query : queryList.getClauses()) {
				try {
					// A new list per query leaves the list returned by getClauses unmodified and
					// makes each rewrite see the input clauses plus this one query only.
					List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());
					clauses.add(query);
					
					getLog().log(query.toString());
					
					// Rewritings from every query go into the same list, so the output does not
					// record which query produced which clause.
					rewritings.addAll(rewriter.rewrite(clauses, "G"));
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure stops the operator, and only the exception's message is carried
					// into the OperatorException.
					throw new OperatorException(e.getMessage());
				}
			}
		}
		
		if (isParameterSet(PARAMETER_QUERY)) {
			// The parser is given the rewriter's static term factory, so the parsed query uses the
			// same term factory as the rewriter.
			ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
			
			try {
				Clause query = parser.getQuery(getParameterAsString(PARAMETER_QUERY));
				
				if (query == null) {
					// This is thrown inside the try, so the catch below wraps it again in a new
					// OperatorException with the same message.
					throw new OperatorException("Invalid query!");
				}
				
				List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());
				
				getLog().log(query.toString());
				
				clauses.add(query);
				
				rewritings.addAll(rewriter.rewrite(clauses, "G"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e.getMessage());
			}
		}
		
		rewritingOutput.deliver(new ClauseList(rewritings));
		originalOutput.deliver(clauseList);
	}
	
}
