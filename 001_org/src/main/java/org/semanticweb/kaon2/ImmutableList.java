/*
 * Provides a list that is filled once in its constructor and rejects later changes through the
 * mutators it overrides. The constructors fill the list with super.add, because this class's own
 * add throws. Iteration goes through ImmutableListIterator, and subList returns an unmodifiable
 * view. The static helpers build instances from a single element, an array or a collection, and
 * wrap returns an existing ImmutableList as it is instead of copying it.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>
 * Simple-minded immutable list implementation. The overridden methods for changing the contents throw an
 * UnsupportedOperationException.
 */
public class ImmutableList<E> extends ArrayList<E> {
    private static final long SERIAL_VERSION = 5775901715889768321L;

    /**
     * Capacity is exactly one, and super.add is needed because the overridden add throws.
     */
    public ImmutableList(final E element) {
        super(1);
        super.add(element);
    }

    /**
     * Pre-sizes the backing array to the array's length; a null array throws NullPointerException
     * on reading its length.
     */
    public ImmutableList(final E[] elements) {
        super(elements.length);
        for (int i = 0; i < elements.length; ++i) {
            super.add(elements[i]);
            if (ParserOptions.aborted) {
                break;
            }
        }
    }

    /**
     * The elements are copied at construction time, so later changes to the source collection are
     * not seen.
     */
    public ImmutableList(final Collection<? extends E> elements) {
        super(elements.size());
        for (final E e : elements) {
            super.add(e);
            if (ParserOptions.aborted) {
                break;
            }
        }
    }

    /**
     * Each iterator starts at index 0; listIterator(index) starts at the given index instead.
     */
    public Iterator<E> iterator() {
        return new ImmutableListIterator<E>(this, 0);
    }

    public ListIterator<E> listIterator() {
        return new ImmutableListIterator<E>(this, 0);
    }

    public ListIterator<E> listIterator(final int index) {
        return new ImmutableListIterator<E>(this, index);
    }

    public boolean add(final E object) {
        throw new UnsupportedOperationException();
    }

    public E set(final int index, final E object) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(final Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(final int index, final Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public E remove(final int index) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(final Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * The range view of this list is wrapped, so it can be read but not changed.
     */
    public List<E> subList(final int start, final int end) {
        return Collections.unmodifiableList(super.subList(start, end));
    }

    /**
     * No copy is made when the collection is already an ImmutableList; any other collection is
     * copied into a new one.
     */
    public static <T> List<T> wrap(final Collection<T> collection) {
        if (collection instanceof ImmutableList<?>) {
            @SuppressWarnings("unchecked") final ImmutableList<T> imm = (ImmutableList<T>) collection;
            return imm;
    } else {
        return new ImmutableList<T>(collection);
    }
    }

    /**
     * Copies the array's elements, so later writes to the array do not affect the list.
     */
    public static <T> List<T> wrapArray(T[] array) {
        return new ImmutableList<T>(array);
    }

    public static <T> List<T> singleton(T element) {
        return new ImmutableList<T>(element);
    }
}
