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
import com.solrevex.operator.learner.treekernel.kernel.tools.AbstractTreeKernelStructure;
import com.solrevex.operator.learner.treekernel.kernel.tools.KernelStructureFactory;
import com.solrevex.operator.preprocessing.ie.features.tools.Path;
import com.solrevex.operator.preprocessing.ie.features.tools.PreprocessOperatorImpl;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.LabeledScoredTreeFactory;
import edu.stanford.nlp.trees.LabeledScoredTreeReaderFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeNormalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ParseTreePreProcessing extends AbstractStructureCreation {
	private LexicalizedParser parser;
	private final String PARAMETER_MODEL_FILE = "modelfile";
	private final String PARAMETER_NEED_PARSING = "needParsing";
	private final String PARAMETER_POS_LIST = "poslist";

	/**
	 * These values are positions in TREE_TYPES and must stay in the same order.
	 */
	public final static int TREE_MCT = 0, TREE_MiCT = 1, TREE_PT = 2, TREE_CPT = 3, TREE_FPT = 4, TREE_FCPT = 5,TREE_ORIGINAL = 6;
	private boolean FTK = true;
	
	public ParseTreePreProcessing(OperatorDescription description) throws OperatorException {
		super(description);
	}

	Attribute sourceAttribute;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet examples = (ExampleSet) exampleSetInput.getData();
		Attribute idAttribute = createIdAttribute(examples);
		if (idAttribute == null) {
			throw new OperatorException("Unable to create an ID attribute!");
		}

		// An existing structID attribute is reused, so running the operator again overwrites its
		// values.
		ObjectAttribute<?> structID = (ObjectAttribute<?>) examples.getAttributes().get("structID");
		if (structID == null) {
			LogService.getGlobal().log("Creating structID attribute...", 8);
			structID = (ObjectAttribute<?>) AttributeObjectFactory.createAttribute("structID", 12);
			examples.getExampleTable().addAttribute(structID);
			examples.getAttributes().addRegular(structID);
		}

		if (getParameterAsBoolean(PARAMETER_NEED_PARSING) && (parser == null)) {
			try {
				parser = new LexicalizedParser(getParameterAsString(PARAMETER_MODEL_FILE));
			} catch (Exception e) {
				throw new OperatorException("Cannot load the parser model!");
			}
		}

		PrintStream errStream;
		try {
			// Each run writes parse failures to a new temporary file.
			File errorLog = File.createTempFile("parse-errors-", ".log");
			errStream = new PrintStream(new FileOutputStream(errorLog));
		} catch (IOException ioe) {
			throw new OperatorException("Cannot create the parse-error log-file!");
		}

		String sourceAttributeName = getParameterAsString(PARAMETER_SOURCE_ATTRIBUTE);
		sourceAttribute = examples.getAttributes().get(sourceAttributeName);
		TreeStructures trees = new TreeStructures();
		int[] partition = new int[examples.size()];
		Iterator<Example> it = examples.iterator();
		int cnt = 0;
		int err = 0;
		int exampleId = 0;
		int originallyNotEtagged1 = 0;
		List<String> badTrees1 = new ArrayList<String>();

		int originallyNotEtagged2 = 0;
		List<String> badTrees2 = new ArrayList<String>();
		
		// Sets the factory's kernel structure index before the loop, so every structure created
		// below uses the same index.
		if(getParameterAsBoolean("FTK")){
			KernelStructureFactory.setKERNEL_STRUCTURE_INDEX(0);
		}
		else{
			KernelStructureFactory.setKERNEL_STRUCTURE_INDEX(1);
		}
		
		try {
			while (it.hasNext()) {
				// Prints progress once every 1000 examples.
				if (exampleId % 1000 == 0) {
					System.out.println(exampleId + " / " + examples.size() + " preprocessed!");
				}

				Example ex = it.next();
				String treeString = ex.getValueAsString(sourceAttribute);
				// With parsing on, the raw sentence is replaced by the parser output. An empty
				// result is then stored as NaN with partition 1.
				if (getParameterAsBoolean(PARAMETER_NEED_PARSING)) {
					treeString = this.newValueToInsert(treeString);
				}
				Tree newT = null;
				Double id = ex.getId();
				try {
					if ((treeString == null) || (treeString.length() == 0)) {
						System.out.println("treeStirng is null");
						err++;
						ex.setValue(structID, Double.NaN);
						// Partition 0 marks examples that got a structure and partition 1 marks
						// examples that did not.
						partition[cnt] = 1;
					} else {

						// read without normalising the labels, so marks like E1-NNP stay whole
						Tree tree = Tree.valueOf(treeString, new LabeledScoredTreeReaderFactory(new TreeNormalizer()));
						// Pruning works on a clone, so tree is still the full parse when the
						// entity checks below look at it.
						newT = prune(getParameterAsInt(PARAMETER_TREE_TYPE), tree);

						//check, whether the entities are still in the pruned tree
						if((getEntityBranch(newT, new Path(), "E1-") == null) || (getEntityBranch(newT, new Path(), "E2-") == null)){
							
							//check, whether the given entities are in original tree
							if(getEntityBranch(newT, new Path(), "E1-") == null && getEntityBranch(tree, new Path(), "E1-") == null){
								originallyNotEtagged1 ++;
								badTrees1.add(treeString);
							}
							else if(getEntityBranch(newT, new Path(), "E2-") == null && getEntityBranch(tree, new Path(), "E2-") == null){
								originallyNotEtagged2 ++;
								badTrees2.add(treeString);
							}
							else if(getEntityBranch(tree, new Path(), "E1-") != null && getEntityBranch(tree, new Path(), "E2-") != null){
								System.out.println("Original tree does not contain E1 AND E2!");
							}
							else{
								System.out.println("Unknown error!");
							}
						}
						
						AbstractTreeKernelStructure struct = null;
						struct = KernelStructureFactory.instanceOf(newT);
						// The structure object is stored in structID through its nominal mapping,
						// and the example gets the mapped index.
						ex.setValue(structID, structID.getMapping().mapString(struct));
						partition[cnt] = 0;
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(">>>" + treeString);
					errStream.println("Parsing of example " + id + " failed.");
					errStream.println("Error parsing: " + treeString);
					e.printStackTrace(errStream);
					errStream.println("---------------------------------------------------");
					err++;
					ex.setValue(structID, Double.NaN);
					partition[cnt] = 1;
				}
				// The pruned tree's text is written into the ID attribute only when pruning
				// produced a tree.
				if (newT != null) {
					ex.setValue(idAttribute, newT.toString());
				}
				cnt++;
				exampleId++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		errStream.close();
		if (err > 0) {
			Partition partitioning = new Partition(partition, 2);
			SplittedExampleSet out = new SplittedExampleSet(examples, partitioning);
			out.selectSingleSubset(0);
			examples = out;
		}
		System.out.println("Tree is null (" + (trees == null) + ")");
		System.out.println(originallyNotEtagged1 + "(E1) and " + originallyNotEtagged2 + "(E2) of " + exampleId + " already corrupt in original data!");
		System.out.println("1.___________________________________");
		for(String s : badTrees1){
			System.out.println(s);
		}
		
		System.out.println("");
		System.out.println("2.___________________________________");
		for(String s : badTrees2){
			System.out.println(s);
		}
		exampleSetOutput.deliver(examples);
	}

	/**
	 * type is the index into TREE_TYPES. Every case works on a clone, and unknown values fall back
	 * to MCT.
	 */
	private Tree prune(int type, Tree t) {
		switch (type) {
		case TREE_MCT:
			return prune_MCT(TreeCloner.clone(t));
		case TREE_MiCT:
			return prune_MiCT(TreeCloner.clone(t));
		case TREE_PT:
			return  prune_PT(TreeCloner.clone(t));
		case TREE_CPT:
			return prune_CPT(TreeCloner.clone(t));
		case TREE_FPT:
			return  prune_FPT(TreeCloner.clone(t));
		case TREE_FCPT:
			return  prune_FCPT(TreeCloner.clone(t));
		case TREE_ORIGINAL:
			return TreeCloner.clone(t);
		default:
			return  prune_MCT(TreeCloner.clone(t));
		}
	}

	/**
	 * Returns the path from the root to the first node whose value starts with entityString. If no such node is found, null will be returned.
	 */
	private Path getEntityBranch(Tree t, Path p, String entityString) {
		// Entity nodes are recognised by a label prefix such as "E1-". Children of preterminals
		// are not searched, so a word itself never matches.
		if ((t.value()).startsWith(entityString)) {
			return p;
		}

		if (!t.isPreTerminal()) {
			for (int childIndex = 0; childIndex < t.getChildrenAsList().size(); childIndex++) {
				Path temp = p.clone();
				temp.addPoint(childIndex, t.getChild(childIndex).value());
				temp = getEntityBranch(t.getChild(childIndex), temp, entityString);
				if (temp != null) {
					return temp;
				}

			}
		}
		return null;
	}

	/**
	 * Implementation of Minimal Complete Tree (MCT):
	 * 
	 * The MCT covers the sub-tree enclosed by the shortest contexts of the co-existent entities in question. More specifically, we first mark all the words between and
	 * including the two entities in the entity span as context words, which form a context string. Then the MCT is the sub-tree covered by the shortest path connecting all
	 * the words in the context string.
	 */
	private Tree getMCT(Tree t, Path one, Path two) {
		// If either entity is missing, the whole tree is returned unpruned; getPT and getMiCT do
		// the same.
		if ((one == null) || (two == null)) {
			return t;
		}
		int counter = 0;

		// Descends from the root while both entity paths pick the same child index, so t ends at
		// the deepest node that contains both entities and counter is the length of the shared
		// prefix.
		for (int i = 0; (i < one.getPath().size()) && (two.getPath().size() > i) && (one.getPath().get(i) == two.getPath().get(i)); i++) {
			t = t.getChild(one.getPath().get(i));
			counter++;
		}

		// If one entity path is a prefix of the other, one entity lies inside the other's subtree,
		// and that subtree is returned as it is.
		if ((two.getPath().size() <= counter) || (one.getPath().size() <= counter)) {
			return t;
		}
		LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();
		// A new node with the same label and children replaces the common ancestor, so the result
		// is no longer attached to its parent.
		t = lstf.newTreeNode(t.value(), t.getChildrenAsList());

		return t;
	}

	/**
	 * Implementation of Minimum Complete Tree (MiCT):
	 * 
	 * We first mark the smallest constituents that completely cover the two entities in question. Then the MiCT is covered by the shortest path that connect all the
	 * selected constituents.
	 */
	private Tree getMiCT(Tree t, Path one, Path two) {
		if ((one == null) || (two == null)) {
			return t;
		}
		int counter = 0;

				
		for (int i = 0; (i < one.getPath().size()) && (two.getPath().size() > i) && (one.getPath().get(i) == two.getPath().get(i)); i++) {
			t = t.getChild(one.getPath().get(i));
			counter++;
		}
		if ((two.getPath().size() <= counter) || (one.getPath().size() <= counter)) {
			return t;
		}

		int c2 = two.getPath().get(counter);
		int c1 = one.getPath().get(counter);

		List<Tree> lTree = new ArrayList<Tree>();
		if (c2 > c1) {
			int swap = c2;
			c2 = c1;
			c1 = swap;
			Path temp = two;
			two = one;
			one = temp;
		}

		// After the swap c2 is the smaller index, so this loop adds children c2 through c1
		// inclusive; with c1 = 4 and c2 = 1 it adds children 1, 2, 3 and 4.
		for (int i = c1; c2 <= i; c2++) {
			lTree.add(t.getChild(c2));
		}
		LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();
		t = lstf.newTreeNode(t.value(), lTree);

		return t;
	}

	/**
	 * Implementation of Path-enclosed Tree (PT):
	 * 
	 * The anchor text that is enclosed by the path connecting the two entities.
	 * 
	 * Example: subtree (e.g. John N and Mary P of the sentence: (S (NP John) (VP (V hates) (NP (N Mary) (PP (P with) O)))) E1-John and E2-Mary are the only two
	 * co-existent entities By PT, we obtain a simpler tree: (S (NP E1-John) (VP (V) (NP (N E2-Mary) (PP))))
	 */
	private Tree getPT(Tree t, Path one, Path two) {
		if ((one == null) || (two == null)) {
			return t;
		}
		int counter = 0;

		for (int i = 0; (i < one.getPath().size()) && (two.getPath().size() > i) && (one.getPath().get(i) == two.getPath().get(i)); i++) {
			t = t.getChild(one.getPath().get(i));
			counter++;
		}

		if ((two.getPath().size() <= counter) || (one.getPath().size() <= counter)) {
			return t;
		}

		int c2 = two.getPath().get(counter);
		int c1 = one.getPath().get(counter);

		List<Tree> lTree = new ArrayList<Tree>();
		// Ensures c2 and two refer to the left entity and c1 and one to the right entity, because
		// the left side keeps its right siblings and the right side keeps its left siblings.
		if (c2 > c1) {
			int swap = c2;
			c2 = c1;
			c1 = swap;
			Path temp = two;
			two = one;
			one = temp;
		}

		Tree hangOn = TreeCloner.clone(t.getChild(c2));

		Tree c2Tree = null;
		try {
			// Index counter was already used to pick child c2, so the walk continues at the next
			// level of the path.
			c2Tree = recursivePathWay(hangOn, two, counter + 1, true);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		lTree.add(c2Tree);

		// Children strictly between the two entity branches are kept whole; with c2 = 1 and c1 =
		// 4, children 2 and 3 are copied.
		if ((c1 - c2) > 1) {
			for (int i = (c2 + 1); i < c1; i++) {

				lTree.add(TreeCloner.clone(t.getChild(i)));
			}
		}

		hangOn = TreeCloner.clone(t.getChild(c1));
		Tree c1Tree = null;
		try {
			c1Tree = recursivePathWay(hangOn, one, counter + 1, false);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		lTree.add(c1Tree);
		LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();
		t = lstf.newTreeNode(t.value(), lTree);
		return t;
	}
	
	/**
	 * Copies the tree along the path p, keeping for each node on the path either all siblings to the right (left = true) or all siblings to the left (left = false).
	 */
	private Tree recursivePathWay(Tree t, Path p, int counter, boolean left) throws Exception {
		try {
			LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();
			// Ends the walk at a preterminal or at the end of the path and keeps that whole
			// subtree.
			if ((t.isPreTerminal()) || (p.getPath().size() <= counter) || (t.getChildrenAsList() == null)) {

				return TreeCloner.clone(t);
			}
			Tree t2 = lstf.newTreeNode(t.value(), null);
			int i = p.getPath().get(counter);
			if (left) {
				// take the path and all right
				t2.addChild(recursivePathWay(TreeCloner.clone(t.getChild(i)), p, counter + 1, left));
				i = i + 1;
				for (; i < t.getChildrenAsList().size(); i++) {
					t2.addChild(TreeCloner.clone(t.getChild(i)));
				}

			} else {
				// take all left and the path
				for (int childIndex = 0; childIndex < i; childIndex++) {
					t2.addChild(TreeCloner.clone(t.getChild(childIndex)));
				}
				t2.addChild(recursivePathWay(TreeCloner.clone(t.getChild(i)), p, counter + 1, left));
			}
			return t2;
		} catch (Exception exc) {
			throw new Exception(exc);
		}
	}

	/**
	 * Implementation of the Context-sensitive Path-enclosed Tree (CPT): the PT computed on entity paths that are each extended by one neighbouring node (to the left of
	 * the first entity, to the right of the second one), where such a neighbour exists.
	 */
	private Tree getCPT(Tree t, Path one, Path two) {
		// The entity paths are widened by one neighbour each, left for the first entity and right
		// for the second, before the PT cut.
		Path tempOne = contextPath(one, true, TreeCloner.clone(t));
		Path tempTwo = contextPath(two, false, TreeCloner.clone(t));
		
		return getPT(t, tempOne, tempTwo);
	}

	/**
	 * Just returns the path that is one node left/ right from the origin, or the origin itself.
	 */
	private Path contextPath(Path p, boolean left, Tree t) {
		Path out = new Path();
		ArrayList<Integer> backwardIndex = new ArrayList<Integer>();
		boolean contextSet = false;
		
		ArrayList<Integer> childrenNumbers = new ArrayList<Integer>();
		// Records how many children each node on the path has, so a right neighbour is only used
		// where one exists.
		for(int l = 0;l<p.getPath().size();l++){
			childrenNumbers.add(t.getChildrenAsList().size());
			t = t.getChild(p.getPath().get(l));
		}

		// Walks from the deepest level up, shifts the index by one at the first level where a
		// neighbour exists and keeps every other index. For example, with left = true, [0, 2, 0]
		// becomes [0, 1, 0], because the last index 0 has no left neighbour.
		for (int i = p.getPath().size() - 1; i >= 0; i--) {
			int index = p.getPath().get(i);
			if (!contextSet && left && (index > 0)) {
				backwardIndex.add(index - 1);

				contextSet = true;
			} else {
				if (!contextSet && !left && (index < childrenNumbers.get(i) - 1)) {
					backwardIndex.add(index + 1);

					contextSet = true;
				} else {
					backwardIndex.add(index);
				}
			}
		}

		// If no level along the path has a neighbour, the entity path is used unchanged.
		if (!contextSet) {
			return p;
		}
		// Indices were collected deepest-first, so they are added in reverse to restore
		// root-to-leaf order. The labels stay empty because getPT reads only the indices.
		for(int i = backwardIndex.size() - 1;i>=0;i--){
			out.addPoint(backwardIndex.get(i), "");
		}
		return out;
	}

	private Tree flatten(Tree t, HashSet<String> notFlat) {
		if (t.isPreTerminal() || t.isLeaf()) {
			return TreeCloner.clone(t);
		} else {
			// Collapses a single-child node into its child unless the node's label is in notFlat;
			// leaves and preterminals are copied unchanged.
			if ((t.getChildrenAsList().size() == 1) && (!notFlat.contains(t.value()))) {
				return flatten(TreeCloner.clone(t.getChild(0)), notFlat);
			} else {
				LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();
				Tree out = lstf.newTreeNode(t.value(), null);
				for (Tree tempT : t.getChildrenAsList()) {
					out.addChild(flatten(TreeCloner.clone(tempT), notFlat));
				}
				return out;
			}
		}
	}

	/**
	 * Implementation of the Flatten Path-enclosed Tree (FPT): we use a list of syntactic POS to chunk a parse tree into non-overlapping flat
	 * regions. We expand the path by removing the nodes in each single-branch chain
	 * not covered by the set of selected POS tags (Note that "single-branch chain" (SBC), which refers to the sibling-less parent-child chain and leaf chain sharing the
	 * same root, is equivalent to a path).
	 * 
	 * The set of POS tags is taken from the POS list parameter.
	 */
	private Tree getFPT(Tree t, Path one, Path two) {
		HashSet<String> notFlatten = new HashSet<String>();
		try {
			for (String[] s : getParameterList(PARAMETER_POS_LIST)) {
				// Adds the tag with E1- and E2- prefixes too, so entity-marked nodes with a listed
				// tag are also kept.
				notFlatten.add(s[1]);
				notFlatten.add("E1-" + s[1]);
				notFlatten.add("E2-" + s[1]);
			}
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}
		Tree out = getPT(t, one, two);
		return this.flatten(out, notFlatten);
	}

	/**
	 * Implementation of the Flatten Context-sensitive Path-enclosed Tree (FCPT): FPT with context.
	 */
	private Tree getFCPT(Tree t, Path one, Path two) {
		HashSet<String> notFlatten = new HashSet<String>();
		try {
			for (String[] s : getParameterList(PARAMETER_POS_LIST)) {
				// Only the plain tags are added here, so a single-child node labelled E1- or E2-
				// plus a tag is collapsed.
				notFlatten.add(s[1]);
			}
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		Tree out = this.getCPT(t, one, two);
		return flatten(out, notFlatten);
	}

	private Tree prune_MCT(Tree t) {
		return getMCT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_MiCT(Tree t) {
		return getMiCT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_PT(Tree t) {
		return getPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_CPT(Tree t) {
		return getCPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_FPT(Tree t) {
		return getFPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_FCPT(Tree t) {
		return getFCPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(t, new Path(), "E2-"));

	}

	protected String newValueToInsert(String sentence) {
		// Sentences of 400 or more characters are not parsed and yield an empty string.
		if(sentence.length() >= 400){
			return "";
		}
		int counter;
		// Tokens are split on single spaces only, and each token becomes one parser input word.
		StringTokenizer st = new StringTokenizer(sentence, " ");
		String[] sequence = new String[st.countTokens()];
		counter = 0;
		while (st.hasMoreTokens()) {
			sequence[counter++] = st.nextToken();
			System.out.print(" " + sequence[counter - 1]);

		}

		// The parser model was loaded once by doWork, before the examples, and serves them all.
		parser.reset();
		try {
			Tree parse = parser.apply(Sentence.toWordList(sequence));
			return parse.toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();
		params.add(new ParameterTypeAttribute(PARAMETER_SOURCE_ATTRIBUTE, "The name of attribute from which the parser should create the parse tree.", exampleSetInput));
		params.add(new ParameterTypeBoolean(PARAMETER_NEED_PARSING, "Need not to be selected, if sentences are already parsed.", false));
		ParameterType type = new ParameterTypeFile(PARAMETER_MODEL_FILE, "The model used by the stanford parser", "*", true);
		// The model file is asked for only when parsing is switched on.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_NEED_PARSING, false, true));
		params.add(type);

		type = new ParameterTypeCategory(PARAMETER_TREE_TYPE, "The tree type to prune the original trees to", TREE_TYPES, TREE_MCT);
		params.add(type);
		type = new ParameterTypeList(PARAMETER_POS_LIST, "Which nodes should not be flattened?", new ParameterTypeString("name", "An alias name for this POS-tag.", false, false),
				new ParameterTypeString("pos", "The POS tag which are not flattened.", false, false));
		// The POS list is shown only for the FPT and FCPT tree types.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_TREE_TYPE, TREE_TYPES, false, TREE_FPT, TREE_FCPT));
		params.add(type);
		type = new ParameterTypeBoolean(PARAMETER_FTK, "Should the trees be converted into the FTK-format?", false);
		type.setExpert(false);
		params.add(type);
		return params;
	}
	
	public PreprocessOperatorImpl create() throws Exception{
		return (PreprocessOperatorImpl) (Object) OperatorService.createOperator("ParseTreePreprocessing_");
	}
	

	@Override
	public Class<?>[] getInputClasses() {
		return new Class[] { ExampleSet.class };
	}

	@Override
	public Class<?>[] getOutputClasses() {
		return new Class[] { ExampleSet.class };
	}

	public static final String PARAMETER_TREE_TYPE = "parseTreeType";
	public static final String[] TREE_TYPES = new String[] { "MCT", "MiCT", "PT", "CPT", "FPT", "FCPT", "none" };
	public static final String PARAMETER_SOURCE_ATTRIBUTE = "valueAttribute";
	public static final String PARAMETER_CREATE_TREE_STRING = "createTreeString";
	/**
	 * Whether the trees are converted into the FTK-format.
	 */
	public static final String PARAMETER_FTK = "FTK";
	
}
