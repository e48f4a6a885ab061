package org.semanticweb.kaon2;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the linked list based on a node and its successors.
 */
public class NodeIterator implements Iterator<Clause2> {
	/**
	 * The next node to return.
	 */
	protected Clause2 node;

	/**
	 * Takes the starting node as its only parameter.
	 * 
	 * @param node
	 *            the Node
	 */
	public NodeIterator(Clause2 node) {
		this.node = node;
	}

	/**
	 * Validates if there are any more nodes left in the chain.
	 * 
	 * @return true if there are but false if there aren't
	 */
	public boolean hasNext() {
		return (node != null);
	}

	/**
	 * Returns the next element in the iteration.
	 * 
	 * @return the next element
	 * @exception NoSuchElementException
	 *                when there are no more elements in the iteration.
	 */
	public Clause2 next() {
		if (node == null)
			throw new NoSuchElementException();
		Clause2 current = node;
		node = node.getNext();
		return current;
	}

	/**
	 * Removing isn't supported.
	 * 
	 * @exception UnsupportedOperationException
	 *                always.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
