/*
 * Turns the input axioms into linear Datalog rules (one body atom) with a query-rewriting engine
 * and outputs them as two string tables of body and head. The original table lists the single-body
 * clauses of the logic program made when the ontology is imported. The complete table comes from
 * rewriting, for each named class and object property, a query over that atom and keeping each
 * one-atom rewriting that differs from it. The input axioms are passed through unchanged to the
 * axioms port.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.Ontology;

import edu.raltarix.ivml.common.dl.LoadedOntology;
import edu.raltarix.ivml.common.lp.Atom;
import edu.raltarix.ivml.common.lp.Clause;
import edu.raltarix.ivml.common.lp.Predicate;
import edu.raltarix.ivml.common.lp.Tuple;
import edu.raltarix.ivml.common.lp.Variable;
import edu.raltarix.ivml.qa.algorithm.ComputedRewriting;
import edu.raltarix.ivml.qa.algorithm.Engine;
import edu.raltarix.ivml.qa.algorithm.rapid.dllite.DLRapid;
import edu.raltarix.ivml.qa.lp.theory.LogicProgram;
import edu.raltarix.ivml.qa.owl.OWL2LogicTheory;

import java.util.HashSet;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * This operator decides the linear Datalog rules, i.e., the Datalog rules with a single
 * atom in the body, entailed by the axioms specified to the input port of this operator
 * and delivers them to the output ports.
 */
public class LinearDatalogGenerator extends Operator {

	/**
	 * The (input) port for the axioms to decide the Datalog rules. 
	 */
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	/**
	 * The (output) port for an ExampleSet of body and head atoms obtained by rewriting
	 * each class and object property of the axioms.
	 */
	private OutputPort completeDatalogOutput;

	/**
	 * The (output) port for an ExampleSet of body and head atoms of the rules with a
	 * single body atom in the logic program built from the axioms.
	 */
	private OutputPort originalDatalogOutput;

	/**
	 * The (output) port for delivering the given axioms.
	 */
	private OutputPort axiomListOutput;

	/**
	 * Shared argument variables of the query atoms, X for classes and X, Y for object properties.
	 */
	private static final Variable V1 = new Variable("X");
	private static final Variable V2 = new Variable("Y");

