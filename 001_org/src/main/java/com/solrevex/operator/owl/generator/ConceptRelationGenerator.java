/*
 * Derives two tables from a set of rewriter clauses. For every unary predicate name C found in the
 * clauses, it adds the query Q(x) <- C(x), rewrites, and records each single-atom rewriting over
 * another predicate D as the pair (D, C) in the subsumption table. Each constraint clause is then
 * rewritten against the same clauses, and every rewriting whose body holds exactly two unary atoms
 * becomes a row in the disjointness table. Both tables are delivered as example sets whose string
 * attributes match the metadata declared in the constructor.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

/**
 * Derives the subsumption relations between concepts and the disjointness relations
 * implied by the given constraints, using the {@link Rewriter}.
 */
public class ConceptRelationGenerator extends Operator {
	
	public static final String SUBCONCEPT_NAME = "sub-concept";
	public static final String SUPERCONCEPT_NAME = "super-concept";
	public static final String FIRSTCONCEPT_NAME = "first-concept";
	public static final String SECONDCONCEPT_NAME = "second-concept";
	

	/**
	 * One shared variable is the argument of both query atoms, so the check in doWork can
	 * recognise rewritings whose body still ranges over that same variable.
	 */
	private static final Variable SINGLE_VAR = Rewriter.m_termFactory.getVariable(0);
	

	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
	private InputPort constraintListInput = getInputPorts().createPort("constraints", ClauseList.class);

	private OutputPort subsumptionOutput = getOutputPorts().createPort("subsumption relations");
	private OutputPort disjointnessOutput = getOutputPorts().createPort("disjointness relations");
	

	public ConceptRelationGenerator(OperatorDescription description) {
		super(description);
		
		// These rules publish the output schema before execution; the attribute names and types
		// must stay in step with those created in doWork, or the declared metadata will not match
		// the delivered data.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(subsumptionOutput) {
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData(SUBCONCEPT_NAME, Ontology.STRING));
				metaData.addAttribute(new AttributeMetaData(SUPERCONCEPT_NAME, Ontology.STRING));
				return metaData;
			}
		});
	
		getTransformer().addRule(new GenerateNewExampleSetMDRule(disjointnessOutput) {
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData(FIRSTCONCEPT_NAME, Ontology.STRING));
				metaData.addAttribute(new AttributeMetaData(SECONDCONCEPT_NAME, Ontology.STRING));
				return metaData;
			}
		});

	}

	public void doWork() throws OperatorException {
		Rewriter rewriter = new Rewriter();
		
		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
		ClauseList constraintList = constraintListInput.getData(ClauseList.class);

		Attribute subconcept = AttributeFactory.createAttribute(SUBCONCEPT_NAME, Ontology.STRING);
		Attribute superconcept = AttributeFactory.createAttribute(SUPERCONCEPT_NAME, Ontology.STRING);
		MemoryExampleTable subsumptionTable = new MemoryExampleTable(new Attribute[] { subconcept, superconcept });

		// A HashSet gives no fixed order, so the row order of the subsumption table can differ
		// between runs; an empty clause list yields no names and an empty table.
		Set<String> conceptNames = collectConceptNames(clauseList.getClauses());
		
		for (String conceptName : conceptNames) {
			
			Term headAtom = Rewriter.m_termFactory.getFunctionalTerm("Q", SINGLE_VAR);
			Term bodyAtom = Rewriter.m_termFactory.getFunctionalTerm(conceptName, SINGLE_VAR);
			
			// A fresh copy per concept keeps each query clause out of the shared clause list and
			// out of the rewritings for later concepts.
			List<Clause> clausesWithQuery = new ArrayList<Clause>(clauseList.getClauses());
			clausesWithQuery.add(new Clause(new Term[] { bodyAtom }, headAtom));
			List<Clause> rewritings = null;
			try {
				// Any rewriter failure is printed and rethrown as an OperatorException that
				// carries only its message, which stops the whole operator.
				rewritings = rewriter.rewrite(clausesWithQuery, "G");
			} catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e.getMessage());
			}
			
			for (Clause rewriting : rewritings) {
				// Keeps only rewritings of the form Q(x) <- D(x): one atom, arity one, and the
				// very variable of the query. A rewriting that returns C itself is skipped. For
				// example, for C = Person a rewriting Q(x) <- Student(x) gives the row (Student,
				// Person).
				if (rewriting.getBody().length != 1) continue;
				if (rewriting.getBody()[0].getArity() != 1) continue;
				if (!rewriting.getBody()[0].getArgument(0).equals(SINGLE_VAR)) continue;
				if (!rewriting.getBody()[0].getName().equals(conceptName)) {
					int[] row = new int[2];
					// Rows store the nominal indices that mapString assigns to each name, not the
					// strings themselves.
					row[0] = subconcept.getMapping().mapString(rewriting.getBody()[0].getName());
					row[1] = superconcept.getMapping().mapString(conceptName);
					subsumptionTable.addDataRow(new IntArrayDataRow(row));
				}
			}
		}
		
		subsumptionOutput.deliver(subsumptionTable.createExampleSet());
		
		Attribute concept1 = AttributeFactory.createAttribute(FIRSTCONCEPT_NAME, Ontology.STRING);
		Attribute concept2 = AttributeFactory.createAttribute(SECONDCONCEPT_NAME, Ontology.STRING);
		MemoryExampleTable disjointnessTable = new MemoryExampleTable(new Attribute[] { concept1, concept2 });
		
		for (Clause query : constraintList.getClauses()) {

			// Each constraint is rewritten together with the clauses alone, not with earlier
			// constraints.
			List<Clause> clausesWithQuery = new ArrayList<Clause>(clauseList.getClauses());
			clausesWithQuery.add(query);
			List<Clause> rewritings = null;
			try {
				rewritings = rewriter.rewrite(clausesWithQuery, "G");
			} catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e.getMessage());
			}

			for (Clause rewriting : rewritings) {
				// Unlike the subsumption filter, this one does not compare the two atoms'
				// arguments. Only the body length and the arities are checked, and the order of
				// the atoms gives the column order.
				if (rewriting.getBody().length != 2) continue;
				if (rewriting.getBody()[0].getArity() != 1) continue;
				if (rewriting.getBody()[1].getArity() != 1) continue;
				int[] row = new int[2];
				row[0] = concept1.getMapping().mapString(rewriting.getBody()[0].getName());
				row[1] = concept2.getMapping().mapString(rewriting.getBody()[1].getName());
				disjointnessTable.addDataRow(new IntArrayDataRow(row));
			}
		}
		disjointnessOutput.deliver(disjointnessTable.createExampleSet());
	}
	
	/**
	 * Collects the set of unary predicates occuring in the given list of clauses, 
	 * not taking into account auxiliary predicates (names starting with "AUX$").
	 */
	private Set<String> collectConceptNames(List<Clause> clauses) {
		Set<String> names = new HashSet<String>();
		// Heads and body atoms are both scanned, so a predicate that appears only in bodies is
		// still queried; the set drops repeated names.
		for (Clause clause : clauses) {
			if (clause.getHead().getArity() == 1 
					&& !clause.getHead().getName().startsWith("AUX$"))
				names.add(clause.getHead().getName());
			
			for (int i=0; i<clause.getBody().length; i++) {
				if (clause.getBody()[i].getArity() == 1
						&& !clause.getBody()[i].getName().startsWith("AUX$"))
					names.add(clause.getBody()[i].getName());
			}
		}
		return names;
	}
	
}
