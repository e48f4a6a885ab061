/*
 * Turns each example's sentence or bracketed tree string into a Stanford Tree object held in the
 * "structID" object attribute, where ParseTreePruning later reads it. doWork reads the source
 * attribute named by a parameter. When parsing is switched on, it first runs newValueToInsert to
 * parse a plain sentence into a bracketed string with the shared LexicalizedParser. It then reads
 * that string back into a Tree and records per example whether this worked. Failures go to the
 * console and a temporary log file, and a two-way partition then hides the failed examples from
 * the delivered set.
 */
package com.solrevex.operator.preprocessing.ie.features.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.example.table.AttributeObjectFactory;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.example.table.struct.AbstractStructureCreation;
import com.solrevex.example.table.struct.tree.TreeStructures;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.ie.features.tools.PreprocessOperatorImpl;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.LabeledScoredTreeReaderFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeNormalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads each example's source value, optionally parses it with the Stanford parser, and stores the
 * resulting Tree in the "structID" object attribute. Examples whose value is empty or fails to
 * parse get NaN there instead and are left out of the delivered set.
 */
public class ParseTreeProcessing extends AbstractStructureCreation {

	/**
	 * Loaded in doWork on first use when parsing is enabled, then kept for later runs of this
	 * instance; it stays null while parsing is off.
	 */
	private LexicalizedParser lp;
	private final String PARAMETER_MODEL_FILE = "modelfile";
	private final String PARAMETER_NEED_PARSING = "needParsing";

	public static final String PARAMETER_SOURCE_ATTRIBUTE = "valueAttribute";

	public static final String PARAMETER_CREATE_TREE_STRING = "createTreeString";

	/**
	 * Set in doWork from the attribute named by valueAttribute before any example is read.
	 */
	Attribute sourceAttribute;

	public ParseTreeProcessing(OperatorDescription description)
			throws OperatorException {
		super(description);
	}

	public void doWork() throws OperatorException {

		ExampleSet examples = (ExampleSet) exampleSetInput.getData();

		Attribute idAttribute = createIdAttribute(examples);
		if (idAttribute == null) {
			throw new OperatorException("Unable to create an ID attribute!");
		}

		// An existing structID attribute is reused. Otherwise it is created and registered in both
		// the example table and the attribute set, so that examples can hold values in it.
		ObjectAttribute<?> structID = (ObjectAttribute<?>) examples
				.getAttributes().get("structID");
		if (structID == null) {
			LogService.getGlobal().log("Creating structID attribute...",
					8);
			structID = (ObjectAttribute<?>) AttributeObjectFactory
					.createAttribute("structID",
							12);
			examples.getExampleTable().addAttribute(structID);
			examples.getAttributes().addRegular(structID);
		}
		// The model file is read only when parsing is requested and lp is still null. A failed
		// load becomes an OperatorException and leaves lp null for the next run.
		if (getParameterAsBoolean(PARAMETER_NEED_PARSING) && (lp == null)) {
			try {
				lp = new LexicalizedParser(getParameterAsString(PARAMETER_MODEL_FILE));
			} catch (Exception e) {
				throw new OperatorException("Cannot load the parser model!");
			}
		}
		PrintStream errStream;
		try {
			// This is where we will write the errors
			File errorLog = File.createTempFile("parse-errors-", ".log");
			errStream = new PrintStream(new FileOutputStream(errorLog));
		} catch (IOException ie) {
			throw new OperatorException("Cannot create the parse-error log-file!");
		}

		String sourceAttributeName = getParameterAsString(PARAMETER_SOURCE_ATTRIBUTE);
		sourceAttribute = examples.getAttributes().get(sourceAttributeName);

		TreeStructures trees = new TreeStructures();
		List<Tree> globTrees = new LinkedList<Tree>();

		// One slot per example in iteration order, indexed by cnt: 0 keeps the example and 1 marks
		// it for removal.
		int[] partition = new int[examples.size()];

		Iterator<Example> it = examples.iterator();
		int cnt = 0, err = 0, exampleId = 0;

		try {

			while (it.hasNext()) {
				if (exampleId % 1000 == 0) {
					System.out.println(exampleId + " / " + examples.size()
							+ " preprocessed!");
				}
				Example ex = it.next();
				String treeString = ex.getValueAsString(sourceAttribute);
				// With parsing on, the raw sentence is replaced by the parser's bracketed output,
				// or by "" when the sentence is too long or the parse fails. Without parsing, the
				// value must already be a bracketed tree.
				if (getParameterAsBoolean(PARAMETER_NEED_PARSING)) {

					treeString = newValueToInsert(treeString);
				}
				Double id = ex.getId();
				try {

					// Empty input never reaches Tree.valueOf; it is counted as an error just like
					// a failed parse.
					if (treeString != null && treeString.length() != 0) {

						// read without normalising the labels, so marks like E1-NNP stay whole
						Tree tree = Tree.valueOf(treeString, new LabeledScoredTreeReaderFactory(new TreeNormalizer()));
						// The Tree object is registered in the attribute's mapping, and the
						// returned index becomes the example's value, which ParseTreePruning maps
						// back to the Tree.
						ex.setValue(structID,
								structID.getMapping().mapString(tree));
						partition[cnt] = 0;
					} else {
						System.out.println("treeStirng is null");
						err++;
						ex.setValue(structID, Double.NaN);
						partition[cnt] = 1;
					}

				} catch (Exception e) {
					// A string that Tree.valueOf cannot read is reported with its stack trace,
					// then marked for removal like empty input.
					e.printStackTrace();
					System.out.println(">>>" + treeString);
					errStream.println("Parsing of example " + id
							+ " failed.");
					errStream.println("Error parsing: " + treeString);

					e.printStackTrace(errStream);
					errStream
							.println("---------------------------------------------------");

					err++;
					ex.setValue(structID, Double.NaN);
					partition[cnt] = 1;
				}
				// Filled for every example reaching this line, failed ones included, e.g. "5:
				// (ROOT (S ...))".
				ex.setValue(idAttribute, exampleId + ": " + treeString);

				cnt++;
				exampleId++;

			}
		} catch (Exception e) {
			// An exception outside the per-example try ends the loop. Example: with 10 examples
			// and an abort at cnt 7, slots 7 to 9 become 1 and err grows by 3.
			e.printStackTrace();
			// examples not reached by the loop have no stored tree
			for (int i = cnt; i < partition.length; i++) {
				partition[i] = 1;
				err++;
			}
		} finally {
			// Runs on both the normal and the aborted path, so the log file is closed either way.
			errStream.close();
		}

		// we will need to to prune exmaples when parsetrees are missing

		if (err > 0) {
			// Two subsets built from the 0/1 flags; selecting subset 0 leaves only examples that
			// received a tree. When err is 0, the input set is delivered unwrapped.
			Partition p = new Partition(partition, 2);
			SplittedExampleSet out = new SplittedExampleSet(examples, p);
			out.selectSingleSubset(0);
			examples = out;

		}
		System.out.println("Tree is null (" + (trees == null) + ")");
		exampleSetOutput.deliver(examples);
	}

