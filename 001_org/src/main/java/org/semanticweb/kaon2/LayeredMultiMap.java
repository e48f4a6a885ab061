package org.semanticweb.kaon2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a multimap from Integers to E'-sets (element lists).
 */
public final class LayeredMultiMap<E> {
	
	protected LayeredMultiMap<E> parent;
	protected Map<Integer,Bucket<E>> buckets;
	protected boolean shared;
	
	public LayeredMultiMap() {
		this.parent=null;
		this.buckets=new HashMap<Integer,Bucket<E>>();
		this.shared=false;
	}
	
	public LayeredMultiMap(LayeredMultiMap<E> parent) {
		this.parent=parent;
		this.buckets=parent.buckets;
		this.shared=true;
	}

	/**
	 * Add a new element to this multimap.
	 * 
	 * @param column an integer key
	 * @param element a new element assigned to the bucket with the given key
	 */
	public void put(int column,E element) {
		copyOnWrite();
		Integer key=new Integer(column);
		Bucket<E> bucket=buckets.get(key);
		if (bucket==null) {
			bucket=new Bucket<E>(false,new ElementList<E>());
			buckets.put(key,bucket);
		}
		bucket.ensureOwned();
		bucket.elements.add(element);
	}
	
	/**
	 * Remove an element from this multimap.
	 * 
	 * @param element an element to be removed from this multimap
	 * @return true if and only if the element was successfully removed from this multimap
	 */
	public boolean remove(int column,E element) {
		copyOnWrite();
		Integer key=new Integer(column);
		Bucket<E> bucket=buckets.get(key);
		if (bucket==null)
			return false;
		else {
			bucket.ensureOwned();
			return bucket.elements.remove(element);
		}
	}
	
	/**
	 * @param column an integer key
	 * @return an iterator over all elements in one bucket
	 */
	public Iterator<E> iterator(int column) {
		Bucket<E> bucket=buckets.get(new Integer(column));
		if (bucket!=null)
			return new ElementIterator<E>(bucket.elements);
		else
			return Casts.cast(EmptyIterators.INSTANCE);
	}
	
	protected void copyOnWrite() {
		if (shared) {
			Map<Integer,Bucket<E>> newBuckets=new HashMap<Integer,Bucket<E>>();			
			for (Map.Entry<Integer,Bucket<E>> entry : buckets.entrySet())
				newBuckets.put(entry.getKey(),new Bucket<E>(true,entry.getValue().elements));
			this.buckets=newBuckets;
			this.shared=false;
		}
	}
	
	public void reset() {
		if (parent==null) {
			this.buckets.clear();
			this.shared=false;
		}
		else {
			this.buckets=parent.buckets;
			this.shared=true;
		}
	}
}
