/*
 * Cuts each stored parse tree down to the part that connects two entity marks, meaning nodes whose
 * labels start with "E1-" and "E2-". The result is saved as a bracketed string in a new nominal
 * "parsePruned" attribute. doWork fetches the Tree behind each example's "structID" value, and
 * prune clones it and dispatches on the tree-type parameter. Each prune_ method finds both entity
 * paths with getEntityBranch and hands them to a get method. Those methods descend from the root
 * while the two paths agree, which reaches the lowest common ancestor, and then differ in which of
 * its children they keep. A path is a list of child indices from the root, and a null path makes
 * every get method return the whole cloned tree.
 */
package com.solrevex.operator.preprocessing.ie.features.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.example.table.struct.AbstractStructureCreation;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.ie.features.tools.Path;
import com.solrevex.operator.preprocessing.ie.features.tools.PreprocessOperatorImpl;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import edu.stanford.nlp.trees.LabeledScoredTreeFactory;
import edu.stanford.nlp.trees.Tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * This class takes the stanford parse tree structure and prunes them to one of the following formats:
 * 
 *  1) Minimum Complete Tree (MCT)
 *  2) Minimum Including Tree (MiCT)
 *  3) Path-enclosed Tree (PT)
 *  4) Context-Path-enclosed Tree (CPT)
 *  5) Flexible-Path-enclosed Tree (FPT)
 *  
 */
public class ParseTreePruning extends AbstractStructureCreation {

	/**
	 * Positions in TREE_TYPES: the category parameter returns the chosen position, which prune
	 * switches on.
	 */
	public final static int TREE_MCT = 0;
	public final static int TREE_MiCT = 1;
	public final static int TREE_PT = 2;
	public final static int TREE_CPT = 3;
	public final static int TREE_FPT = 4;

	public static final String PARAMETER_TREE_TYPE = "parseTreeType";
	public static final String[] TREE_TYPES = { "MCT", "MiCT", "PT", "CPT",
			"FPT" };

	public ParseTreePruning(OperatorDescription description)
			throws OperatorException {
		super(description);

	}