	/**
	 * Parses one sentence with lp and returns the parse as a bracketed string. Inputs of 400
	 * characters or more return "", so doWork drops them as empty.
	 */
	protected String newValueToInsert(String sentence) {

		if (sentence.length() >= 400) {
			return "";
		}

		// we will need to get all tokens of the String
		StringTokenizer st = new StringTokenizer(sentence, " ");

		// Splits on spaces only, with runs of spaces counting as one separator, so "John  saw
		// Mary" gives three words. Punctuation becomes its own token only if it is already
		// space-separated.
		String[] sequence = new String[st.countTokens()];
		int counter = 0;
		while (st.hasMoreTokens()) {
			sequence[counter++] = st.nextToken();
			System.out.print(" " + sequence[counter - 1]);
		}
		// The parser model was loaded once by doWork, before the examples, and serves them all.
		lp.reset();
		try {

			Tree parse = lp.apply(Sentence.toWordList(sequence));
			return parse.toString();
		} catch (Exception e) {	
			// A parser failure also yields "", so doWork counts it as empty input rather than
			// logging a parse error.
			return "";
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds three parameters to the inherited ones: the source attribute, the parsing switch
		// (off by default, for input already holding bracketed trees) and the parser model file.
		List<ParameterType> params = super.getParameterTypes();
		params.add(new ParameterTypeAttribute(PARAMETER_SOURCE_ATTRIBUTE,
				"The name of attribute from which the parser should create the parse tree.",
				exampleSetInput));

		params.add(new ParameterTypeBoolean(
				PARAMETER_NEED_PARSING,
				"Need not to be selected, if sentences are already parsed.",
				false));

		params.add(new ParameterTypeFile(
				PARAMETER_MODEL_FILE,							
				"The model used by the stanford parser",
				"*", true));

		return params;
	}

	public PreprocessOperatorImpl create() throws Exception {
		// Returns a new operator registered under "ParseTreePreprocessing", cast through Object to
		// PreprocessOperatorImpl.
		return (PreprocessOperatorImpl) (Object) OperatorService
				.createOperator("ParseTreePreprocessing");
	}

	/**
	 * One ExampleSet comes in and one goes out.
	 */
	public Class<?>[] getInputClasses() {
		return (new Class[] { ExampleSet.class });
	}

	public Class<?>[] getOutputClasses() {
		return (new Class[] { ExampleSet.class });
	}

}
