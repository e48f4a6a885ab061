/*
 * Holds an array of Term atoms, a list of integer indices and an added flag, all set once by the
 * constructor and exposed only through getters.
 */
package com.solrevex.operator.owl;

import java.util.List;

import org.oxford.comlab.requiem.rewriter.Term;

public class BufferedExplanation {

	private Term[] atoms;
	private List<Integer> moreGeneralIndices;
	private boolean added;

	/**
	 * Stores the given array and list references directly, so later changes made through them by
	 * the caller show up here.
	 */
	public BufferedExplanation(Term[] atoms, List<Integer> moreGeneralIndcies, boolean added) {
		super();
		this.atoms = atoms;
		this.moreGeneralIndices = moreGeneralIndcies;
		this.added = added;
	}

	public Term[] getAtoms() {
		return this.atoms;
	}
	
	public List <Integer> getMoreGeneralIndices() {
		return this.moreGeneralIndices;
	}
	
	public boolean isAdded() {
		return this.added;
	}
	
}
