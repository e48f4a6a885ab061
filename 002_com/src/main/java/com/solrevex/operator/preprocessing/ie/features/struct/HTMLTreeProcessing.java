package com.solrevex.operator.preprocessing.ie.features.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.example.table.AttributeObjectFactory;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.example.table.ObjectMapping;
import com.solrevex.example.table.struct.AbstractStructureCreation;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.ie.features.tools.PreprocessOperatorImpl;
import com.solrevex.operator.struct.tree.html.HTMLTreeNode;
import com.solrevex.operator.struct.tree.html.HTMLTreeParser;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses HTML values of an attribute into HTML trees, stores them in a
 * structure attribute and annotates the tree nodes with word vectors built
 * from the text of all trees.
 * 
 */
public class HTMLTreeProcessing extends AbstractStructureCreation {

	private final String PARAMETER_NEED_PARSING = "needParsing";
	
	HTMLTreeParser parser = new HTMLTreeParser();

	HTMLTreeParser htmlParser = new HTMLTreeParser();

	public static final String PARAMETER_SOURCE_ATTRIBUTE = "valueAttribute";

	public static final String PARAMETER_CREATE_TREE_STRING = "createTreeString";

	Attribute sourceAttribute;

	/**
	 * Constructs a new HTML tree processing operator.
	 * 
	 * @param description
	 * @throws com.solrevex.operator.OperatorException
	 */
	public HTMLTreeProcessing(OperatorDescription description)
			throws OperatorException {
		super(description);
	}

	HashSet<String> wordVector;
	
	HashMap<String,Integer> wordVectorCapacity;
	
