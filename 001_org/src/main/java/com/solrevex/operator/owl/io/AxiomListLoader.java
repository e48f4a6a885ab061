/*
 * Reads an ontology document named by the data_source parameter and returns its axioms as an
 * OWLAxiomList, optionally restricted to TBox, RBox and ABox axiom types. read loads the ontology
 * through a fresh manager, decides which axiom kinds to keep, and copies matching axioms into a
 * new list. It then removes the ontology from the manager and installs the renderer chosen by
 * index. When only_logical_axioms is on, the three static type sets are the only filter, so any
 * type outside all of them, such as a declaration or annotation assertion, is dropped.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.coode.owlapi.latex.LatexOWLObjectRenderer;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.util.SimpleRenderer;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;

import uk.ac.manchester.cs.owl.owlapi.mansyntaxrenderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import uk.ac.manchester.cs.owlapi.dlsyntax.DLSyntaxObjectRenderer;

/**
 * <p> Loads OWL ontology from documents, and outputs a <code>OWLAxiomList</code> carrying all the
 * axioms in the ontology. </p>
 * 
 * <p> The rendering of an OWL axiom can be chosen from a few available renderers, including the
 * simple renderer from OWLAPI, the DL syntax renderer, the Latex renderer, and the Manchester OWL
 * syntax renderer. </p>
 */
public class AxiomListLoader extends AbstractReader<OWLAxiomList> {

	/**
	 * getParameterAsFile resolves this key to the document that read loads.
	 */
	private static final String PARAMETER_FILENAME = "data_source";

	private static final String PARAMETER_ONLY_LOGICAL = "only_logical_axioms";

	private static final String PARAMETER_TBOX_AXIOMS = "keep_TBox_axioms";

	private static final String PARAMETER_RBOX_AXIOMS = "keep_RBox_axioms";

	private static final String PARAMETER_ABOX_AXIOMS = "keep_ABox_axioms";

	private static final String PARAMETER_RENDERER_METHOD = "renderer_method";

	/** Different renderer methods: Simple, DL, Latex, Manchester. */
	public static final String[] RENDERER_METHODS = { "Simple", "DLSyntax", "LatexSyntax",
			"ManchesterOWLSyntax" };

	/** Index of the Simple renderer method. */
	public static int RENDERER_SIMPLE = 0;

	/** Index of the DL renderer method. */
	public static int RENDERER_DL = 1;

	/** Index of the Latex renderer method. */
	public static int RENDERER_LATEX = 2;

	/** Index of the Manchester renderer method. */
	public static int RENDERER_MANCHESTER = 3;

	/**
	 * Class-level axiom types, kept when keep_TBox_axioms is on; each axiom's AxiomType is tested
	 * for membership.
	 */
	public static final Set<AxiomType<?>> TBoxAxiomTypes = new HashSet<AxiomType<?>>(Arrays.asList(
			AxiomType.SUBCLASS_OF, AxiomType.EQUIVALENT_CLASSES, AxiomType.DISJOINT_CLASSES,
			AxiomType.OBJECT_PROPERTY_DOMAIN, AxiomType.OBJECT_PROPERTY_RANGE,
			AxiomType.DATA_PROPERTY_DOMAIN, AxiomType.DATA_PROPERTY_RANGE,
			AxiomType.DATATYPE_DEFINITION, AxiomType.DISJOINT_UNION, AxiomType.HAS_KEY));

	/**
	 * Individual assertion types, tested only when keep_ABox_axioms is on.
	 */
	public static final Set<AxiomType<?>> ABoxAxiomTypes = new HashSet<AxiomType<?>>(Arrays.asList(
			AxiomType.CLASS_ASSERTION, AxiomType.SAME_INDIVIDUAL, AxiomType.DIFFERENT_INDIVIDUALS,
			AxiomType.OBJECT_PROPERTY_ASSERTION, AxiomType.NEGATIVE_OBJECT_PROPERTY_ASSERTION,
			AxiomType.DATA_PROPERTY_ASSERTION, AxiomType.NEGATIVE_DATA_PROPERTY_ASSERTION));

	/**
	 * Property axiom types, tested only when keep_RBox_axioms is on.
	 */
	public static final Set<AxiomType<?>> RBoxAxiomTypes = new HashSet<AxiomType<?>>(Arrays.asList(
			AxiomType.TRANSITIVE_OBJECT_PROPERTY, AxiomType.DISJOINT_DATA_PROPERTIES,
			AxiomType.SUB_DATA_PROPERTY, AxiomType.EQUIVALENT_DATA_PROPERTIES,
			AxiomType.DISJOINT_OBJECT_PROPERTIES, AxiomType.SUB_OBJECT_PROPERTY,
			AxiomType.EQUIVALENT_OBJECT_PROPERTIES, AxiomType.SUB_PROPERTY_CHAIN_OF,
			AxiomType.INVERSE_OBJECT_PROPERTIES, AxiomType.FUNCTIONAL_OBJECT_PROPERTY,
			AxiomType.INVERSE_FUNCTIONAL_OBJECT_PROPERTY, AxiomType.SYMMETRIC_OBJECT_PROPERTY,
			AxiomType.ASYMMETRIC_OBJECT_PROPERTY, AxiomType.TRANSITIVE_OBJECT_PROPERTY,
			AxiomType.REFLEXIVE_OBJECT_PROPERTY, AxiomType.IRREFLEXIVE_OBJECT_PROPERTY,
			AxiomType.FUNCTIONAL_DATA_PROPERTY));

