package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.List;

/** A taxonomy node representing a number of equivalent object properties or concept expressions */
public class TaxonomyNode implements Comparable<TaxonomyNode> {

	private String[] resources;
	private List<TaxonomyNode> directParents;
	private List<TaxonomyNode> directChildren;

	/** 
	 * A node is considered smaller if it has fewer resources or, for equal counts,
	 * if the first differing resource is lexicographically smaller.
	 */
	@Override
	public int compareTo(TaxonomyNode node) {
		// Lengths are never negative, so the difference cannot overflow. {"b"} sorts before {"a",
		// "c"} because it has fewer resources.
		if(resources.length != node.resources.length) {
			return resources.length - node.resources.length;
		}
		for(int i = 0; i < resources.length; i++) {
			int cmp = resources[i].compareTo(node.resources[i]);
			if(cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/** Initialize the resources array */
	public TaxonomyNode(String[] resources) {
		// The array is kept as given, and getResources returns that same array.
		this.resources = resources;
		directParents = new ArrayList<TaxonomyNode>();
		directChildren = new ArrayList<TaxonomyNode>();
	}

	/** Return the array of equivalent resources */
	public String[] getResources() {
		return resources;
	}

	/**
	 * Returns the list of direct parents.
	 */
	public List<TaxonomyNode> getDirectParents() {
		// Both link lists are the node's own lists, so changes made through them alter the
		// taxonomy.
		return directParents;
	}	

	/**
	 * Returns the list of direct children.
	 */
	public List<TaxonomyNode> getDirectChildren() {
		return directChildren;
	}	
	
	/** Produces a LISP-like string name. */
	@Override
	public String toString() {
		if(resources.length == 0) {
			// A node without resources yields null here.
			return null;
		} else {
			StringBuffer result = new StringBuffer();
			// Several equivalent resources are grouped, so {"a", "b"} prints as "(a b)" and a
			// single one as plain "a".
			if(resources.length > 1) {
				result.append('(');					
			}
			result.append(resources[0]);
			for(int i = 1; i < resources.length; i++) {
				result.append(' ');
				result.append(resources[i]);
			}
			if(resources.length > 1) {
				result.append(')');					
			}
			return result.toString();
		}
	}

}
