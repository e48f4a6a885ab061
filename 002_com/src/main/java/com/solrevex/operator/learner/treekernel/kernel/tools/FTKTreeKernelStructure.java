package com.solrevex.operator.learner.treekernel.kernel.tools;

import com.solrevex.operator.preprocessing.ie.features.tools.ArrayTree;

import edu.stanford.nlp.trees.Tree;

/**
 * The kernel structure for the fast tree kernel (FTK): the node tree of a parse tree, whose
 * production lists come sorted, keeping the parse tree it was made of. It can be built from the
 * parse tree or from its array form.
 */
public class FTKTreeKernelStructure extends TreeKernelStructure {

	private static final long serialVersionUID = 1L;

	private final Tree root;

	private ArrayTree arrayTree;

	public FTKTreeKernelStructure(Tree tree) {
		super(tree);
		this.root = tree;
	}

	public FTKTreeKernelStructure(ArrayTree arrayTree) {
		this(arrayTree.toTree());
		this.arrayTree = arrayTree;
	}

	/** The parse tree. */
	public Tree getRoot() {
		return root;
	}

	/** The array form, where the structure was built from one; else null. */
	public ArrayTree getArrayTree() {
		return arrayTree;
	}
}
