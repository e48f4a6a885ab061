package com.solrevex.operator.struct.tree.kernels;

/**
 * Two nodes, one of each tree, with equal productions.
 */
public class NodePair<N> {

	private final N node1;

	private final N node2;

	public NodePair(N node1, N node2) {
		this.node1 = node1;
		this.node2 = node2;
	}

	public N getNode1() {
		return node1;
	}

	public N getNode2() {
		return node2;
	}
}
