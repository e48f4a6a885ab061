/*
 * Turns ABox assertions from an axiom list into two example sets: one row per class assertion and
 * one per object or data property assertion. Each cell is a double index from its attribute's
 * nominal mapping, so equal strings share one value within a column. The constructor declares the
 * same columns as metadata so the schema is known before execution. doWork then fills both tables
 * in one pass over the axioms and delivers them. Other axiom types, anonymous individuals and
 * class expressions that are not literals produce no row.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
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

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLNegativeDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLNegativeObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectInverseOf;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;

/**
 * Extracts class and property assertions from a list of OWL axioms and returns
 * them as example sets.
 */
public class ABoxAssertionExtractor extends Operator {

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	private OutputPort classAssertionsOutput = (OutputPort) getOutputPorts()
			.createPort("class assertions");

	private OutputPort propertyAssertionsOutput = (OutputPort) getOutputPorts().createPort(
			"property assertions");

	public ABoxAssertionExtractor(OperatorDescription description) {
		super(description);

		// These column names and types mirror the class table built in doWork and must stay in
		// step with it.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(classAssertionsOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData emd) {
				emd.addAttribute(new AttributeMetaData("entity", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("class", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("negated", Ontology.BINOMINAL));
				return emd;
			}
		});

		// These four columns mirror the property table built in doWork, in the same order.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(propertyAssertionsOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData emd) {
				emd.addAttribute(new AttributeMetaData("head", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("tail", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("relation", Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData("negated", Ontology.BINOMINAL));
				return emd;
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		// One mapping serves both negated attributes, fixing false to 0 and true to 1, so the raw
		// 0 and 1 written into rows read as false and true.
		BinominalMapping mapping = new BinominalMapping();
		mapping.setMapping("false", 0);
		mapping.setMapping("true", 1);

		Attribute entityAttr = AttributeFactory.createAttribute("entity", Ontology.NOMINAL);
		Attribute classAttr = AttributeFactory.createAttribute("class", Ontology.NOMINAL);
		Attribute cnegAttr = AttributeFactory.createAttribute("negated", Ontology.BINOMINAL);
		cnegAttr.setMapping(mapping);
		// The attribute order fixes the row layout: index 0 is the entity, 1 the class, 2 the
		// negated flag.
		MemoryExampleTable classTable = new MemoryExampleTable(new Attribute[] { entityAttr,
				classAttr, cnegAttr });

		Attribute headAttr = AttributeFactory.createAttribute("head", Ontology.NOMINAL);
		Attribute tailAttr = AttributeFactory.createAttribute("tail", Ontology.NOMINAL);
		Attribute relationAttr = AttributeFactory.createAttribute("relation", Ontology.NOMINAL);
		Attribute rnegAttr = AttributeFactory.createAttribute("negated", Ontology.BINOMINAL);
		rnegAttr.setMapping(mapping);

		// Object and data assertions share this table, with rows laid out as head, tail, relation,
		// negated.
		MemoryExampleTable relationTable = new MemoryExampleTable(new Attribute[] { headAttr,
				tailAttr, relationAttr, rnegAttr });

		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);

		for (OWLAxiom axiom : axiomList.getAxioms()) {
			if (axiom instanceof OWLClassAssertionAxiom) {
				OWLClassAssertionAxiom ax = (OWLClassAssertionAxiom) axiom;
				// A literal class expression is a named class or the complement of one. The named
				// check is needed because asOWLNamedIndividual is called below.
				if (ax.getClassExpression().isClassExpressionLiteral()
						&& ax.getIndividual().isNamed()) {
					OWLClass c;
					if (ax.getClassExpression() instanceof OWLClass) {
						c = ax.getClassExpression().asOWLClass();
						double[] row = new double[3];
						// mapString returns the index of the quoted IRI, adding it to the mapping
						// the first time it is seen.
						row[0] = entityAttr.getMapping().mapString(
								ax.getIndividual().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = classAttr.getMapping().mapString(c.getIRI().toQuotedString());
						row[2] = 0;
						classTable.addDataRow(new DoubleArrayDataRow(row));
					} else {
						// The only other literal form is a complement, so the cast holds; its
						// operand supplies the class and the row is flagged negated.
						c = ((OWLObjectComplementOf) ax.getClassExpression()).getOperand()
								.asOWLClass();
						double[] row = new double[3];
						row[0] = entityAttr.getMapping().mapString(
								ax.getIndividual().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = classAttr.getMapping().mapString(c.getIRI().toQuotedString());
						row[2] = 1;
						classTable.addDataRow(new DoubleArrayDataRow(row));
					}

				}
			} else if (axiom instanceof OWLObjectPropertyAssertionAxiom) {
				OWLObjectPropertyAssertionAxiom ax = (OWLObjectPropertyAssertionAxiom) axiom;
				if (ax.getSubject().isNamed() && ax.getObject().isNamed()) {
					// getSimplified collapses nested inverses, leaving either a named property or
					// a single inverse of one.
					OWLObjectPropertyExpression expr = ax.getProperty().getSimplified();
					// An assertion inverse(p)(a, b) is stored as p(b, a), with the object as head
					// and the subject as tail.
					if (expr instanceof OWLObjectInverseOf) {
						OWLObjectProperty p = ((OWLObjectInverseOf) expr).getInverse()
								.asOWLObjectProperty();
						double[] row = new double[4];
						row[0] = headAttr.getMapping().mapString(
								ax.getObject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = tailAttr.getMapping().mapString(
								ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
						row[3] = 0;
						relationTable.addDataRow(new DoubleArrayDataRow(row));
					} else if (expr instanceof OWLObjectProperty) {
						OWLObjectProperty p = expr.asOWLObjectProperty();
						double[] row = new double[4];
						row[0] = headAttr.getMapping().mapString(
								ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = tailAttr.getMapping().mapString(
								ax.getObject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
						row[3] = 0;
						relationTable.addDataRow(new DoubleArrayDataRow(row));
					}
				}
			} else if (axiom instanceof OWLNegativeObjectPropertyAssertionAxiom) {
				// This uses the same layout as the positive case, with negated set to 1.
				OWLNegativeObjectPropertyAssertionAxiom ax = (OWLNegativeObjectPropertyAssertionAxiom) axiom;
				if (ax.getSubject().isNamed() && ax.getObject().isNamed()) {
					OWLObjectPropertyExpression expr = ax.getProperty().getSimplified();
					if (expr instanceof OWLObjectInverseOf) {
						OWLObjectProperty p = ((OWLObjectInverseOf) expr).getInverse()
								.asOWLObjectProperty();
						double[] row = new double[4];
						row[0] = headAttr.getMapping().mapString(
								ax.getObject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = tailAttr.getMapping().mapString(
								ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
						row[3] = 1;
						relationTable.addDataRow(new DoubleArrayDataRow(row));
					} else if (expr instanceof OWLObjectProperty) {
						OWLObjectProperty p = expr.asOWLObjectProperty();
						double[] row = new double[4];
						row[0] = headAttr.getMapping().mapString(
								ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[1] = tailAttr.getMapping().mapString(
								ax.getObject().asOWLNamedIndividual().getIRI().toQuotedString());
						row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
						row[3] = 1;
						relationTable.addDataRow(new DoubleArrayDataRow(row));
					}
				}
			} else if (axiom instanceof OWLDataPropertyAssertionAxiom) {
				OWLDataPropertyAssertionAxiom ax = (OWLDataPropertyAssertionAxiom) axiom;
				if (ax.getSubject().isNamed()) {
					// asOWLDataProperty assumes the property expression is a named data property.
					OWLDataProperty p = ax.getProperty().asOWLDataProperty();
					double[] row = new double[4];
					row[0] = headAttr.getMapping().mapString(
							ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
					// Literals have no IRI, so their toString form goes into the tail column,
					// sharing that column's mapping with individual IRIs.
					row[1] = tailAttr.getMapping().mapString(ax.getObject().toString());
					row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
					row[3] = 0;
					relationTable.addDataRow(new DoubleArrayDataRow(row));
				}
			} else if (axiom instanceof OWLNegativeDataPropertyAssertionAxiom) {
				OWLNegativeDataPropertyAssertionAxiom ax = (OWLNegativeDataPropertyAssertionAxiom) axiom;
				if (ax.getSubject().isNamed()) {
					OWLDataProperty p = ax.getProperty().asOWLDataProperty();
					double[] row = new double[4];
					row[0] = headAttr.getMapping().mapString(
							ax.getSubject().asOWLNamedIndividual().getIRI().toQuotedString());
					// This mirrors the positive data case, with negated set to 1.
					row[1] = tailAttr.getMapping().mapString(ax.getObject().toString());
					row[2] = relationAttr.getMapping().mapString(p.getIRI().toQuotedString());
					row[3] = 1;
					relationTable.addDataRow(new DoubleArrayDataRow(row));
				}
			}
		}

		// Both ports are delivered even when a table has no rows.
		classAssertionsOutput.deliver(classTable.createExampleSet());
		propertyAssertionsOutput.deliver(relationTable.createExampleSet());
	}
}
