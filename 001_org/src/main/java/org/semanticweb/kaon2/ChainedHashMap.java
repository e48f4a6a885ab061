package org.semanticweb.kaon2;

/**
 * Hash map whose stored entry value type equals its value type.
 * 
 * @see org.semanticweb.kaon2.BaseHashMap
 */
public class ChainedHashMap<K, V> extends BaseHashMap<K, V, V> {

	public ChainedHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Constructs an empty hash table with the given initial capacity.
	 * 
	 * @param initialCapacity
	 *            The initial capacity.
	 */
	public ChainedHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs an empty hash table with the default settings.
	 */
	public ChainedHashMap() {
		super();
	}

	@Override
	protected HashEntry<K, V, V> createEntry(int hashCode, K key,
			V value, HashEntry<K, V, V> next) {
		return new SimpleHashEntry<K, V>(owner, hashCode, key, value, next);
	}
}