	public LinearDatalogGenerator(OperatorDescription description) {
		super(description);
		completeDatalogOutput = (OutputPort) getOutputPorts().createPort("complete datalog");
		originalDatalogOutput = (OutputPort) getOutputPorts().createPort("original datalog");
		axiomListOutput = (OutputPort) getOutputPorts().createPort("axioms");

		// Declares the body and head columns at design time to match the tables built in doWork;
		// the same rule is added for both output ports.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(completeDatalogOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData emd) {
				emd.addAttribute(new AttributeMetaData("body", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("head", Ontology.NOMINAL));
				return emd;
			}
		});

		getTransformer().addRule(new GenerateNewExampleSetMDRule(originalDatalogOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData emd) {
				emd.addAttribute(new AttributeMetaData("body", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("head", Ontology.NOMINAL));
				return emd;
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		// Each table has its own attributes and so its own nominal mapping from atom strings to
		// indexes.
		Attribute orgBodyAttr = AttributeFactory.createAttribute("body", Ontology.NOMINAL);
		Attribute orgHeadAttr = AttributeFactory.createAttribute("head", Ontology.NOMINAL);
		MemoryExampleTable orgTable = new MemoryExampleTable(new Attribute[] { orgBodyAttr, orgHeadAttr });
		
		Attribute newBodyAttr = AttributeFactory.createAttribute("body", Ontology.NOMINAL);
		Attribute newHeadAttr = AttributeFactory.createAttribute("head", Ontology.NOMINAL);
		MemoryExampleTable newTable = new MemoryExampleTable(new Attribute[] { newBodyAttr, newHeadAttr });

		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);

		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		try {
			// Builds a fresh ontology from the axiom list under its IRI, which the engine reads
			// through the LoadedOntology wrapper.
			OWLOntology ontology = manager.createOntology(new HashSet(axiomList.getAxioms()),axiomList.getOntologyIRI());
			LoadedOntology ontRef = new LoadedOntology(manager, ontology, false);
			Engine engine = DLRapid.createFastUnfoldRapid();

			// Axioms the import could not handle are only printed; the rules below come from the
			// rest.
			OWL2LogicTheory lt = engine.importOntology(ontRef, true);
			System.out.println("# of ignored axioms : " + lt.getIgnoredAxioms().size());
			for (OWLAxiom axiom : lt.getIgnoredAxioms()) {
				System.out.println(axiom);
			}

			// extract the rules with single body atom
			LogicProgram lp = engine.getCurrentTheory();
			for (Clause rule : lp.getClauses()) {
				// Only rules with exactly one body atom are kept; mapString gives each new atom
				// string the next index, stored as the row value.
				if (rule.bodySize() == 1) {
					Atom body = rule.getBodyAtomAt(0);
					Atom head = rule.getHead();

					orgTable.addDataRow(new DoubleArrayDataRow(new double[] {
							orgBodyAttr.getMapping().mapString(getAtomString(body)),
							orgHeadAttr.getMapping().mapString(getAtomString(head)) }));
				}
			}

			// enrich the rules by query rewriting
			for (OWLClass c : ontology.getClassesInSignature()) {
				if (c.isOWLThing() || c.isOWLNothing()) {
					continue;
				}
				Atom head = new Atom(new Predicate("Q", 1), V1);
				Atom body = new Atom(new Predicate(ontRef.handleIRI(c), 1), V1);
				Clause q = new Clause(head, body);

				ComputedRewriting res = engine.computeRewritings(q, true);
				for (Clause rule : res.getFilteredRewritings()) {
					if (rule.bodySize() == 1 && !rule.getBodyAtomAt(0).equals(body)) {
						newTable.addDataRow(new DoubleArrayDataRow(new double[] {
								newBodyAttr.getMapping().mapString(getAtomString(rule.getBodyAtomAt(0))),
								newHeadAttr.getMapping().mapString(getAtomString(body)) }));
					}
				}
			}
			// Same rewriting for each object property p with the binary query Q(X,Y) :- p(X,Y),
			// skipping the top and bottom properties.
			for (OWLObjectProperty p : ontology.getObjectPropertiesInSignature()) {
				if (p.isTopEntity() || p.isBottomEntity()) {
					continue;
				}
				Atom head = new Atom(new Predicate("Q", 2), V1, V2);
				Atom body = new Atom(new Predicate(ontRef.handleIRI(p), 2), V1, V2);
				Clause q = new Clause(head, body);

				ComputedRewriting res = engine.computeRewritings(q, true);
				for (Clause rule : res.getFilteredRewritings()) {
					if (rule.bodySize() == 1 && !rule.getBodyAtomAt(0).equals(body)) {
						newTable.addDataRow(new DoubleArrayDataRow(new double[] {
								newBodyAttr.getMapping().mapString(getAtomString(rule.getBodyAtomAt(0))),
								newHeadAttr.getMapping().mapString(getAtomString(body)) }));
					}
				}
			}

		} catch (Exception e) {
			// Any failure while building, importing or rewriting stops the operator, and nothing
			// is delivered, since delivery follows the try.
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}

		completeDatalogOutput.deliver(newTable.createExampleSet());
		originalDatalogOutput.deliver(orgTable.createExampleSet());

		// Passes the input axioms on unchanged.
		axiomListOutput.deliver(axiomList);
	}

	/**
	 * Renders an atom as its predicate text with comma-separated arguments in parentheses, so
	 * predicate P with arguments X and Y gives "P(X,Y)". These strings are the nominal values of
	 * both tables.
	 */
	private String getAtomString(Atom atom) {
		StringBuffer strbuf = new StringBuffer(atom.getPredicate().toString());
		strbuf.append('(');
		Tuple tuple = atom.getArguments();
		for (int i = 0; i < tuple.size(); i++) {
			if (i > 0)
				strbuf.append(',');
			strbuf.append(tuple.getTerm(i).toString());
		}

		strbuf.append(')');

		return strbuf.toString();
	}
}