	public AxiomListLoader(OperatorDescription description) {
		super(description, OWLAxiomList.class);
	}

	@Override
	public OWLAxiomList read() throws OperatorException {
		File file = getParameterAsFile(PARAMETER_FILENAME);

		// The manager is local to this call, so no ontologies are carried over between runs.
		final OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// Unresolvable imports are skipped silently instead of failing the load, so the document's
		// own axioms are still read.
		manager.setSilentMissingImportsHandling(true);

		OWLOntology ontology;
		try {
			ontology = manager.loadOntologyFromOntologyDocument(FileUtils.getFileIRI(file));
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}

		// determine the types of axioms that we will keep
		boolean logicOnly = getParameterAsBoolean(PARAMETER_ONLY_LOGICAL);
		// Each keep flag stays false unless only_logical_axioms is on; with it off the flags are
		// never read and every axiom is kept.
		boolean keepTBox = false;
		if (logicOnly) {
			keepTBox = getParameterAsBoolean(PARAMETER_TBOX_AXIOMS);
		}
		boolean keepRBox = false;
		if (logicOnly) {
			keepRBox = getParameterAsBoolean(PARAMETER_RBOX_AXIOMS);
		}
		boolean keepABox = false;
		if (logicOnly) {
			keepABox = getParameterAsBoolean(PARAMETER_ABOX_AXIOMS);
		}

		// create the axiom list
		OWLAxiomList axiomList = new OWLAxiomList();
		// The IRI is read before the ontology is removed from the manager below.
		axiomList.setOntologyIRI(ontology.getOntologyID().getOntologyIRI());
		for (OWLAxiom axiom : ontology.getAxioms()) {
			if (!logicOnly) {
				axiomList.getAxioms().add(axiom);
			} else {
				// An axiom is kept if any enabled group contains its type: with only TBox enabled,
				// a SubClassOf axiom is kept and a ClassAssertion axiom is dropped; with all three
				// flags off, the list ends up empty.
				if ((keepTBox && TBoxAxiomTypes.contains(axiom.getAxiomType()))
						|| (keepRBox && RBoxAxiomTypes.contains(axiom.getAxiomType()))
						|| (keepABox && ABoxAxiomTypes.contains(axiom.getAxiomType()))) {
					axiomList.getAxioms().add(axiom);
				}
			}
		}
		// The ontology is released from the manager once its axioms have been copied into the
		// list.
		manager.removeOntology(ontology);

		// Index 1 selects DL, 2 Latex and 3 Manchester; anything else, including the default 0,
		// selects Simple. A renderer already of the chosen class is left in place.
		int method = getParameterAsInt(PARAMETER_RENDERER_METHOD);
		if (method == RENDERER_DL) {
			if (!(axiomList.getRenderer() instanceof DLSyntaxObjectRenderer)) {
				axiomList.setRenderer(new DLSyntaxObjectRenderer());
			}
		} else if (method == RENDERER_LATEX) {
			if (!(axiomList.getRenderer() instanceof LatexOWLObjectRenderer)) {
				// The SimpleShortFormProvider makes the Latex output use short entity names rather
				// than full IRIs.
				LatexOWLObjectRenderer latex = new LatexOWLObjectRenderer(OWLManager.getOWLDataFactory());
				latex.setShortFormProvider(new SimpleShortFormProvider());
				axiomList.setRenderer(latex);
			}
		} else if (method == RENDERER_MANCHESTER) {
			if (!(axiomList.getRenderer() instanceof ManchesterOWLSyntaxOWLObjectRendererImpl)) {
				axiomList.setRenderer(new ManchesterOWLSyntaxOWLObjectRendererImpl());
			}
		} else {
			if (!(axiomList.getRenderer() instanceof SimpleRenderer)) {
				axiomList.setRenderer(new SimpleRenderer());
			}
		}

		return axiomList;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILENAME,
				"The name of the file from which the axioms will be read.", null, false));
		types.add(new ParameterTypeCategory(PARAMETER_RENDERER_METHOD,
				"The renderer method for axioms.", RENDERER_METHODS, RENDERER_SIMPLE, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ONLY_LOGICAL,
				"Indicates whether only retaining logical axioms.", false, false));
		// The three keep flags default to true and carry a dependency condition on
		// only_logical_axioms, the only switch under which read consults them.
		ParameterType type = new ParameterTypeBoolean(PARAMETER_TBOX_AXIOMS,
				"Indicates whether to keep all TBox axioms.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ONLY_LOGICAL,
				false, true));
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_RBOX_AXIOMS,
				"Indicates whether to keep all RBox axioms.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ONLY_LOGICAL,
				false, true));
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_ABOX_AXIOMS,
				"Indicates whether to keep all ABox axioms.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ONLY_LOGICAL,
				false, true));
		types.add(type);
		return types;
	}
}
