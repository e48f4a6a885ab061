/*
 * Reads an OWL ontology from a file and turns its individuals into a table, with a second table of
 * the ontology's classes sent to the extra "class set" port. createExampleSet loads the ontology
 * and picks the individuals, either those asserted in the main class or all named ones. It gives
 * each wanted data property, each wanted object property and the optional label a column index
 * from one shared counter. It then builds one row per individual, or one per literal label when
 * labels are requested. getGeneratedMetaData predicts the columns from parameters alone, and the
 * constructor's rule declares the class table's columns.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class OntologyExampleSetLoader extends AbstractExampleSource {

	private static final String PARAMETER_FILE_NAME = "data_source";
	private static final String PARAMETER_MAIN_CLASS = "main_class";
	private static final String PARAMETER_ADD_DPROPERTY = "add_all_data_property_values";
	private static final String PARAMETER_DPROPERTIES = "specified_data_properties";
	private static final String PARAMETER_ADD_OPROPERTY = "add_all_object_property_values";
	private static final String PARAMETER_OPROPERTIES = "specified_object_properties";
	private static final String PARAMETER_ADD_LABEL = "add_labels";
	private static final String PARAMETER_PROPERTY = "property";

	/**
	 * When true, a bare name given in a parameter gets the ontology IRI prefix, and the class,
	 * individual and property names written to both outputs are IRI fragments instead of full
	 * IRIs.
	 */
	private static final String PARAMETER_USE_FRAGMENT = "use_fragments_for_all_entities";
	
	/**
	 * Second output; createExampleSet delivers the class table here before it returns the
	 * individual table.
	 */
	private OutputPort classOutput = getOutputPorts().createPort("class set");

	public OntologyExampleSetLoader(OperatorDescription description) {
		super(description);
		// Declares both the owl:Class and rdfs:label columns for the class port whether or not
		// labels are on; at run time the label column exists only when add_labels is true.
		getTransformer().addRule(
				new GenerateNewExampleSetMDRule(classOutput) {
					public MetaData modifyMetaData(ExampleSetMetaData metaData) {
						metaData.addAttribute(new AttributeMetaData("owl:Class", Ontology.STRING));
						metaData.addAttribute(new AttributeMetaData("rdfs:label",  Ontology.STRING));
						return metaData;
					}
				}
		);
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {		
		// Built from parameter values only, without opening the ontology, so columns that the
		// add-all options find at run time are not listed here; the first column is the main class
		// name as typed, or owl:Thing when it is empty.
		ExampleSetMetaData generatedMD = new ExampleSetMetaData();
		// add the main class attribute
		String className = getParameterAsString(PARAMETER_MAIN_CLASS);
		if ((className != null) && (className.length() > 0)) {
			generatedMD.addAttribute(new AttributeMetaData(className, Ontology.STRING));
		} else {
			generatedMD.addAttribute(new AttributeMetaData("owl:Thing", Ontology.STRING));
		}
		// add specified datatype property values
		String[] names =
			ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_DPROPERTIES));
		for (String name: names) {
			generatedMD.addAttribute(new AttributeMetaData(name, Ontology.STRING));
		}
		// add specified object property values
		names =
			ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_OPROPERTIES));
		for (String name: names) {
			generatedMD.addAttribute(new AttributeMetaData(name, Ontology.STRING));
		}	
		// add rdfs labels
		if (getParameterAsBoolean(PARAMETER_ADD_LABEL))
			generatedMD.addAttribute(new AttributeMetaData("rdfs:label", Ontology.STRING));
		return generatedMD;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(
				new ParameterTypeFile(PARAMETER_FILE_NAME, 
									"The name of the file from which the ontology will be read.",
									null, false));

		types.add(
				new ParameterTypeString(PARAMETER_MAIN_CLASS,
									"The URI or its fragment of the class whose instances are to be retrieved (empty for owl:Thing).",
									true, false));

	    types.add(
				new ParameterTypeBoolean(PARAMETER_ADD_DPROPERTY,
							"Indicates whether adding all data property values for retrieved individuals.",
							true, false));

		// The dependency condition ties this list to add_all_data_property_values being false, and
		// createExampleSet likewise reads the list only when that flag is off.
		ParameterType type = new ParameterTypeEnumeration(PARAMETER_DPROPERTIES,
									"The data properties whose values will be added for retrieved individuals.",
									new ParameterTypeString(PARAMETER_PROPERTY,
														"The name of the data property to be added."), false);
		type.registerDependencyCondition(new BooleanParameterCondition(this,
														PARAMETER_ADD_DPROPERTY, false, false));
		types.add(type);

	    types.add(
				new ParameterTypeBoolean(PARAMETER_ADD_OPROPERTY,
							"Indicates whether adding all object property values for retrieved individuals.",
							false, false));

		// Paired with add_all_object_property_values in the same way as the data property list
		// above.
		type = new ParameterTypeEnumeration(PARAMETER_OPROPERTIES,
										"The object properties whose values will be added for retrieved individuals.",
										new ParameterTypeString(PARAMETER_PROPERTY,
														"The name of the object property to be added."), false);
		type.registerDependencyCondition(new BooleanParameterCondition(this,
														PARAMETER_ADD_OPROPERTY, false, false));
		types.add(type);

	    types.add(
				new ParameterTypeBoolean(PARAMETER_ADD_LABEL,
							"Indicates whether adding rdfs:label values for retrived individuals.",
							false, false));
	    
	    types.add(
				new ParameterTypeBoolean(PARAMETER_USE_FRAGMENT,
							"Indicates whether using fragments for all entities in the ontology.",
							true, false));
		return types;
	}

	public ExampleSet createExampleSet() throws OperatorException {
		// loading ontology from local file
		File file = getParameterAsFile(PARAMETER_FILE_NAME);
		// Missing imports are handled silently, so an ontology whose imports cannot be resolved
		// still loads; any other loading failure is printed and rethrown as an OperatorException
		// carrying the exception's text.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		manager.setSilentMissingImportsHandling(true);
		OWLOntology ontology;
		try {
			ontology = manager.loadOntologyFromOntologyDocument(FileUtils.getFileIRI(file));
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.toString());
		}

		boolean useFragment = getParameterAsBoolean(PARAMETER_USE_FRAGMENT);

		// reading parameters
		OWLClass mainClass = null;
		// The prefix is the ontology IRI with a '#' appended unless one is already there, so an
		// IRI ending in /onto becomes /onto# and a main class given as Person becomes
		// /onto#Person; without an ontology IRI the prefix stays empty and names pass through
		// unchanged.
		String prefix = "";
		IRI ontologyIRI = ontology.getOntologyID().getOntologyIRI();
		if (ontologyIRI != null) {
			prefix = ontologyIRI.toString();
			if (!prefix.endsWith("#"))
				prefix += "#";
		}
		if (isParameterSet(PARAMETER_MAIN_CLASS)) {
			String className = getParameterAsString(PARAMETER_MAIN_CLASS);
			// A name that already contains '#' is taken as a full IRI and is not prefixed.
			if (useFragment && (className.indexOf('#') < 0))
				className = prefix + className;
			mainClass = manager.getOWLDataFactory().getOWLClass(IRI.create(className));
		}

		// A null map means this property kind is not wanted; a non-null map sends a property IRI
		// to its column index in the final table.
		Map<IRI, Integer> dpMap = null;
		if (getParameterAsBoolean((PARAMETER_ADD_DPROPERTY)))
			dpMap = new TreeMap<IRI, Integer>();
		
		Map<IRI, Integer> opMap = null;
		if (getParameterAsBoolean((PARAMETER_ADD_OPROPERTY)))
			opMap = new TreeMap<IRI, Integer>();
		
		// scanning all individuals for their data properties and object properties
		Set<OWLNamedIndividual> individuals;
		// With a main class, only named individuals in class assertion axioms for exactly that
		// class are taken, as asserted in the file with no reasoning, and anonymous individuals
		// are skipped; otherwise every named individual in the signature is used.
		if (mainClass != null) {
			individuals = new HashSet<OWLNamedIndividual>();
			for (OWLClassAssertionAxiom axiom: ontology.getClassAssertionAxioms(mainClass)) {
				if (axiom.getIndividual().isNamed())
					individuals.add(axiom.getIndividual().asOWLNamedIndividual());
			}
		} else {
			individuals = ontology.getIndividualsInSignature();
		}
		// count holds the last column index handed out, and index 0 is kept for the individual's
		// own name. Data and object properties share the counter, so their indices never collide.
		// Indices follow first appearance: if the first individual has data property A and object
		// property C and the second adds data property B, then A=1, C=2, B=3.
		int count = 0;
		if ((dpMap != null) || (opMap != null)) {
			for (OWLNamedIndividual ind: individuals) {
				if (dpMap != null) {
					for (OWLDataPropertyAssertionAxiom ax: ontology.getDataPropertyAssertionAxioms(ind)) {
						if (!dpMap.containsKey(ax.getProperty().asOWLDataProperty().getIRI())) {
							IRI iri = ax.getProperty().asOWLDataProperty().getIRI();
							++count;
							dpMap.put(iri, count);
						}
					}
				}
				if (opMap != null) {
					for (OWLObjectPropertyAssertionAxiom ax: ontology.getObjectPropertyAssertionAxioms(ind)) {
						if (!opMap.containsKey(ax.getProperty().asOWLObjectProperty().getIRI())) {
							IRI iri = ax.getProperty().asOWLObjectProperty().getIRI();
							++count;
							opMap.put(iri, count);
						}
					}
				}
			}
		}
		
		// appending specified properties into dpMap and opMap
		String[] names =
			ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_DPROPERTIES));
		// The specified names are used only when the add-all flag left the map null; each name
		// gets the next index in list order.
		if ((dpMap == null) && (names.length > 0)) {
			dpMap = new TreeMap<IRI, Integer>();
			for (String name: names) {
				if (useFragment && (name.indexOf('#') < 0))
					name = prefix + name;
				IRI iri = IRI.create(name);
				++count;
				dpMap.put(iri, count);
			}
		}		
		names =
			ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_OPROPERTIES));
		if ((opMap == null) && (names.length > 0)) {
			opMap = new TreeMap<IRI, Integer>();
			for (String name: names) {
				if (useFragment && (name.indexOf('#') < 0))
					name = prefix + name;
				IRI iri = IRI.create(name);
				++count;
				opMap.put(iri, count);
			}
		}	
		
		// The label takes one more index, so it lands at count, the last column.
		OWLAnnotationProperty labelProperty = null;
		if (getParameterAsBoolean((PARAMETER_ADD_LABEL))) {
			labelProperty = ontology.getOWLOntologyManager().getOWLDataFactory().getRDFSLabel();
			++count;
		}
		

		// creating class output
		Attribute attrClass = AttributeFactory.createAttribute("owl:Class", Ontology.STRING);
		Attribute attrLabel = null;
		MemoryExampleTable classTable;
		if (labelProperty != null) {
			attrLabel = AttributeFactory.createAttribute("rdfs:label", Ontology.STRING);
			classTable = new MemoryExampleTable(new Attribute[] {attrClass, attrLabel});
		} else  classTable = new MemoryExampleTable(new Attribute[] {attrClass});
		
		// With labels, each class yields one row per literal rdfs:label, so classes with no
		// literal label are left out of the class table; without labels, each class in the
		// signature yields exactly one row.
		for (OWLClass cls: ontology.getClassesInSignature()) {
			if (labelProperty != null) {
				Set<OWLAnnotation> annotations = cls.getAnnotations(ontology, labelProperty);
				for (OWLAnnotation annotation: annotations) {
					if (annotation.getValue() instanceof OWLLiteral) {
						OWLLiteral literal = (OWLLiteral)annotation.getValue();
						int[] row = new int[2];
						if (useFragment)
							row[0] = attrClass.getMapping().mapString(cls.getIRI().getFragment());
						else
							row[0] = attrClass.getMapping().mapString(cls.getIRI().toString());
						row[1] = attrLabel.getMapping().mapString(literal.getLiteral());
						classTable.addDataRow(new IntArrayDataRow(row));
					}
				}
			} else  {
				int[] row = new int[1];
				if (useFragment)
					row[0] = attrClass.getMapping().mapString(cls.getIRI().getFragment());
				else
					row[0] = attrClass.getMapping().mapString(cls.getIRI().toString());				
				classTable.addDataRow(new IntArrayDataRow(row));
			}
		}
		classOutput.deliver(classTable.createExampleSet());


		// filling the example table
		Attribute[] attributes = new Attribute[count+1];
		if (mainClass == null)
			attributes[0] = AttributeFactory.createAttribute("owl:Thing", Ontology.STRING);
		else if (useFragment)
			attributes[0] = AttributeFactory.createAttribute(mainClass.getIRI().getFragment(), Ontology.STRING);
		else
			attributes[0] = AttributeFactory.createAttribute(mainClass.getIRI().toString(), Ontology.STRING);
		if (dpMap != null) {
			for (Map.Entry<IRI, Integer> entry: dpMap.entrySet()) {
				attributes[entry.getValue()] = useFragment ?
						AttributeFactory.createAttribute(entry.getKey().getFragment(), Ontology.STRING) :
							AttributeFactory.createAttribute(entry.getKey().toString(), Ontology.STRING);
			}
		}
		if (opMap != null) {
			for (Map.Entry<IRI, Integer> entry: opMap.entrySet()) {
				attributes[entry.getValue()] = useFragment ?
						AttributeFactory.createAttribute(entry.getKey().getFragment(), Ontology.STRING) :
							AttributeFactory.createAttribute(entry.getKey().toString(), Ontology.STRING);
			}
		}		
		if (labelProperty != null)
			attributes[count] = AttributeFactory.createAttribute("rdfs:label", Ontology.STRING);
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		// This follows the same split as the class table: with labels, an individual gives one row
		// per literal label, each repeating its property values, and it is dropped if it has none;
		// without labels, each individual gives exactly one row.
		for (OWLNamedIndividual ind: individuals) {
			if (labelProperty != null) {
				Set<OWLAnnotation> annotations = ind.getAnnotations(ontology, labelProperty);
				for (OWLAnnotation annotation: annotations) {
					if (annotation.getValue() instanceof OWLLiteral) {
						OWLLiteral literal = (OWLLiteral)annotation.getValue();
						double[] row = new double[attributes.length];
						if (useFragment)
							row[0] = attributes[0].getMapping().mapString(ind.getIRI().getFragment());
						else
							row[0] = attributes[0].getMapping().mapString(ind.getIRI().toString());
						// NaN marks a missing value, so a property the individual never asserts
						// stays NaN in its row.
						for (int i = 1; i < attributes.length; ++i)
							row[i] = Double.NaN;
						if (dpMap != null) {
							for (OWLDataPropertyAssertionAxiom ax: ontology.getDataPropertyAssertionAxioms(ind)) {
								// Properties not in the map are ignored; when an individual has
								// several values for one property, each overwrites the same cell
								// and the last one read is kept.
								Integer id = dpMap.get(ax.getProperty().asOWLDataProperty().getIRI());
								if (id != null)
									row[id] = attributes[id].getMapping().mapString(ax.getObject().getLiteral());
							}
						}
						if (opMap != null) {
							for (OWLObjectPropertyAssertionAxiom ax: ontology.getObjectPropertyAssertionAxioms(ind)) {
								// An object property cell holds the target individual's fragment
								// or full IRI, mapped as a nominal value of that column.
								Integer id = opMap.get(ax.getProperty().asOWLObjectProperty().getIRI());
								if (id != null) {
									if (useFragment)
										row[id] = attributes[id].getMapping().mapString(ax.getObject().asOWLNamedIndividual().getIRI().getFragment());
									else
										row[id] = attributes[id].getMapping().mapString(ax.getObject().asOWLNamedIndividual().getIRI().toString());
								}
							}
						}
						// The label goes into the last cell, which is index count.
						row[row.length-1] = attributes[row.length-1].getMapping().mapString(literal.getLiteral());
						table.addDataRow(new DoubleArrayDataRow(row));
					}
				}
			} else {
				double[] row = new double[attributes.length];
				if (useFragment)
					row[0] = attributes[0].getMapping().mapString(ind.getIRI().getFragment());
				else
					row[0] = attributes[0].getMapping().mapString(ind.getIRI().toString());
				for (int i = 1; i < attributes.length; ++i)
					row[i] = Double.NaN;
				// This fills the cells the same way as the labelled branch, without a label cell.
				if (dpMap != null) {
					for (OWLDataPropertyAssertionAxiom ax: ontology.getDataPropertyAssertionAxioms(ind)) {
						Integer id = dpMap.get(ax.getProperty().asOWLDataProperty().getIRI());
						if (id != null)
							row[id] = attributes[id].getMapping().mapString(ax.getObject().getLiteral());
					}
				}
				if (opMap != null) {
					for (OWLObjectPropertyAssertionAxiom ax: ontology.getObjectPropertyAssertionAxioms(ind)) {
						Integer id = opMap.get(ax.getProperty().asOWLObjectProperty().getIRI());
						if (id != null) {
							if (useFragment)
								row[id] = attributes[id].getMapping().mapString(ax.getObject().asOWLNamedIndividual().getIRI().getFragment());
							else
								row[id] = attributes[id].getMapping().mapString(ax.getObject().asOWLNamedIndividual().getIRI().toString());
						}

					}
				}
				table.addDataRow(new DoubleArrayDataRow(row));
			}
		}
		return table.createExampleSet();

	}


}
