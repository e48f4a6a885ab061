// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A hash table whose key hash and key equality are given by the subclass. */
public abstract class AbstractHashPool<E> {
	private final Map<Integer, List<Object[]>> buckets = new HashMap<>();

	protected abstract int hashOf(Object key);

	protected abstract boolean sameKey(Object key1, Object key2);

	public synchronized Object get(Object key) {
		List<Object[]> bucket = buckets.get(hashOf(key));
		if (bucket != null)
			for (Object[] entry : bucket)
				if (sameKey(entry[0], key))
					return entry[1];
		return null;
	}

	public synchronized void put(E key, E value) {
		buckets.computeIfAbsent(hashOf(key), h -> new ArrayList<>()).add(new Object[] { key, value });
	}
}
