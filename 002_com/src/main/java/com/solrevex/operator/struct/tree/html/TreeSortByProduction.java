/*
 * Orders tree nodes by ascending production string at one fixed context size, 1 by default, which
 * must lie within 1..10 to index the production cache.
 */
package com.solrevex.operator.struct.tree.html;

import com.solrevex.example.table.struct.tree.KTreeNode;

import java.util.Comparator;

/**
 * Sorts nodes by their production strings in ascending order.
 */
public class TreeSortByProduction implements Comparator<KTreeNode> {

	private int depth;
	
	public TreeSortByProduction(){
		depth = 1;
	}
	
	public TreeSortByProduction( int depth ) {
		this.depth = depth;
	}
	
	public int compare( HTMLTreeNode t1, HTMLTreeNode t2 ){
		return t1.getProduction(depth).compareTo(t2.getProduction(depth));
	}

	@Override
	public int compare( KTreeNode t1, KTreeNode t2 ) {
		// Collections.sort calls this overload, so a node that is not an HTMLTreeNode throws
		// ClassCastException.
		return ((HTMLTreeNode)t1).getProduction(depth).compareTo(((HTMLTreeNode)t2).getProduction(depth));
	}
}
