/*
 * Builds a list of OWL axioms from two example sets: a specification set with one named entity per
 * row, typed by a flag in {C, OP, DP, I}, and a subsumption set of sub/super name pairs. doWork
 * first declares each entity and adds its label and comment annotations, recording each name's
 * type in a map. It then uses that map to turn each subsumption row into a subclass, sub-property,
 * class-assertion or isa-assertion axiom. If any isa link was made, it adds transitivity and
 * inheritance axioms for that property. The axioms are delivered together with the renderer chosen
 * by parameter.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.owl.io.AxiomListLoader;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.coode.owlapi.latex.LatexOWLObjectRenderer;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.OWLObjectRenderer;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.util.SimpleRenderer;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;

import uk.ac.manchester.cs.owl.owlapi.OWLDataFactoryImpl;
import uk.ac.manchester.cs.owl.owlapi.mansyntaxrenderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import uk.ac.manchester.cs.owlapi.dlsyntax.DLSyntaxObjectRenderer;

public class SpecificationBasedOntologyGenerator extends Operator {

	/**
	 * Local name appended to the URI prefix to form the object property that links an individual
	 * to a more general individual; it is declared only when such a link is emitted.
	 */
	public static final String ISA_OBJECT_PROPERTY = "isa";

	private static final String PARAMETER_TYPE_ATTRIBUTE = "type_attribute";

	private static final String PARAMETER_NAME_ATTRIBUTE = "name_attribute";

	private static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";

	private static final String PARAMETER_COMMENT_ATTRIBUTE = "comment_attribute";

	private static final String PARAMETER_SUBENTITY_ATTRIBUTE = "sub-entity_attribute";

	private static final String PARAMETER_SUPERENTITY_ATTRIBUTE = "super-entity_attribute";

	private static final String PARAMETER_URI_PREFIX = "prefix_for_URI";

	private static final String PARAMETER_RENDERER_METHOD = "renderer_method";

	/**
	 * Each row describes one named entity: its type flag, its name and, optionally, a label and a
	 * comment.
	 */
	private InputPort specificationInput = getInputPorts()
			.createPort("specification", ExampleSet.class);

	/**
	 * Each row pairs a sub-entity name with a super-entity name; the names are resolved against
	 * the entities read from the specification port.
	 */
	private InputPort subsumptionInput = getInputPorts()
			.createPort("subsumption", ExampleSet.class);

	private OutputPort listOutput = getOutputPorts().createPort("axioms");

	public SpecificationBasedOntologyGenerator(OperatorDescription description) {
		super(description);
		// Declares that the axioms port produces an OWLAxiomList, so that connected operators see
		// the type before execution.
		getTransformer().addGenerationRule(listOutput, OWLAxiomList.class);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_TYPE_ATTRIBUTE,
				"The name of the attribute that stores the type flags in {C, OP, DP, I}.",
				specificationInput, false, false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_NAME_ATTRIBUTE,
				"The name of the attribute that stores the entity names in English.",
				specificationInput, false, false, Ontology.NOMINAL));

		// Label and comment are the only attributes marked optional, and doWork reads them only
		// when isParameterSet reports them.
		types.add(new ParameterTypeAttribute(PARAMETER_LABEL_ATTRIBUTE,
				"The name of the attribute that stores the labels.", specificationInput, true,
				false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_COMMENT_ATTRIBUTE,
				"The name of the attribute that stores the comments.", specificationInput, true,
				false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_SUBENTITY_ATTRIBUTE,
				"The name of the attribute that stores the names of the sub-entities.",
				subsumptionInput, false, false, Ontology.NOMINAL));

		types.add(new ParameterTypeAttribute(PARAMETER_SUPERENTITY_ATTRIBUTE,
				"The name of the attribute that stores the names of the super-entities.",
				subsumptionInput, false, false, Ontology.NOMINAL));

		types.add(new ParameterTypeString(PARAMETER_URI_PREFIX,
				"The prefix for composing the URI of a named entity.", false, false));

		// The selected category is read as an index in doWork and compared with the
		// AxiomListLoader renderer constants.
		types.add(new ParameterTypeCategory(PARAMETER_RENDERER_METHOD,
				"The renderer method for axioms.", AxiomListLoader.RENDERER_METHODS,
				AxiomListLoader.RENDERER_SIMPLE, false));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		// --------------------------------------------
		// Extract attributes
		// --------------------------------------------

		ExampleSet specificationSet = specificationInput.getData(ExampleSet.class);
		Attribute typeAttr = specificationSet.getAttributes().get(
				getParameterAsString(PARAMETER_TYPE_ATTRIBUTE));
		Attribute nameAttr = specificationSet.getAttributes().get(
				getParameterAsString(PARAMETER_NAME_ATTRIBUTE));
		Attribute labelAttr = null;
		if (isParameterSet(PARAMETER_LABEL_ATTRIBUTE)) {
			labelAttr = specificationSet.getAttributes().get(
					getParameterAsString(PARAMETER_LABEL_ATTRIBUTE));
		}
		Attribute commentAttr = null;
		if (isParameterSet(PARAMETER_COMMENT_ATTRIBUTE)) {
			commentAttr = specificationSet.getAttributes().get(
					getParameterAsString(PARAMETER_COMMENT_ATTRIBUTE));
		}
		String prefix = getParameterAsString(PARAMETER_URI_PREFIX);

		OWLDataFactory dataFactory = OWLDataFactoryImpl.getInstance();

		// A set, so identical axioms from repeated rows, such as the same label twice, appear only
		// once in the output.
		Set<OWLAxiom> axioms = new HashSet<OWLAxiom>();

		// Collects every class seen in declarations, subclass axioms and class assertions; the isa
		// section adds one inheritance axiom per member.
		Set<OWLClass> classes = new HashSet<OWLClass>();

		// Keyed by name alone and holding the type of the first row that used it. A later row with
		// the same name gets no new declaration or comment, even if its type flag differs.
		Map<String, String> name2type = new TreeMap<String, String>();

		// --------------------------------------------
		// Generate axioms for named entities
		// --------------------------------------------

		for (Example example : specificationSet) {
			// A NaN value marks a missing cell; rows missing a type or a name are skipped
			// entirely.
			if (!(Double.isNaN(example.getValue(typeAttr)) || Double.isNaN(example
					.getValue(nameAttr)))) {
				String type = example.getNominalValue(typeAttr);
				String name = example.getNominalValue(nameAttr);
				IRI iri = null;
				// Flags are compared case-insensitively. Any other flag leaves iri null, so the
				// row adds nothing and its name stays out of name2type.
				if (type.equalsIgnoreCase("C")) {
					iri = IRI.create(prefix + name);
					if (!name2type.containsKey(name)) {
						OWLClass c = dataFactory.getOWLClass(iri);
						axioms.add(dataFactory.getOWLDeclarationAxiom(c));
						classes.add(c);
					}
				} else if (type.equalsIgnoreCase("OP")) {
					iri = IRI.create(prefix + name);
					if (!name2type.containsKey(name)) {
						OWLObjectProperty op = dataFactory.getOWLObjectProperty(iri);
						axioms.add(dataFactory.getOWLDeclarationAxiom(op));
					}
				} else if (type.equalsIgnoreCase("DP")) {
					iri = IRI.create(prefix + name);
					if (!name2type.containsKey(name)) {
						OWLDataProperty dp = dataFactory.getOWLDataProperty(iri);
						axioms.add(dataFactory.getOWLDeclarationAxiom(dp));
					}
				} else if (type.equalsIgnoreCase("I")) {
					iri = IRI.create(prefix + name);
					if (!name2type.containsKey(name)) {
						OWLNamedIndividual i = dataFactory.getOWLNamedIndividual(iri);
						axioms.add(dataFactory.getOWLDeclarationAxiom(i));
					}
				}
				if (iri != null) {
					// Labels are added for every row of a name, not only the first, so one entity
					// can carry several labels. Comments, below, are taken only from the first
					// row.
					if (labelAttr != null && !Double.isNaN(example.getValue(labelAttr))) {
						axioms.add(dataFactory
								.getOWLAnnotationAssertionAxiom(dataFactory.getRDFSLabel(), iri,
										dataFactory.getOWLLiteral(example
												.getNominalValue(labelAttr))));
					}
					if (!name2type.containsKey(name)) {
						if (commentAttr != null && !Double.isNaN(example.getValue(commentAttr))) {
							axioms.add(dataFactory
									.getOWLAnnotationAssertionAxiom(dataFactory.getRDFSComment(),
											iri, dataFactory.getOWLLiteral(example
													.getNominalValue(commentAttr))));
						}
						// Recorded only after the annotations, because the two containsKey checks
						// above must still see the name as new on its first row.
						name2type.put(name, type);
					}
				}
			}
		}

		// --------------------------------------------
		// Generate axioms for subsumption relations
		// --------------------------------------------

		OWLObjectProperty isaProp = null;

		ExampleSet subsumptionSet = subsumptionInput.getData(ExampleSet.class);
		Attribute subAttr = subsumptionSet.getAttributes().get(
				getParameterAsString(PARAMETER_SUBENTITY_ATTRIBUTE));
		Attribute superAttr = subsumptionSet.getAttributes().get(
				getParameterAsString(PARAMETER_SUPERENTITY_ATTRIBUTE));

		for (Example example : subsumptionSet) {
			// Rows with a missing sub or super name are skipped.
			if (!(Double.isNaN(example.getValue(subAttr)) || Double.isNaN(example
					.getValue(superAttr)))) {
				String subName = example.getNominalValue(subAttr);
				String superName = example.getNominalValue(superAttr);
				String type = name2type.get(subName);
				String superType = name2type.get(superName);
				if (type == null) {
					type = superType;
				} else if (type.equalsIgnoreCase("I")) {
					if (superType != null && !superType.equalsIgnoreCase("I")
							&& !superType.equalsIgnoreCase("C")) {
						type = null;
					}
				} else {
					if (superType != null && !type.equalsIgnoreCase(superType)) {
						type = null;
					}
				}
				if (type != null) {
					if (type.equalsIgnoreCase("C")) {
						// Both classes join the classes set even when the super name was never
						// declared.
						OWLClass c1 = dataFactory.getOWLClass(IRI.create(prefix + subName));
						OWLClass c2 = dataFactory.getOWLClass(IRI.create(prefix + superName));
						axioms.add(dataFactory.getOWLSubClassOfAxiom(c1, c2));
						classes.add(c1);
						classes.add(c2);
					} else if (type.equalsIgnoreCase("OP")) {
						OWLObjectProperty p1 = dataFactory.getOWLObjectProperty(IRI.create(prefix
								+ subName));
						OWLObjectProperty p2 = dataFactory.getOWLObjectProperty(IRI.create(prefix
								+ superName));
						axioms.add(dataFactory.getOWLSubObjectPropertyOfAxiom(p1, p2));
					} else if (type.equalsIgnoreCase("DP")) {
						OWLDataProperty p1 = dataFactory.getOWLDataProperty(IRI.create(prefix
								+ subName));
						OWLDataProperty p2 = dataFactory.getOWLDataProperty(IRI.create(prefix
								+ superName));
						axioms.add(dataFactory.getOWLSubDataPropertyOfAxiom(p1, p2));
					} else if (type.equalsIgnoreCase("I")) {
						// An individual under another individual becomes an isa assertion; under a
						// class or an unknown name it becomes a class assertion with the super
						// name taken as a class.
						if (superType != null && superType.equalsIgnoreCase("I")) {
							OWLNamedIndividual i1 = dataFactory.getOWLNamedIndividual(IRI
									.create(prefix + subName));
							OWLNamedIndividual i2 = dataFactory.getOWLNamedIndividual(IRI
									.create(prefix + superName));
							// The isa property is created and declared lazily on first use, so the
							// output has no isa axioms when no individual-to-individual pair
							// exists.
							if (isaProp == null) {
								isaProp = dataFactory.getOWLObjectProperty(IRI.create(prefix
										+ ISA_OBJECT_PROPERTY));
								axioms.add(dataFactory.getOWLDeclarationAxiom(isaProp));
							}
							axioms.add(dataFactory.getOWLObjectPropertyAssertionAxiom(isaProp, i1,
									i2));
						} else {
							OWLNamedIndividual i = dataFactory.getOWLNamedIndividual(IRI
									.create(prefix + subName));
							OWLClass c = dataFactory.getOWLClass(IRI.create(prefix + superName));
							axioms.add(dataFactory.getOWLClassAssertionAxiom(c, i));
							classes.add(c);
						}
					}
				}
			}
		}

		// --------------------------------------------
		// Generate axioms for the isa role
		// --------------------------------------------

		if (isaProp != null) {
			// With isa transitive, "isa some C SubClassOf C" makes membership flow upward. E.g. if
			// x isa y and y is asserted in class Dog, a reasoner infers x is a Dog. Classes that
			// appear only in these new axioms are not added to the set.
			axioms.add(dataFactory.getOWLTransitiveObjectPropertyAxiom(isaProp));
			for (OWLClass c : classes) {
				OWLClassExpression expr = dataFactory.getOWLObjectSomeValuesFrom(isaProp, c);
				axioms.add(dataFactory.getOWLSubClassOfAxiom(expr, c));
			}
		}

		// --------------------------------------------
		// Get the renderer
		// --------------------------------------------

		int method = getParameterAsInt(PARAMETER_RENDERER_METHOD);
		OWLObjectRenderer renderer;
		// Any index other than DL, LaTeX or Manchester falls back to the simple renderer. The
		// axioms are then copied from the HashSet into a list, so their output order is not fixed.
		if (method == AxiomListLoader.RENDERER_DL) {
			renderer = new DLSyntaxObjectRenderer();
		} else if (method == AxiomListLoader.RENDERER_LATEX) {
			LatexOWLObjectRenderer latex = new LatexOWLObjectRenderer(OWLManager.getOWLDataFactory());
			latex.setShortFormProvider(new SimpleShortFormProvider());
			renderer = latex;
		} else if (method == AxiomListLoader.RENDERER_MANCHESTER) {
			renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
		} else {
			renderer = new SimpleRenderer();
		}

		// --------------------------------------------
		// Output
		// --------------------------------------------

		listOutput.deliver(new OWLAxiomList(new ArrayList<OWLAxiom>(axioms), renderer));
	}
}
