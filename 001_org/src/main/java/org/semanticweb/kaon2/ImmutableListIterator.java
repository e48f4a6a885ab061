// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** A list iterator that reads a list and refuses to change it. */
public class ImmutableListIterator<E> implements ListIterator<E> {
	protected final List<E> list;
	protected int index;

	public ImmutableListIterator(List<E> list, int index) {
		this.list = list;
		this.index = index;
	}

	public boolean hasNext() {
		return index < list.size();
	}

	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return list.get(index++);
	}

	public boolean hasPrevious() {
		return index > 0;
	}

	public E previous() {
		if (!hasPrevious())
			throw new NoSuchElementException();
		return list.get(--index);
	}

	public int nextIndex() {
		return index;
	}

	public int previousIndex() {
		return index - 1;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public void set(E element) {
		throw new UnsupportedOperationException();
	}

	public void add(E element) {
		throw new UnsupportedOperationException();
	}
}