	/**
	 * Every run adds a fresh "parsePruned" attribute. Any exception aborts the whole run with the
	 * running number of the failing example.
	 */
	public void doWork() throws OperatorException {

		ExampleSet examples = (ExampleSet) exampleSetInput.getData();

		Attribute idAttribute = createIdAttribute(examples);
		if (idAttribute == null) {
			throw new OperatorException("Unable to create an ID attribute!");
		}

		ObjectAttribute<?> object = (ObjectAttribute<?>) examples
				.getAttributes().get("structID");

		Iterator<Example> it = examples.iterator();

		Attribute newOne = AttributeFactory.createAttribute("parsePruned",
				Ontology.NOMINAL);
		examples.getExampleTable().addAttribute(newOne);
		examples.getAttributes().addRegular(newOne);

		int exampleId = 0;
		int originallyNotEtagged1 = 0;
		int originallyNotEtagged2 = 0;
		try {
			while (it.hasNext()) {
				if (exampleId % 1000 == 0) {
					System.out.println(exampleId + " examples / "
							+ examples.size() + " processed (pruning)!");
				}
				Example ex = it.next();

				// The stored double is the object mapping's index for the tree, truncated to int
				// for the lookup.
				int index = new Double(ex.getValue(object)).intValue();

				Tree t = (Tree) object.getMapping().mapObjectIndex(index);

				Tree newT = prune(getParameterAsInt(PARAMETER_TREE_TYPE), t);

				// When a pruned tree lacks a mark, the original tree is checked too. Marks already
				// missing before pruning are counted as corrupt input, per entity, rather than as
				// pruning losses.
				if (getEntityBranch(newT, new Path(), "E1-") == null
						|| getEntityBranch(newT, new Path(), "E2-") == null) {

					if (getEntityBranch(newT, new Path(), "E1-") == null
							&& getEntityBranch(t, new Path(), "E1-") == null) {

						originallyNotEtagged1++;

					} else if (getEntityBranch(newT, new Path(), "E2-") == null
							&& getEntityBranch(t, new Path(), "E2-") == null) {

						originallyNotEtagged2++;
					} else if (getEntityBranch(t, new Path(), "E1-") != null
							&& getEntityBranch(t, new Path(), "E2-") != null) {
						System.out
								.println("Original tree does not contain E1 AND E2!");
					} else
						System.out.println("Unknown error!");

				}

				// Stored as the tree's bracketed text, so later steps see a nominal string, not a
				// Tree object.
				ex.setValue(newOne, newOne.getMapping().mapString(
						newT.toString()));

				exampleId++;

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException("Pruning failed at example " + exampleId
					+ ": " + e);
		}

		System.out.println(originallyNotEtagged1 + "(E1) and "
				+ originallyNotEtagged2 + "(E2) of " + exampleId
				+ " already corrupt in original data!");

		exampleSetOutput.deliver(examples);

	}

	// prunes a clone of t, the original tree stays untouched
	private Tree prune(int type, Tree t) {

		// An out-of-range parameter value falls back to MCT.
		switch (type) {
		case TREE_MCT:
			return prune_MCT(TreeCloner.clone(t));
		case TREE_MiCT:
			return prune_MiCT(TreeCloner.clone(t));
		case TREE_PT:
			return prune_PT(TreeCloner.clone(t));
		case TREE_CPT:
			return prune_CPT(TreeCloner.clone(t));
		case TREE_FPT:
			return prune_FPT(TreeCloner.clone(t));
		default:
			return prune_MCT(TreeCloner.clone(t));
		}
	}

	/**
	 * Searches depth first and left to right, returning p extended by the child indices down to
	 * the first node whose value starts with entityString, or null if there is none. The node
	 * itself is tested before its children. A preterminal's own label is tested, but the word
	 * below it is not. Each child is tried on a p.clone() extended by that child's index and
	 * label. Example: an E1-NNP node that is child 2 of the root's child 0 yields the path 0, 2.
	 */
	private Path getEntityBranch(Tree t, Path p, String entityString) {

		if (t.value().startsWith(entityString))
			return p;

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

	/*
	 * t: root of the tree
	 * one: Shortest path to entity1
	 * two: Shortest path to entity2
	 */
	private Tree getMCT(Tree t, Path one, Path two) {

		// Descends along the shared prefix of both paths, stopping at the first differing index or
		// when either path ends. Example: with paths 0,1,2 and 0,1,0, it reaches child 1 of child
		// 0 and counter becomes 2. If one path is a prefix of the other, the node reached is the
		// outer entity node itself, and it is returned unchanged.
		if (one != null && two != null) {
			int counter = 0;

			for (int i = 0; i < one.getPath().size(); i++) {

				// no path to E2!
				if (two.getPath().size() <= i) {
					break;
				}
				if (one.getPath().get(i) == two.getPath().get(i)) {
					t = t.getChild(one.getPath().get(i));
					counter++;
				} else {
					break;
				}

			}

			// order of child-branches is irrelevant
			if (two.getPath().size() > counter && one.getPath().size() > counter) {

				LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();

				// Only when both paths continue below the split is a new node built, with the same
				// label and reusing t's child list.
				t = lstf.newTreeNode(t.value(), t.getChildrenAsList());
			}

		}

		return t;
	}

	// same routine as getMCT, but remove irrelevant child branches
	private Tree getMiCT(Tree t, Path one, Path two) {

		if (one != null && two != null) {
			int counter = 0;

			for (int i = 0; i < one.getPath().size(); i++) {

				// no path to E2!
				if (two.getPath().size() <= i) {
					break;
				}
				if (one.getPath().get(i) == two.getPath().get(i)) {
					t = t.getChild(one.getPath().get(i));
					counter++;
				} else {
					break;
				}

			}

			// order of child-branches is irrelevant
			if (two.getPath().size() > counter && one.getPath().size() > counter) {

				// At the split, only the children from the lower branch index to the higher one,
				// both included, are kept under a new node with the ancestor's label. Example:
				// entities under children 3 and 1 give c2 = 1 and c1 = 3, which keeps children 1,
				// 2 and 3.
				int c2 = two.getPath().get(counter);
				int c1 = one.getPath().get(counter);

				List<Tree> lTree = new ArrayList<Tree>();

				// just irrelevant in MiCT, since all child-trees left of entity
				// branch and right of entity branch will be removed
				if (c2 > c1) {
					int swap = c2;
					c2 = c1;
					c1 = swap;

					Path temp = two;
					two = one;
					one = temp;

				}

				for (int i = c2; i <= c1; i++) {

					lTree.add(t.getChild(i));

				}

				LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();

				t = lstf.newTreeNode(t.value(), lTree);
			}

		}

		return t;
	}

	// same routine as getMiCT, but keep context of entity all the way down
	// (whole entity children branch)
	private Tree getPT(Tree t, Path one, Path two) {

		// Like getMiCT, it keeps the children between the two diverging branches. The two outer
		// branches, however, are rebuilt by recursivePathWay, so that below the split each level
		// keeps only the path child and the siblings lying toward the other branch.
		if (one != null && two != null) {
			int counter = 0;

			for (int i = 0; i < one.getPath().size(); i++) {

				// no path to E2!
				if (two.getPath().size() <= i) {
					break;
				}
				if (one.getPath().get(i) == two.getPath().get(i)) {
					t = t.getChild(one.getPath().get(i));
					counter++;
				} else {
					break;
				}

			}

			// order of child-branches is irrelevant
			if (two.getPath().size() > counter && one.getPath().size() > counter) {

				// Example: entities under children 1 and 3 of an ancestor with five children give
				// child 1 trimmed, child 2 whole and child 3 trimmed; children 0 and 4 are
				// dropped.
				int c2 = two.getPath().get(counter);
				int c1 = one.getPath().get(counter);

				List<Tree> lTree = new ArrayList<Tree>();

				// make c2 the left and c1 the right branch
				if (c2 > c1) {
					int swap = c2;
					c2 = c1;
					c1 = swap;

					Path temp = two;
					two = one;
					one = temp;

				}

				// add left branch of lowes CA (entity context path)
				Tree hangOn = TreeCloner.clone(t.getChild(c2));
				Tree c2Tree = null;
				try {
					// counter is the ancestor's depth, so counter + 1 indexes the step inside this
					// branch. With left = true, the path child and its right-hand siblings are
					// kept at every level.
					c2Tree = recursivePathWay(hangOn, two, counter + 1, true);
				} catch (Exception ex) {
					// Rethrown unchecked so that it reaches doWork's catch, which stops the run.
					throw new RuntimeException(ex);
				}
				lTree.add(c2Tree);

				// Children strictly between the two branches are kept whole; adjacent branches
				// have none between them.
				if (c1 - c2 > 1) {

					for (int i = c2 + 1; i < c1; i++) {
						lTree.add(TreeCloner.clone(t.getChild(i)));
					}
				}

				// and right branch to lowest CA (entity context path)
				hangOn = TreeCloner.clone(t.getChild(c1));
				Tree c1Tree = null;
				try {
					// Mirrors the left branch: the path child and its left-hand siblings are kept.
					c1Tree = recursivePathWay(hangOn, one, counter + 1, false);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				lTree.add(c1Tree);

				LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();

				t = lstf.newTreeNode(t.value(), lTree);
			}

		}

		return t;
	}

	/**
	 * At each level, builds a new node with t's label holding the recursive rebuild of the path
	 * child plus clones of the siblings on the side chosen by left. At a preterminal, or once the
	 * path runs out, it clones the subtree whole, so the node the path ends on keeps all its
	 * descendants.
	 */
	private Tree recursivePathWay(Tree t, Path p, int counter, boolean left)
			throws Exception {
		try {
			LabeledScoredTreeFactory lstf = new LabeledScoredTreeFactory();

			if (t.isPreTerminal() || counter >= p.getPath().size()
					|| t.getChildrenAsList() == null) {

				return TreeCloner.clone(t);
			} else {
				Tree t2 = lstf.newTreeNode(t.value(), null);
				int i = p.getPath().get(counter);

				if (left) {
					t2.addChild(recursivePathWay(TreeCloner.clone(t.getChild(i)), p,
							counter + 1, left));
					// Steps past the path child so that only the siblings to its right are copied.
					i++;
					for (; i < t.getChildrenAsList().size(); i++) {
						t2.addChild(TreeCloner.clone(t.getChild(i)));
					}
				} else {
					for (int childIndex = 0; childIndex < i; childIndex++) {
						t2.addChild(TreeCloner.clone(t.getChild(childIndex)));
					}
					t2.addChild(recursivePathWay(TreeCloner.clone(t.getChild(i)), p,
							counter + 1, left));

				}

				return t2;
			}
		} catch (Exception exc) {
			throw new Exception(exc);
		}
	}

	/**
	 * Shifts the E1 path toward a left sibling and the E2 path toward a right sibling with
	 * contextPath, then prunes with getPT using the shifted paths.
	 */
	private Tree getCPT(Tree t, Path one, Path two) {

		Path tempOne = contextPath(one, true, TreeCloner.clone(t));
		Path tempTwo = contextPath(two, false, TreeCloner.clone(t));

		return getPT(t, tempOne, tempTwo);
	}

	/**
	 * Moves one index of p to a neighbouring sibling: the deepest level that has a left neighbour
	 * (left) or a right neighbour (otherwise) shifts by one, and every other level keeps its
	 * index. The first loop records how many children the node at each depth has, which the
	 * right-hand test needs. Example: left with 2, 0, 1 gives 2, 0, 0; right with 0, 1, where the
	 * depth-one node has three children, gives 0, 2. If no level can move, p itself is returned.
	 */
	private Path contextPath(Path p, boolean left, Tree t) {

		// A tree without this entity mark has no path; getPT then keeps the whole tree.
		if (p == null)
			return null;

		Path out = new Path();
		ArrayList<Integer> backwardIndex = new ArrayList<Integer>();
		boolean contextSet = false;
		ArrayList<Integer> childrenNumbers = new ArrayList<Integer>();

		for (int l = 0; l < p.getPath().size(); l++) {
			childrenNumbers.add(t.getChildrenAsList().size());
			t = t.getChild(p.getPath().get(l));

		}

		for (int i = p.getPath().size() - 1; i >= 0; i--) {

			int index = p.getPath().get(i);

			if (!contextSet && left && index > 0) {

				backwardIndex.add(index - 1);
				contextSet = true;

			} else if (!contextSet && !left
					&& index < childrenNumbers.get(i) - 1) {
				backwardIndex.add(index + 1);
				contextSet = true;
			} else {
				backwardIndex.add(index);
			}
		}

		if (!contextSet) {
			return p;
		}

		for (int i = backwardIndex.size() - 1; i >= 0; i--) {

			// Indices were collected deepest first, so they are added back in reverse, with empty
			// labels.
			out.addPoint(backwardIndex.get(i), "");

		}

		return out;
	}

	/**
	 * Computes the same shifted paths as getCPT and prunes them with getPT.
	 */
	private Tree getFPT(Tree t, Path one, Path two) {

		Path tempOne = contextPath(one, true, TreeCloner.clone(t));
		Path tempTwo = contextPath(two, false, TreeCloner.clone(t));

		return getPT(t, tempOne, tempTwo);
	}

	/**
	 * Each prune_ method searches the given clone for the first E1- and E2- nodes and passes both
	 * paths, possibly null, to its get method.
	 */
	private Tree prune_MCT(Tree t) {

		return getMCT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(
				t, new Path(), "E2-"));
	}

	private Tree prune_MiCT(Tree t) {

		return getMiCT(t, getEntityBranch(t, new Path(), "E1-"),
				getEntityBranch(t, new Path(), "E2-"));

	}

	private Tree prune_PT(Tree t) {
		return getPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(
				t, new Path(), "E2-"));
	}

	private Tree prune_CPT(Tree t) {
		return getCPT(t, getEntityBranch(t, new Path(), "E1-"),
				getEntityBranch(t, new Path(), "E2-"));
	}

	private Tree prune_FPT(Tree t) {
		return getFPT(t, getEntityBranch(t, new Path(), "E1-"), getEntityBranch(
				t, new Path(), "E2-"));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();

		// A category over TREE_TYPES that defaults to MCT and is shown outside expert mode.
		ParameterType type = new ParameterTypeCategory(PARAMETER_TREE_TYPE,
				"The tree type to prune the original trees to", TREE_TYPES,
				TREE_MCT);
		type.setExpert(false);
		params.add(type);
		return params;
	}

	public PreprocessOperatorImpl create() throws Exception {
		// Returns a new operator registered under "ParseTreePruning", cast through Object to
		// PreprocessOperatorImpl.
		return (PreprocessOperatorImpl) (Object) OperatorService
				.createOperator("ParseTreePruning");
	}

	public Class<?>[] getInputClasses() {
		return (new Class[] { ExampleSet.class });
	}

	public Class<?>[] getOutputClasses() {
		return (new Class[] { ExampleSet.class });
	}
}