	/**
	 * Reads processing parameters, parses the source values of the example
	 * set into HTML trees and stores them in the structure attribute, then
	 * builds a word vector (words occurring at least three times) and stores
	 * the trees annotated with it in a second structure attribute.
	 */
	public void doWork() throws OperatorException {
		
		ExampleSet examples = (ExampleSet) exampleSetInput.getData();
		wordVector = new HashSet<String>();
		
		wordVectorCapacity = new HashMap<String,Integer>();

		// add the "ID" attribute to keep the link with the ID of SolreVex
		Attribute idAttribute = createIdAttribute(examples);
		if(idAttribute==null)
			throw new OperatorException("Unable to create an ID attribute!");
		
		// create a structID attribute
		Attribute structID = examples.getAttributes().get("structID");
		if (structID == null) {
			LogService.getGlobal().log("Creating structID attribute...",
					8);
			structID = AttributeObjectFactory.createAttribute("structID",12);

			// add attributes to an example table
			examples.getExampleTable().addAttribute(structID);
			examples.getAttributes().addRegular(structID);
		}

		//create parse trees and store them in the structure attribute, write parse-errors in
		//some temporary file.
		PrintStream errStream;
		try {
			File errorLog = File.createTempFile("parse-errors-", ".log");
			errStream = new PrintStream(new FileOutputStream(errorLog));
		} catch (IOException ie) {
			throw new OperatorException("Cannot create the parse-error log-file!");
		}

		//get attributes for parsing
		String sourceAttributeName = getParameterAsString(PARAMETER_SOURCE_ATTRIBUTE);
		sourceAttribute = examples.getAttributes().get(sourceAttributeName);
		
		//loop through the example set
		LinkedList<Integer> ids = new LinkedList<Integer>();
		// One entry per example, in iteration order: 0 marks a parsed tree, 1 an empty or failing
		// source value.
		int[] partition = new int[examples.size()];
		String treeString = "";
		Iterator<Example> it = examples.iterator();
		Example ex;
		int cnt=0;
		int err=0;
		
		int exampleId=0;
		try {
		while (it.hasNext()) {
			ex = it.next();

			//read the source value
			treeString = ex.getValueAsString(sourceAttribute);
			
			// This value is only collected into ids, which nothing reads.
			int treeIndex = sourceAttribute.getMapping().getIndex(treeString);

			Double id = ex.getId();
			
			try {
				
				// A null or empty source value is not parsed. Its structID becomes NaN and it goes
				// to subset 1.
				if (treeString != null && treeString.length()!=0) {
					HTMLTreeNode tree = parser.parseHTML(treeString);
					// Word counts build up over all trees before filtering, so the threshold
					// applies across the whole example set.
					wordVector = buildWordVector(tree,wordVector);
					ids.add(treeIndex);
					double val = ((ObjectAttribute) structID).getMapping().mapString(
							tree);
					ex.setValue(structID, val);
					partition[cnt]=0;
				}else{
					treeString="";
					ex.setValue(structID, Double.NaN);
					partition[cnt]=1;
				}
				} catch (Exception e) {
					e.printStackTrace();
					// log the problem
					
					errStream.println("Parsing of example " + id + " failed.");
					errStream.println("Error parsing: " + treeString);
					e.printStackTrace(errStream);
					errStream.println("---------------------------------------------------");
					err++;
					ex.setValue(structID, Double.NaN);
					partition[cnt]=1;
				}

			// Joins position and source text, e.g. "3: <p>hi</p>". For an empty value this is "3:
			// ".
			ex.setValue(idAttribute,exampleId+": "+treeString);
			cnt++;
			exampleId++;
		}
	} catch (Exception e) {
		e.printStackTrace();
		throw new OperatorException("Processing of the source values failed: " + e.getMessage());
	} finally {
		errStream.close();
	}
		


		int n = wordVector.size();
		System.out.println("N"+n);
		// The loop walks a snapshot array, so words can be removed from the set during it.
		Object[] s= wordVector.toArray();
		// drop words occurring less than three times
		for(int i=n-1;i>=0;i--){
			
			String ss = (String) s[i];
			// Every word in wordVector has a count, because buildWordVector fills both together.
			// With this test a word seen twice in all trees is dropped and one seen three times is
			// kept.
			if(wordVectorCapacity.get(ss)<3){
				wordVector.remove(ss);
				wordVectorCapacity.remove(ss);
			}
		}
		
		
		List<String> l = new ArrayList<String>(wordVector);
		Collections.sort(l);
		wordVector.clear();
		n=0;
		
		for (String word : l) {
			wordVector.add(word);
		}

		// .............END - create word vector ...............
		Attribute structID2 = examples.getAttributes().get("structIDnew");
		if (structID2 == null) {
			LogService.getGlobal().log("Creating structID attribute...",
					8);
			structID2 = AttributeObjectFactory.createAttribute("structIDnew",12);

			// add attributes to an example table
			examples.getExampleTable().addAttribute(structID2);
			examples.getAttributes().addRegular(structID2);
		}
		
		// Second pass: annotates each tree with the filtered word vector. replaceText changes the
		// node in place, so the object behind structID is annotated too. The same node is also
		// stored under a new index in "structIDnew".
		it = examples.iterator();
		try {
		while (it.hasNext()) {
			ex = it.next();

				ObjectMapping mapping = (ObjectMapping) structID.getMapping();
				HTMLTreeNode node = (HTMLTreeNode) mapping.mapObjectIndex(new Double(ex
						.getValue(structID)).intValue());
				node = replaceText(node);
				

				double val = ((ObjectAttribute) structID2).getMapping().mapString(
						node);
				ex.setValue(structID2, val);
	
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Partition p = new Partition(partition,2);
		SplittedExampleSet out = new SplittedExampleSet(examples,p);
		out.selectSingleSubset(0);
		examples = out;


		// deliver data objects
		exampleSetOutput.deliver(examples);

	}

	/**
	 * Recursively sets on each node the indices of the word vector entries
	 * contained in its text, and the size of the word vector.
	 */
	private HTMLTreeNode replaceText(HTMLTreeNode node) {
		
		String t = node.getText();
		
		if(t!=null){
		HashSet<String> temp = new HashSet<String>();
		// Text is split on single spaces and each piece is trimmed, so repeated spaces give an
		// empty word.
		String[] w = t.split(" ");
		
		for(int i=0; i<w.length; i++)
			temp.add(w[i].trim());
		
		StringBuilder out = new StringBuilder("");
		Iterator<String> iter = wordVector.iterator();
		int counter=0;
		while(iter.hasNext()){
			String tempS = iter.next();
			if(temp.contains(tempS))
			if(out.length()>0)
				out.append(","+counter);
			else
				out.append(""+counter);
			counter++;
		}
		node.setWvCapacity(counter);
		if(out.length()>0){
			// The indices come out in ascending order. They are built as a comma list, then parsed
			// back to ints.
			String[] wv=out.toString().split(",");
			int[] wvBinary = new int[wv.length];
			
			for(int i=0;i<wv.length;i++)
			wvBinary[i] = new Integer(wv[i]);

			node.setWordVector(wvBinary);
		
		}
		
		}
		
		

		Iterator<KTreeNode> iter = node.children().iterator();
		while(iter.hasNext()){
			HTMLTreeNode childNode = (HTMLTreeNode) iter.next();
			childNode = replaceText(childNode);
		}
		
		return node;
	}

	



	/**
	 * Recursively adds the words of the tree's texts to the set and counts
	 * their occurrences.
	 */
	private HashSet<String> buildWordVector(HTMLTreeNode tree,
			HashSet<String> set) {
		
		String text = tree.getText();
		
		// Null and empty texts add no words, but the node's children are still visited.
		if(text!=null && text.length()!=0){
			String[] words = text.split(" ");
			for(String w: words){
				w = w.trim();
				if(wordVectorCapacity.get(w)==null)
					wordVectorCapacity.put(w, 1);
				else
					wordVectorCapacity.put(w, wordVectorCapacity.get(w)+1);
					
			set.add( w);
			}
		}
		List l = tree.children();
		for(int i=0;i<l.size();i++)
			set = buildWordVector((HTMLTreeNode) l.get(i),set);
		
		
		return set;
		
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();
		// Defaults to the attribute named "query".
		params.add(new ParameterTypeString(PARAMETER_SOURCE_ATTRIBUTE,
				"The name of attribute from which the parser should create the parse tree.", "query"));
		params.add(new ParameterTypeBoolean(PARAMETER_NEED_PARSING,
				"Need not to be selected, if sentences are already parsed.", false));
		return params;
	}

	public PreprocessOperatorImpl create() throws Exception {
		return (PreprocessOperatorImpl) (Object) OperatorService
				.createOperator("ParseTreePreprocessing");
	}

	public Class<?>[] getInputClasses() {
		return new Class[] { ExampleSet.class };
	}

	public Class<?>[] getOutputClasses() {
		return new Class[] { ExampleSet.class };
	}

}
