package com.solrevex.example.table.struct.tree;

import com.solrevex.example.table.struct.AbstractStructures;

/**
 * The trees of an example set, reachable through the id of their example.
 */
public class TreeStructures extends AbstractStructures<KTreeNode> {

	private static final long serialVersionUID = 1L;

	public TreeStructures() {
	}
}
