/*
 * Builds an OWL ontology from the incoming axiom list and saves it to a file in the chosen
 * serialization format, then passes the list on unchanged. getParameterTypes declares the target
 * file, the overwrite switch and the format choice. doWork reads them in one pass: it creates the
 * ontology in a fresh manager, maps the format index to an OWL API format object, checks the
 * overwrite rule and writes the file. The format category returns a position in FILE_FORMATS, so
 * that array and the Format_ constants have to stay in the same order.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;

import de.uulm.ecs.ai.owlapi.krssparser.KRSS2OntologyFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.List;

import org.coode.owl.krssparser.KRSSOntologyFormat;
import org.coode.owlapi.latex.LatexAxiomsListOntologyFormat;
import org.coode.owlapi.latex.LatexOntologyFormat;
import org.coode.owlapi.manchesterowlsyntax.ManchesterOWLSyntaxOntologyFormat;
import org.coode.owlapi.obo.parser.OBOOntologyFormat;
import org.coode.owlapi.turtle.TurtleOntologyFormat;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.DefaultOntologyFormat;
import org.semanticweb.owlapi.io.OWLFunctionalSyntaxOntologyFormat;
import org.semanticweb.owlapi.io.OWLXMLOntologyFormat;
import org.semanticweb.owlapi.io.RDFXMLOntologyFormat;
import org.semanticweb.owlapi.io.WriterDocumentTarget;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyFormat;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import uk.ac.manchester.cs.owlapi.dlsyntax.DLSyntaxHTMLOntologyFormat;
import uk.ac.manchester.cs.owlapi.dlsyntax.DLSyntaxOntologyFormat;

/**
 * This operator writes a given list of OWL axioms into a specified OWL file.
 * 
 * @solrevex.index OWLAPI
 */

public class AxiomListWriter extends Operator {

	private static final String PARAMETER_FILE = "ontology_file";

	private static final String PARAMETER_OVERWRITE = "overwrite";

	private static final String PARAMETER_FORMAT = "format";

	/**
	 * Positions here are the values the format parameter yields and must line up with the Format_
	 * constants. For example, choosing "KRSS2" gives index 3, which is Format_KRSS2, and the
	 * switch in doWork then picks KRSS2OntologyFormat.
	 */
	public static final String[] FILE_FORMATS = { "Default",
			"DLSyntaxHTML", "DLSyntax", "KRSS2", 
			"KRSS", "LatexAxiomsList", "Latex", 
			"OBO", "ManchesterOWLSyntax", "OWLFunctionalSyntax",
	        "OWLXML", "RDFXML", "Turtle" };

	public static final int Format_Default = 0;

	public static final int Format_DLSyntaxHTML = 1;

	public static final int Format_DLSyntax = 2;

	public static final int Format_KRSS2 = 3;

	public static final int Format_KRSS = 4;

	public static final int Format_LatexAxiomsList = 5;

	public static final int Format_Latex = 6;

	public static final int Format_OBO = 7;

	public static final int Format_ManchesterOWLSyntax = 8;

	public static final int Format_OWLFunctionalSyntax = 9;

	public static final int Format_OWLXML = 10;

	public static final int Format_RDFXML = 11;

	public static final int Format_Turtle = 12;

	private InputPort axiomListInput = getInputPorts().createPort("axioms",
			OWLAxiomList.class);

	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	public AxiomListWriter(OperatorDescription description) {
		super(description);
		// The output port announces the same metadata as the input, because the list is delivered
		// untouched after saving.
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILE,
				"Specifies the file, the list of axioms will be written into.",
				"owl", false, false));
		// Overwriting is on by default, so an existing file is replaced unless the user turns this
		// off.
		types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE,
				"Specifies if an existing file with the given name should be overwritten.", true, false));
		// The default is index 0, "Default", which the switch serializes with
		// DefaultOntologyFormat.
		types
				.add(new ParameterTypeCategory(PARAMETER_FORMAT,
						"The file format for storing the list of axioms.",
						AxiomListWriter.FILE_FORMATS,
						AxiomListWriter.Format_Default, false));
		return types;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void doWork() throws OperatorException {
		OWLAxiomList list = axiomListInput
				.getData(OWLAxiomList.class);
		// Each run uses its own manager, so the ontology built here exists only for this call and
		// is removed again once saved.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		try {
			OWLOntology ontology = null;
			// Without an IRI the ontology is created anonymous. Copying the axioms into a HashSet
			// collapses duplicate axioms before the ontology is created.
			if (list.getOntologyIRI() != null) {
				ontology = manager.createOntology(new HashSet<OWLAxiom>(list
						.getAxioms()), list.getOntologyIRI());
			} else {
				ontology = manager.createOntology(new HashSet<OWLAxiom>(list
						.getAxioms()));
			}
			OWLOntologyFormat format = null;
			// Index 0 and any index outside 1..12 both fall through to DefaultOntologyFormat.
			switch (getParameterAsInt(PARAMETER_FORMAT)) {
			case Format_DLSyntaxHTML:
				format = new DLSyntaxHTMLOntologyFormat();
				break;
			case Format_DLSyntax:
				format = new DLSyntaxOntologyFormat();
				break;
			case Format_KRSS2:
				format = new KRSS2OntologyFormat();
				break;
			case Format_KRSS:
				format = new KRSSOntologyFormat();
				break;
			case Format_LatexAxiomsList:
				format = new LatexAxiomsListOntologyFormat();
				break;
			case Format_Latex:
				format = new LatexOntologyFormat();
				break;
			case Format_OBO:
				format = new OBOOntologyFormat();
				break;
			case Format_ManchesterOWLSyntax:
				format = new ManchesterOWLSyntaxOntologyFormat();
				break;
			case Format_OWLFunctionalSyntax:
				format = new OWLFunctionalSyntaxOntologyFormat();
				break;
			case Format_OWLXML:
				format = new OWLXMLOntologyFormat();
				break;
			case Format_RDFXML:
				format = new RDFXMLOntologyFormat();
				break;
			case Format_Turtle:
				format = new TurtleOntologyFormat();
				break;
			case Format_Default:
			default:
				format = new DefaultOntologyFormat();
			}
			String fileName = getParameterAsString(PARAMETER_FILE);
			// The existence check has to run before the FileOutputStream is opened, because
			// opening that stream would already truncate an existing file. When overwrite is on,
			// the check is skipped.
			if (!getParameterAsBoolean(PARAMETER_OVERWRITE) && new File(fileName).exists())
				throw new OperatorException("The file " + fileName + " exists already and overwrite is off.");
			
			// The file is written as UTF-8 whatever the chosen format, and closed once saved.
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8")) {
				manager.saveOntology(ontology, format, new WriterDocumentTarget(writer));
			}
			// The ontology is dropped from the manager only after a successful save. On failure
			// the whole manager is discarded anyway.
			manager.removeOntology(ontology);
			axiomListOutput.deliver(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.toString());
		}
	}

}
