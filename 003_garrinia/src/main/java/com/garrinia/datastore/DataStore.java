package com.garrinia.datastore;

import java.util.List;

/**
 * Keeps objects under keys.
 */
public interface DataStore
{
	/** The object under key, or null. */
	Object get(Object key) throws DataStoreException;

	/** Stores value under key, replacing what was there. */
	void put(Object key, Object value) throws DataStoreException;

	/** Removes key; returns what it held, or null. */
	Object remove(Object key) throws DataStoreException;

	List keys() throws DataStoreException;

	boolean containsKey(Object key) throws DataStoreException;

	/** A searcher over the stored keys and objects, or null when the store has none. */
	Searchable getSearcher() throws DataStoreException;
}
