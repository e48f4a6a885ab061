package com.solrevex.operator.learner.treekernel.kernel.tools;

import java.io.Serializable;

/**
 * A structure a tree kernel compares, stored per example in the object attribute "structID" and
 * handed to the SVM examples as their candidate.
 */
public abstract class AbstractTreeKernelStructure implements Serializable {

	private static final long serialVersionUID = 1L;
}
