package com.solrevex.operator.learner.treekernel.kernel.tools;

import edu.stanford.nlp.trees.Tree;

/**
 * Makes the kernel structure of a parse tree: index 0 gives the FTK structure, 1 the plain one.
 */
public class KernelStructureFactory {

	public static final int FTK = 0;

	public static final int PLAIN = 1;

	private static int KERNEL_STRUCTURE_INDEX = FTK;

	public static void setKERNEL_STRUCTURE_INDEX(int index) {
		KERNEL_STRUCTURE_INDEX = index;
	}

	public static int getKERNEL_STRUCTURE_INDEX() {
		return KERNEL_STRUCTURE_INDEX;
	}

	public static AbstractTreeKernelStructure instanceOf(Tree tree) {
		if (KERNEL_STRUCTURE_INDEX == FTK) {
			return new FTKTreeKernelStructure(tree);
		}
		return new TreeKernelStructure(tree);
	}
}
