/*
 * An SVM example row made of parallel index and value arrays that also carries a tree-kernel
 * structure as its candidate, for kernels that compare structures and not only numbers.
 */
package com.solrevex.operator.learner.stringkernel.svm.examples;

import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.treekernel.kernel.tools.AbstractTreeKernelStructure;

import java.io.Serializable;

public class SVMExampleNLP extends SVMExample implements Serializable {
	
	private static final long serialVersionUID = 8539279195547132597L;
	
	public AbstractTreeKernelStructure candidate;
	
	public SVMExampleNLP() {
		this.index = null;
		this.att = null;
		this.candidate = null;
	} 
	

	/**
	 * Builds a dense row in which indices 0 to n-1 are paired with the given values; candidate
	 * stays null.
	 */
	public SVMExampleNLP(double[] anAttribute) {
		this.index = new int[anAttribute.length];
		for (int i = 0; i < this.index.length; i++) {
			this.index[i] = i;
		}
		this.att = anAttribute;
	}
	
	/**
	 * Shares the arrays and candidate of the given example instead of copying them; the argument
	 * must be an SVMExampleNLP or the cast fails.
	 */
	public SVMExampleNLP(SVMExample anExample) {
		SVMExampleNLP exampleNLP = (SVMExampleNLP)anExample;
		this.index = exampleNLP.index;
		this.att = exampleNLP.att;
		this.candidate = exampleNLP.candidate;
	}
	

	public SVMExampleNLP(int[] new_index, double[] new_att) {
		this.index = new_index;
		this.att = new_att;
	}

	public SVMExampleNLP(int[] index, double[] att, AbstractTreeKernelStructure candidate) {
		this.index = index;
		this.att = att;
		this.candidate = candidate;
	}
}
