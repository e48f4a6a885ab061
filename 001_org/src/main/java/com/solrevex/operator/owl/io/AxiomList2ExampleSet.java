/*
 * Turns the axiom list arriving on the axioms port into an example set with one row per axiom.
 * Each row holds a running id, the rendered axiom text and, when a label attribute name is
 * configured, the list's numeric label for that axiom. doWork first builds the attributes in a
 * fixed order (id, axiom, optional label). It then picks a renderer from the renderer_method index
 * and installs it on the axiom list before any axiom is rendered to text, fills a memory table,
 * and gives id and label their special roles. getMetaData predicts the columns from parameters
 * alone and is what the constructor's metadata rule delivers.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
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
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

import org.coode.owlapi.latex.LatexOWLObjectRenderer;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.util.SimpleRenderer;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;

import uk.ac.manchester.cs.owl.owlapi.mansyntaxrenderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import uk.ac.manchester.cs.owlapi.dlsyntax.DLSyntaxObjectRenderer;

/**
 * <p> Prepares OWL axioms for text mining, i.e., produces an example set with a string
 * attribute that holds the axioms in very simple syntax, no URIs or the like. </p>
 * 
 * <p> The rendering of an OWL axiom can be chosen from a few available renderers, including the
 * simple renderer from OWLAPI, the DL syntax renderer, the Latex syntax renderer, and the Manchester
 * OWL syntax renderer. </p>
 */
public class AxiomList2ExampleSet extends Operator {

	private static final String PARAMETER_AXIOM_ATTRIBUTE = "axiom_attribute";

	/**
	 * Optional name; when it is unset or empty, neither doWork nor getMetaData adds a label
	 * column.
	 */
	private static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";

	/**
	 * Key of the category parameter whose selected index is compared with the RENDERER_*
	 * constants.
	 */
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

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public AxiomList2ExampleSet(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new MDTransformationRule() {

			public void transformMD() {
				try {
					// Metadata is derived from parameter values only, so the output columns are
					// known before any data arrives.
					exampleSetOutput.deliverMD(getMetaData());
				} catch (UndefinedParameterError e) {
					// A failing parameter lookup is logged rather than thrown, so no metadata is
					// delivered on the output port for that pass.
					e.printStackTrace();
					logError(e.toString());
				}
			}
		});
	}

	public void doWork() throws OperatorException {
		List<Attribute> attributes = new ArrayList<Attribute>();

		// The id attribute goes first, so row[0] in the loop below always refers to it.
		Attribute idAttribute = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		attributes.add(idAttribute);

		// The axiom text is a STRING attribute, so each value passes through its mapping and the
		// row stores the mapped index rather than the text.
		Attribute axiomAttribute = AttributeFactory.createAttribute(
				getParameterAsString(PARAMETER_AXIOM_ATTRIBUTE), Ontology.STRING);
		attributes.add(axiomAttribute);

		// The label column is added only for a set, non-empty name; being added last keeps it at
		// index 2 (row[2]) when present.
		Attribute labelAttribute = null;
		if (isParameterSet(PARAMETER_LABEL_ATTRIBUTE)
				&& getParameterAsString(PARAMETER_LABEL_ATTRIBUTE).length() > 0) {
			labelAttribute = AttributeFactory.createAttribute(
					getParameterAsString(PARAMETER_LABEL_ATTRIBUTE), Ontology.INTEGER);
		}
		if (labelAttribute != null) {
			attributes.add(labelAttribute);
		}

		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);

		// Any index other than 1, 2 or 3, including the default 0, falls through to the Simple
		// renderer.
		int method = getParameterAsInt(PARAMETER_RENDERER_METHOD);
		if (method == RENDERER_DL) {
			// The renderer is replaced only when the list's current one is of another class, so a
			// matching renderer and its settings are kept as they are.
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

		// Rows are built only after the renderer is installed, so getAxiomAsString renders with
		// the chosen syntax.
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int i = 0; i < axiomList.size(); i++) {
			// Row width follows the attribute list: 2 without a label, 3 with one.
			double[] row = new double[attributes.size()];
			// Ids are 1-based: a list of three axioms yields ids 1, 2 and 3.
			row[0] = i + 1;
			row[1] = axiomAttribute.getMapping().mapString(axiomList.getAxiomAsString(i));
			if (labelAttribute != null) {
				// The label for axiom i comes from the list at the same index and is stored in the
				// INTEGER column.
				row[2] = axiomList.getLabel(i);
			}
			table.addDataRow(new DoubleArrayDataRow(row));
		}

		ExampleSet set = new SimpleExampleSet(table);
		// Only id and label get special roles; the axiom text stays a regular attribute.
		set.getAttributes().setSpecialAttribute(idAttribute, "id");

		if (labelAttribute != null) {
			set.getAttributes().setSpecialAttribute(labelAttribute, "label");
		}

		exampleSetOutput.deliver(set);
	}

	/**
	 * Mirrors doWork's layout from parameters only, tagging id and label with their roles; throws
	 * UndefinedParameterError when a lookup fails.
	 */
	protected MetaData getMetaData() throws UndefinedParameterError {
		ExampleSetMetaData emd = new ExampleSetMetaData();
		emd.addAttribute(new AttributeMetaData("id", Ontology.INTEGER, "id"));
		if (isParameterSet(PARAMETER_AXIOM_ATTRIBUTE)
				&& getParameterAsString(PARAMETER_AXIOM_ATTRIBUTE).length() > 0) {
			emd.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_AXIOM_ATTRIBUTE),
					Ontology.STRING));
		}
		if (isParameterSet(PARAMETER_LABEL_ATTRIBUTE)
				&& getParameterAsString(PARAMETER_LABEL_ATTRIBUTE).length() > 0) {
			emd.addAttribute(new AttributeMetaData(
					getParameterAsString(PARAMETER_LABEL_ATTRIBUTE), Ontology.INTEGER, "label"));
		}
		return emd;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_AXIOM_ATTRIBUTE,
				"The name of the axiom attribute.", false));
		types.add(new ParameterTypeString(PARAMETER_LABEL_ATTRIBUTE,
				"The name of the label attribute.", true, false));
		// RENDERER_SIMPLE is the default index, so the Simple renderer applies unless another is
		// chosen.
		types.add(new ParameterTypeCategory(PARAMETER_RENDERER_METHOD,
				"The renderer method for axioms.", RENDERER_METHODS, RENDERER_SIMPLE, false));
		return types;
	}
}
